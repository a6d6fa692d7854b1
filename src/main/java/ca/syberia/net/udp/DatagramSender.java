/*
 * Sends whole byte arrays as single datagrams to one fixed remote address and port, from a socket
 * that is created once at construction and reused for every send.
 */
package ca.syberia.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Utility class to send a Datagram packet to a given 
 * address/port.
 */
public class DatagramSender {
	private final InetAddress m_address;
	private final int m_port;
	private final DatagramSocket m_socket;
	
	public DatagramSender(InetAddress address, int port, int localPort) throws SocketException {
		m_port = port;
		m_address = address;
		
		// A local port of zero or below binds to an ephemeral port chosen by the system, which
		// getLocalPort then reports.
		if (localPort > 0) {
			m_socket = new DatagramSocket(localPort);
		}
		else {
			m_socket = new DatagramSocket();
		}
	}

	public DatagramSender(InetAddress address, int port) throws SocketException {
		this(address, port, 0);
	}
	
	public DatagramSender(String host, int port) throws SocketException, UnknownHostException {
		this(host, port, 0);
	}
	
	public DatagramSender(String host, int port, int localPort) throws SocketException, UnknownHostException {
		this(getInetAddress(host), port, localPort);
	}
	
	private static InetAddress getInetAddress(String host) throws UnknownHostException {
		InetAddress address;
		// A null host resolves to the local host instead of failing.
		if (host != null) {
			address = InetAddress.getByName(host);
		}
		else {
			address = InetAddress.getLocalHost();
		}
		return address;
	}

	public void send(byte[] message)  throws IOException {
		// The datagram always carries the full array; no offset or size limit is applied here.
		m_socket.send(new DatagramPacket(message, message.length, 
			m_address, m_port));
	}
	
	public DatagramSocket getSocket(){ 
		return m_socket; 
	}

	public String getAddress(){ 
		return m_address.getHostAddress(); 
	}
	
	public int getRemotePort(){ 
		return m_port; 
	}
	
	public int getLocalPort(){ 
		return m_socket.getLocalPort(); 
	}
}
