/*
 * Creates a receive socket for a port. A single unicast address gives a plain DatagramSocket, and
 * one or more multicast addresses give a MulticastSocket that has joined each group. When a
 * receive buffer size is configured, it is applied to the new socket and then read back to check
 * it.
 */
package ca.syberia.net.udp;

import ca.syberia.net.NetUtils;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class DatagramSocketFactoryImpl implements DatagramSocketFactory {
	
	/**
	 * Means the operating system's default receive buffer size is kept.
	 */
	private static final int DO_NOT_SET_RECEIVED_BUFFER_SIZE = -1;
	
	private final int m_receivedBufferSize;
	
	public DatagramSocketFactoryImpl() {
		this(DO_NOT_SET_RECEIVED_BUFFER_SIZE);
	}
	
	public DatagramSocketFactoryImpl(int receivedBufferSize) {
		m_receivedBufferSize = receivedBufferSize;
	}
	
	@Override
	public DatagramSocket createDatagramSocket(final InetAddress[] address, int port) throws IOException {
		DatagramSocket socket;
		
		if(address.length == 1) {

			final InetAddress firstAddress = address[0];

			if(firstAddress.isMulticastAddress()) {

				socket = new MulticastSocket(port);
				NetUtils.joinMulticastGroup(firstAddress, port, (MulticastSocket)socket);

			} else {
				// The unicast address is not used for binding; the socket listens on the port on
				// all local addresses.
				socket = new DatagramSocket(port);
			}
		}
		else {
			// An empty array also lands here and yields a MulticastSocket that has joined no
			// group.
			socket = new MulticastSocket(port);
			for (InetAddress multicastAddress : address) {
				if( !multicastAddress.isMulticastAddress() ) {
					// Closing the socket frees its port and leaves the groups joined before this point.
					socket.close();
					throw new IllegalArgumentException("Cannot bind to multiple unicast addresses: " + multicastAddress);
				}
				else {
					NetUtils.joinMulticastGroup(multicastAddress, port, (MulticastSocket)socket);
				}
			}
		}
		
		if ( shouldSetReceivedBufferSize() ) {
			socket.setReceiveBufferSize(getReceivedBufferSize());
			// The system may adjust the requested size, so it is read back; a mismatch is only
			// warned about, not thrown.
			if ( socket.getReceiveBufferSize() != getReceivedBufferSize() ) {
				Log.warning(this, 67, 
					"Could not set receive buffer size to " + getReceivedBufferSize() + " bytes - actually using " +
						socket.getReceiveBufferSize() + " bytes");
			}
			else {
				Log.debug(this, 73, "Set receive buffer size to " + getReceivedBufferSize() + " bytes");
			}
		}
		
		return socket;
	}
	
	private int getReceivedBufferSize() {
		return m_receivedBufferSize;
	}
	
	public boolean shouldSetReceivedBufferSize() {
		return getReceivedBufferSize() != DO_NOT_SET_RECEIVED_BUFFER_SIZE;
	}
	
}
