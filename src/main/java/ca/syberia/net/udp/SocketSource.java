/*
 * Holds the current datagram socket so that several components can share it and see it when it is
 * replaced. The field is volatile, so readers on other threads see a new socket without locking.
 * Only setSocket calls the registered observers; clear and resetSocket change the field without
 * calling them.
 */
package ca.syberia.net.udp;

import ca.syberia.util.Log;
import ca.syberia.util.collections.CopyOnAddList;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * A class that exposes the Socket to anyone who needs it.
 */
public class SocketSource {
	
	/**
	 * Returned by the port getters when there is no socket; DatagramSocket also reports -1 for an
	 * unconnected remote port.
	 */
	public static final int PORT_UNSPECIFIED = -1;

	public interface SocketSourceObserver {
		public void socketChanged() throws SocketException ;
	}
	
		
	private volatile DatagramSocket m_socket;
	private final CopyOnAddList<SocketSourceObserver> m_observers =
		new CopyOnAddList<SocketSourceObserver>();
	
	public SocketSource(DatagramSocket socket) {
		m_socket = socket;
	}
	
	public SocketSource(){
		this(null);
	}
	
	public void addObserver(final SocketSourceObserver observer) {
		m_observers.add(observer);
	}
	
	public void removeObserver(final SocketSourceObserver observer) {
		m_observers.remove(observer);
	}
	
	public boolean isAvailable() {
		return m_socket != null;
	}
	
	public boolean isMulticast() {
		return m_socket instanceof MulticastSocket;
	}
	
	public DatagramSocket getSocket(){
		return m_socket;
	}
	
	public void clear() {
		m_socket = null;
	}
	
	public void setSocket(DatagramSocket socket) throws SocketException {
		m_socket = socket;
		// An observer that throws ends the loop, so later observers are not notified and the
		// exception reaches the caller.
		for (SocketSourceObserver observer : m_observers) {
			observer.socketChanged();
		}
	}
	
	public InetAddress getAddress(){
		return (m_socket == null) ? null : m_socket.getInetAddress() ;
	}
	
	public InetAddress getLocalAddress(){
		return (m_socket == null) ? null : m_socket.getLocalAddress() ;
	}
	
	public int getPort(){
		return (m_socket == null) ? PORT_UNSPECIFIED : m_socket.getPort() ;
	}
	
	public int getLocalPort(){
		return (m_socket == null) ? PORT_UNSPECIFIED : m_socket.getLocalPort() ;
	}
	
	/**
	 * Needs a current socket. The replacement is always a plain DatagramSocket, so isMulticast
	 * becomes false and group memberships are not carried over. If the old port is still taken, an
	 * ephemeral port is used.
	 */
	public synchronized DatagramSocket resetSocket() throws SocketException {
		Log.warning(this, 22, "Resetting socket.");
		
		DatagramSocket oldSocket = getSocket();
		// Read before closing, because a closed socket reports -1 as its local port.
		int localPort = oldSocket.getLocalPort();
		oldSocket.close();
		
		//	Try to reuse the same local port.
		DatagramSocket socket = null;
		if (localPort != PORT_UNSPECIFIED){
			try{
				socket = new DatagramSocket(localPort);
			}
			catch (java.net.SocketException e){
				Log.warning(this, 21, "Could not reuse local port: " + 
					localPort, e);
			}
		}
		
		if (socket == null){
			socket = new DatagramSocket();
		}
		
		m_socket = socket;
		
		return socket;
	}
	
}
