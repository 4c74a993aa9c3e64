package com.ibm.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy's jobs, through the webapp's web.xml in Jetty, with stubs/lssysconn on PATH
 * (set by the pom) and the stand-in device stubs/AsmServer.java on its loopback addresses.
 * Each test starts a new Jetty, so the servlet's target and path start unset.
 */
public class AsmProxyTest
{

	/**
	 * Shared by all tests; started in startDevice and destroyed in stopDevice.
	 */
	private static Process device;
	private Server server;
	/**
	 * Chosen by the OS, so it is known only after the server starts.
	 */
	private int port;

	@BeforeClass
	public static void startDevice() throws IOException
	{
		device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AsmServer.java",
				"127.0.0.2", "127.0.0.3", "::1").redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String line;
		// Skips output until the banner; readLine gives null once the process exits without
		// printing it.
		while ((line = output.readLine()) != null && !line.startsWith("ASM stand-in serving"))
		{
		}
		assertNotNull("the stand-in device did not start (is port 443 free, and are we root?)", line);
	}

	@AfterClass
	public static void stopDevice()
	{
		device.destroy();
	}

	@Before
	public void startProxy() throws Exception
	{
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Jetty looks in the test classpath before the webapp's own libraries, so the classes
		// under test are the ones loaded.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@After
	public void stopProxy() throws Exception
	{
		server.stop();
	}

	/**
	 * Headers come as name/value pairs; an odd count indexes past the end.
	 */
	private HttpURLConnection request(String pathAndQuery, String... headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery)
				.openConnection();
		// Keeps 302 answers and their Location visible to the assertions.
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
		{
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	private String page(HttpURLConnection connection) throws IOException
	{
		assertEquals(200, connection.getResponseCode());
		// The \A delimiter makes the whole stream one token, and an empty body has none, giving
		// "". ISO-8859-1 maps each byte to one char, so length equals the byte count.
		try (Scanner scanner = new Scanner(connection.getInputStream(), "ISO-8859-1").useDelimiter("\\A"))
		{
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	private String post(String contentType, String body) throws IOException
	{
		HttpURLConnection connection = request("/asmproxy/cgi", "Content-Type", contentType);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.getBytes("ISO-8859-1"));
		}
		return page(connection);
	}

	@Test
	public void browseFollowsTheMetaRefreshAndRewritesThePage() throws Exception
	{
		String page = page(request("/asmproxy/?asmip=127.0.0.2"));
		assertTrue(page, page.contains("<a href='cgi?asmip=127.0.0.2&form=2'"));
		assertTrue(page, page.contains("<a href=\"cgi?asmip=127.0.0.2&form=3\""));
		assertTrue(page, page.contains("<INPUT TYPE='HIDDEN' NAME='asmip' VALUE=\"127.0.0.2\"></form>"));
		assertTrue(page, page.contains("<img src=\"/asmproxy/logo.gif\">"));
		assertTrue(page, page.contains("status_frame.OpenHelp('42&asmip=127.0.0.2'"));
		// The device's link element is replaced by its stylesheet inlined from the same target.
		assertTrue(page, page.contains("<style type=\"text/css\">body { color: black; } /* /asm.css from 127.0.0.2 */"));
		assertFalse(page, page.contains("<link href"));

		// a rewritten link: the query reaches the device's path without asmip, the session cookie first
		page = page(request("/asmproxy/cgi?asmip=127.0.0.2&form=2", "Cookie", "lang=en; asm_session=s1"));
		assertTrue(page, page.contains("query: form=2<"));
		// The session cookie is moved first and pairs are joined with ";" and no space.
		assertTrue(page, page.contains("cookie: asm_session=s1;lang=en<"));

		// a page the device sends with its length comes back with the rewritten page's length
		HttpURLConnection sized = request("/asmproxy/cgi?asmip=127.0.0.2&form=2&sized=1");
		// Arguments evaluate left to right, so the body is read before the header is compared.
		assertEquals(page(sized).length(), sized.getContentLength());

		// an entry URL whose query holds more than asmip follows the meta refresh too
		stopProxy();
		// Restarting gives a servlet with no target yet, so this entry request is handled as a
		// first visit.
		startProxy();
		page = page(request("/asmproxy/?asmip=127.0.0.2&lang=en"));
		assertTrue(page, page.contains("address: 127.0.0.2<") && page.contains("query: lang=en<"));
	}

	@Test
	public void targetsAreTheAddressesLssysconnLists() throws IOException
	{
		assertTrue(page(request("/asmproxy/?asmip=127.0.0.3")).contains("address: 127.0.0.3<"));
		// The device echoes its address in Java's full IPv6 form.
		assertTrue(page(request("/asmproxy/?asmip=::1")).contains("address: 0:0:0:0:0:0:0:1<"));
		// An address lssysconn does not list yields 200 with an empty body.
		assertEquals("", page(request("/asmproxy/cgi?asmip=127.0.0.9&form=2")));
	}

	@Test
	public void frameRequestWithoutAsmipGoesToTheCurrentTarget() throws IOException
	{
		// Sets the current target that the next request, which has no asmip, reuses within this
		// Jetty.
		page(request("/asmproxy/?asmip=127.0.0.3"));
		String page = page(request("/asmproxy/cgi?form=4"));
		assertTrue(page, page.contains("address: 127.0.0.3<") && page.contains("query: form=4<"));
	}

	@Test
	public void redirectsPointAtTheProxy() throws IOException
	{
		HttpURLConnection moved = request("/asmproxy/?asmip=127.0.0.2&moved=5");
		assertEquals(302, moved.getResponseCode());
		// The Location keeps the device's https scheme and path but names the proxy's host and
		// port.
		assertEquals("https://localhost:" + port + "/cgi-bin/cgi?form=5", moved.getHeaderField("Location"));

		// The stub answers 304 to any If-Modified-Since; with no asmip, this goes to the target
		// set just above.
		HttpURLConnection notModified = request("/asmproxy/cgi?form=2");
		notModified.setIfModifiedSince(System.currentTimeMillis());
		assertEquals(304, notModified.getResponseCode());
		assertEquals("0", notModified.getHeaderField("Content-Length"));
	}

	@Test
	public void listedAddressWithNoDeviceAnswers408() throws IOException
	{
		assertEquals(408, request("/asmproxy/?asmip=127.0.0.4").getResponseCode());
	}

	@Test
	public void formPostGoesToTheTargetItsBodyNames() throws IOException
	{
		page(request("/asmproxy/?asmip=127.0.0.2"));
		String page = post("application/x-www-form-urlencoded", "user=admin&asmip=127.0.0.3");
		assertTrue(page, page.contains("address: 127.0.0.3<") && page.contains("body: user=admin&asmip=127.0.0.3<"));
		assertEquals("", post("application/x-www-form-urlencoded", "user=admin&asmip=127.0.0.9&pw=x"));
	}

	@Test
	public void fileUploadReachesTheDeviceUnderANewBoundary() throws IOException
	{
		page(request("/asmproxy/?asmip=127.0.0.2"));
		String page = post("multipart/form-data; boundary=browserboundary",
				"--browserboundary\r\nContent-Disposition: form-data; name=\"asmip\"\r\n\r\n127.0.0.2\r\n"
						+ "--browserboundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"flash.img\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\nfirmware bytes\r\n--browserboundary--\r\n");
		assertTrue(page, page.contains("name=\"asmip\"") && page.contains("\n127.0.0.2\n"));
		assertTrue(page, page.contains("name=\"file\"; filename=\"flash.img\"") && page.contains("\nfirmware bytes\n"));
		// The browser's boundary must not reach the device; the parts arrive under a boundary the
		// proxy chooses.
		assertFalse(page, page.contains("browserboundary"));
	}
}
