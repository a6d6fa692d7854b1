package ca.syberia.net.tcp;

import ca.syberia.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import net.jcip.annotations.NotThreadSafe;

/**
 * Needs outside locking when shared: connect, read and disconnect all touch m_clientSocket without
 * synchronization.
 */
@NotThreadSafe
public class SimpleTcpClient {

	private Socket m_clientSocket = null;

	private static final int DEFAULT_TIMEOUT_MILLIS = 5000;

	private final InetAddress m_serverAddress;
	private final int m_serverPort;
	private final int m_timeoutMillis;

	public SimpleTcpClient(InetAddress serverAddress, int serverPort, int timeoutMillis) {
		this.m_serverAddress = serverAddress;
		this.m_serverPort = serverPort;
		this.m_timeoutMillis = timeoutMillis;
	}

	/**
	 * Constructor using default timeout.
	 * 
	 * @param serverAddress the server address to connect to
	 * @param serverPort the port to connect to
	 */
	public SimpleTcpClient(InetAddress serverAddress, int serverPort) {
		this(serverAddress, serverPort, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Connect the client socket with the currently set connection information.
	 * <p>
	 * If an existing connection has been set, it will be disconnected and a new
	 * socket connection created. If there is a problem creating the socket for
	 * any reason, m_clientSocket stays null and the IOException is thrown.
	 * 
	 * @throws IOException if the socket doesn't get created
	 */
	public void connect() throws IOException {
		// If closing the old socket throws, no new socket is created and the field still refers to
		// the old one.
		disconnect();
		m_clientSocket = createSocket();
	}

	Socket createSocket() throws IOException {
		// The connect itself has no timeout; m_timeoutMillis applies only to reads.
		Socket answer = new Socket(m_serverAddress, m_serverPort);
		// A read waiting longer than this, 5000 ms by default, throws SocketTimeoutException. 0
		// would wait forever.
		answer.setSoTimeout(m_timeoutMillis);
		return answer;
	}

	/**
	 * Closes an existing socket, and sets it to null.
	 * <p>
	 * 
	 * @throws IOException error from socket close
	 */
	public void disconnect() throws IOException {

		Socket clientSocket = m_clientSocket;
		if (clientSocket != null) {
			clientSocket.close();
			m_clientSocket = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		disconnect();
	}

	/**
	 * Read bytes from the client socket into the byteBuffer.
	 * <p>
	 * This is used to get bytes from the server.
	 * 
	 * @param byteBuffer stores the bytes
	 * @param offset where in the byteBuffer, to start writing
	 * @param length number to store starting from offset
	 * @return number of bytes read, or -1 if the connection has reached end
	 *         of stream
	 * @throws java.io.IOException from the read on the client socket
	 */
	public int readBytes(byte[] byteBuffer, int offset, int length) throws java.io.IOException {
		// A read before connect, or after disconnect, opens the connection lazily.
		if (m_clientSocket == null) {
			connect();
		}
		InputStream input = m_clientSocket.getInputStream();
		// May return fewer than length bytes; -1 at end of stream leaves the socket open.
		return input.read(byteBuffer, offset, length);
	}

	/**
	 * Read bytes from the client socket into the byteBuffer.
	 * 
	 * @param byteBuffer stores the bytes
	 * @return number of bytes read, or -1 if the connection has reached end
	 *         of stream
	 * @throws java.io.IOException if anything goes wrong,
	 *             <ul>
	 *             <li>the client socket can't get it's input stream</li>
	 *             <li>the client socket can't read from it's input stream</li>
	 *             </ul>
	 */
	public int readBytes(ByteArray byteBuffer) throws java.io.IOException {
		return readBytes(byteBuffer.getArray(), byteBuffer.getOffset(), byteBuffer.getLength());
	}

	public boolean isConnected() {

		if (m_clientSocket == null) {
			return false;
		}

		// Stays true after the peer closes the connection; only disconnect makes this false.
		return m_clientSocket.isConnected();
	}

}
