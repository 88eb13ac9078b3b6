/*
 * Wraps another SSLSocketFactory. Every createSocket overload delegates, then passes the socket
 * through restrict, which enables only TLSv1.2 on it before returning it. The cipher-suite queries
 * are forwarded unchanged. The delegate is the only state, so wrapping it is the only setup
 * needed.
 */
package com.raltafen.clm.security.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fabrique de sockets SSL qui délègue à une autre et limite chaque socket à TLSv1.2 : la clé RSA de la carte
 * ne signe qu'en PKCS#1 v1.5, que l'authentification client de TLS 1.3 refuse.
 */
public class MssSSLSocketFactory extends SSLSocketFactory {

	private static final String[] PROTOCOLS = { "TLSv1.2" };

	private final SSLSocketFactory delegate;

	public MssSSLSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	/**
	 * The cast relies on the delegate being an SSL socket factory, whose sockets are SSLSocket;
	 * setEnabledProtocols replaces whatever protocols the delegate had enabled.
	 */
	private static Socket restrict(Socket socket) {
		((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return restrict(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return restrict(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return restrict(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return restrict(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return restrict(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return restrict(delegate.createSocket(address, port, localAddress, localPort));
	}
}
