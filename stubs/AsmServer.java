/*
 * Stand-in for a service processor's ASM web interface, the device that AsmProxy reaches.
 * java stubs/AsmServer.java ADDRESS... serves HTTPS on port 443 of each address, with a
 * self-signed key made at start by the JDK's keytool. Every answer is built from the request:
 * "/" holds the device's meta refresh, a ".css" path a stylesheet, If-Modified-Since gets 304,
 * a query with moved=N a redirect to form N, and anything else a page that shows the address it
 * was reached on, the query, the Cookie header and the request body, with the markup that
 * AsmProxy rewrites. Answers are sent chunked, or with their length when the query holds sized=.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AsmServer
{

	private static final char[] PASSWORD = "asmstand-in".toCharArray();

	public static void main(String[] args) throws Exception
	{
		File keyFile = File.createTempFile("asmserver", ".p12");
		keyFile.delete();
		keyFile.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "asm", "-dname", "CN=asm", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", keyFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool could not make the key");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile))
		{
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		for (String address : args)
		{
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server.createContext("/", AsmServer::answer);
			server.start();
		}
		System.out.println("ASM stand-in serving HTTPS on port 443 of " + String.join(" ", args));
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Matcher moved = Pattern.compile("(^|&)moved=([0-9]+)").matcher(query == null ? "" : query);
		InetAddress local = exchange.getLocalAddress().getAddress();
		String address = local.getHostAddress();
		String contentType = "text/html";
		String page;

		if (exchange.getRequestHeaders().containsKey("If-Modified-Since"))
		{
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		if (moved.find())
		{
			String host = local instanceof Inet6Address ? "[" + address + "]" : address;
			exchange.getResponseHeaders().set("Location", "https://" + host + "/cgi-bin/cgi?form=" + moved.group(2));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		if (path.equals("/"))
		{
			page = "<html><head>\n<meta http-equiv=\"refresh\" content=\"0; URL=/cgi-bin/cgi\">\n</head></html>\n";
		}
		else if (path.endsWith(".css"))
		{
			contentType = "text/css";
			page = "body { color: black; } /* " + path + " from " + address + " */\n";
		}
		else
		{
			page = "<html><head><title>ASM " + address + "</title>\n"
					+ "<link href=\"/asm.css\" rel=\"stylesheet\" type=\"text/css\" title=\"asm style sheet\">\n"
					+ "</head><body>\n"
					+ "<p>address: " + address + "</p>\n"
					+ "<p>query: " + query + "</p>\n"
					+ "<p>cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + "</p>\n"
					+ "<pre>body: " + body + "</pre>\n"
					+ "<a href='cgi?form=2'>Form 2</a>\n"
					+ "<a href=\"cgi?form=3\">Form 3</a>\n"
					+ "<img src=\"/images/logo.gif\">\n"
					+ "<a href=\"javascript:status_frame.OpenHelp('42')\">Help</a>\n"
					+ "<form action=\"cgi\" method=\"post\"><input type=\"submit\" value=\"Apply\"></form>\n"
					+ "</body></html>\n";
		}
		byte[] bytes = page.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// no length unless asked for: the answer is sent chunked, as CGI output is
		exchange.sendResponseHeaders(200, query != null && query.contains("sized=") ? bytes.length : 0);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
