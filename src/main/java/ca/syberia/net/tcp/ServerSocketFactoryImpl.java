/*
 * Creates plain listening sockets with a fixed backlog and accept timeout; CallbackServerFactory
 * reuses these defaults and getters.
 */
package ca.syberia.net.tcp;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerSocketFactoryImpl implements ServerSocketFactory {

	static final int DEFAULT_BACKLOG = 5;
	/**
	 * A 3000 ms accept timeout makes MultiServer's accept throw InterruptedIOException now and
	 * then, so its loop can recheck stop and connection limits.
	 */
	static final int DEFAULT_SO_TIMEOUT = 3000;
	private final int m_backlog;
	private final int m_soTimeout;

	public ServerSocketFactoryImpl() {
		this(DEFAULT_SO_TIMEOUT, DEFAULT_BACKLOG);
	}

	public ServerSocketFactoryImpl(int soTimeoutMillis, int backlog) {
		this.m_soTimeout = soTimeoutMillis;
		this.m_backlog = backlog;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket socket = new ServerSocket(port, getBacklog());
		socket.setSoTimeout(getSoTimeout());
		return socket;
	}

	public int getSoTimeout() {
		return m_soTimeout;
	}

	public int getBacklog() {
		return m_backlog;
	}

}
