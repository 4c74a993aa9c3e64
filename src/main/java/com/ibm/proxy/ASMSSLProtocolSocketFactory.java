/*
 * Every createSocket overload ends in withCipherSuites, so each socket gets the cipher-suite
 * setting that is current when it is made. The only TLS context is built once in the constructor,
 * and all overloads share its factory. Setup failures surface at construction time rather than on
 * the first connection.
 */
package com.ibm.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets to a service processor. Service processors present self-signed
 * certificates, so the server's certificate is accepted with no trust store.
 * When the system property https.cipherSuites is set, the sockets enable exactly
 * the suites it names; otherwise the JDK's defaults.
 */
public class ASMSSLProtocolSocketFactory implements SecureProtocolSocketFactory
{

	/**
	 * Read again on each socket creation, so a change to the property affects only sockets made
	 * afterwards.
	 */
	private static final String CIPHER_SUITES = "https.cipherSuites";
	/**
	 * Assigned once in the constructor; an exception there means no instance exists, so this is
	 * never null in use.
	 */
	private SSLSocketFactory sslSocketFactory;

	public ASMSSLProtocolSocketFactory()
	{
		// Both check methods return without throwing, so JSSE completes the handshake for any
		// certificate chain the server presents.
		TrustManager acceptAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				// A non-null empty array: no issuer is named, and the checks above never consult
				// it.
				return new X509Certificate[0];
			}
		};
		try
		{
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null key-manager array means no client certificate is offered; a null SecureRandom
			// means JSSE picks its default source.
			sslContext.init(null, new TrustManager[] { acceptAll }, null);
			sslSocketFactory = sslContext.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			// Wrapping the checked GeneralSecurityException, for example when TLS is unavailable,
			// lets construction fail as an unchecked error.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The cast holds because every socket passed in comes from an SSLSocketFactory; names are
	 * split on bare commas and are not trimmed, and JSSE rejects any unsupported name with
	 * IllegalArgumentException.
	 */
	private Socket withCipherSuites(Socket socket)
	{
		String cipherSuites = System.getProperty(CIPHER_SUITES);
		if (cipherSuites != null)
		{
			((SSLSocket) socket).setEnabledCipherSuites(cipherSuites.split(","));
		}
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return withCipherSuites(sslSocketFactory.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return withCipherSuites(sslSocketFactory.createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException
	{
		// The connection params, such as timeouts, are not applied; delegating keeps the
		// cipher-suite step.
		return createSocket(host, port, localAddress, localPort);
	}

	/**
	 * Layers TLS over an existing connection; with autoClose true, closing the TLS socket also
	 * closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return withCipherSuites(sslSocketFactory.createSocket(socket, host, port, autoClose));
	}
}
