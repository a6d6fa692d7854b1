/*
 * Builds CallbackServer listeners for MultiServer, passing on this factory's backlog and retry
 * count and applying the inherited accept timeout.
 */
package ca.syberia.net.tcp;

import java.io.IOException;
import java.net.ServerSocket;

public class CallbackServerFactory extends ServerSocketFactoryImpl {

	/**
	 * Zero is not positive, so CallbackServer keeps its own default of five callback attempts.
	 */
	private static final int DEFAULT_MAXTRIES = 0;

	private final int m_maxTries;

	public CallbackServerFactory() {
		this(DEFAULT_SO_TIMEOUT, DEFAULT_BACKLOG, DEFAULT_MAXTRIES);
	}

	public CallbackServerFactory(int soTimeout, int backlog, int maxTries) {
		super(soTimeout, backlog);
		this.m_maxTries = maxTries;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket socket = new CallbackServer(port, getBacklog(), m_maxTries);
		socket.setSoTimeout(getSoTimeout());
		return socket;
	}

}
