package com.dralenia.peig.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that every TLS socket it makes has TLS 1.2 and 1.3 enabled (those of
 * them that the socket supports) and no older protocol.
 */
public class InternalSSLSocketFactory extends SSLSocketFactory {

	private static final String[] PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

	private final SSLSocketFactory delegate;

	public InternalSSLSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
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
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/** A socket that supports neither protocol keeps its own setting. */
	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> enabled = new ArrayList<String>();
			for (String supported : sslSocket.getSupportedProtocols()) {
				for (String protocol : PROTOCOLS) {
					if (protocol.equals(supported)) {
						enabled.add(protocol);
					}
				}
			}
			if (!enabled.isEmpty()) {
				sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
			}
		}
		return socket;
	}
}
