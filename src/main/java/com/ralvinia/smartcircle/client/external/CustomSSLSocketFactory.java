package com.ralvinia.smartcircle.client.external;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the socket factory it is given and turns on every TLS version that its sockets support,
 * as older platforms leave TLS 1.1 and 1.2 off by default. Certificates and host names are
 * checked by the wrapped factory and the connection, as before.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	public CustomSSLSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLS(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(factory.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLS(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			List<String> tls = new ArrayList<String>();
			for (String protocol : ssl.getSupportedProtocols()) {
				if (protocol.startsWith("TLS")) {
					tls.add(protocol);
				}
			}
			if (!tls.isEmpty()) {
				ssl.setEnabledProtocols(tls.toArray(new String[tls.size()]));
			}
		}
		return socket;
	}
}
