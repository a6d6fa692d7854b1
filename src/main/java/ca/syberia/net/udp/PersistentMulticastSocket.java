/*
 * Extends MulticastSocket so that it remembers the groups it has joined. On a receive, once a
 * configurable interval has passed, it leaves and rejoins all of them. In multi-homed mode each
 * join or leave is repeated on every network interface that has at least one address; otherwise
 * the single-interface superclass calls are used. Join and leave failures are logged rather than
 * thrown, so callers never see them.
 */
package ca.syberia.net.udp;

import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class PersistentMulticastSocket extends MulticastSocket {
	
	/**
	 * Zero or less disables rejoining, because receive checks for a positive value.
	 */
	private int m_rejoinInterval;
	private boolean m_multiHomed = false;
	/**
	 * Set at construction and after each rejoin, so the first rejoin comes one interval after the
	 * socket is created.
	 */
	private long m_timeOfLastJoin;
	
	private final List<InetAddress> m_groups = new LinkedList<InetAddress>();
		
	public PersistentMulticastSocket(int port, int rejoinMillis, boolean multi) throws IOException {
		super(port);
		
		setRejoinInterval(rejoinMillis);
		setMultiHomed(multi);
		m_timeOfLastJoin = System.currentTimeMillis();
	}
	
	public PersistentMulticastSocket(int port) throws IOException {
		this(port, 0, false);
	}
	
	public PersistentMulticastSocket(int port, int rejoinMillis) throws IOException {
		this(port, rejoinMillis, false);
	}

	private SocketAddress getSocketAddress(InetAddress addr) {
		return new InetSocketAddress(addr, getLocalPort());
	}

	private boolean isValid(NetworkInterface netif) {
		return netif.getInetAddresses().hasMoreElements();
	}
	
	private void joinGroupMultiHomed(InetAddress addr) throws IOException {
		
		if (addr.isMulticastAddress()) {
			
			final SocketAddress sockaddr = getSocketAddress(addr);
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface netif = interfaces.nextElement();

				if (isValid(netif)) {
					try {
						// This two-argument overload is not overridden here, so it does not touch
						// m_groups; a failure on one interface is logged and the loop moves to the
						// next.
						joinGroup(sockaddr, netif);
					}
					catch(Exception any) {
						Log.warning(this, 1, "Could not join multicast group " + addr + 
							" on network interface " + getName(netif), any);
					}
				}
			}
		}
		else {
			throw new SocketException("Not a multicast address");
		}
	}
	
	private void leaveGroupMultiHomed(InetAddress addr) throws IOException {
		
		if (addr.isMulticastAddress()) {
			final SocketAddress sockaddr = getSocketAddress(addr);
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			while (interfaces.hasMoreElements()) {
				NetworkInterface netif = interfaces.nextElement();

				if (isValid(netif)) {
					try {
						leaveGroup(sockaddr, netif);
					}
					catch(Exception any) {
						Log.warning(this, 8, "Cannot leave multicast group " + addr + " on network interface " + getName(netif), any);
					}
				}
			}
		}
		else {
			throw new SocketException("Not a multicast address");
		}
	}
	
	private void leaveGroupEx(InetAddress addr) {
		try {
			if (m_multiHomed){
				leaveGroupMultiHomed(addr);
			}
			else {
				super.leaveGroup(addr);
			}
		}
		catch(Exception e) {
			Log.warning(this, 7, "Could not leave multicast group " + addr, e);
		}
	}
	
	private String getName(NetworkInterface netif) {
		return netif.getDisplayName() + '(' + netif.getName() + ')';
	}
	
	private void joinGroupEx(InetAddress addr) {
		try {
			if (m_multiHomed){
				joinGroupMultiHomed(addr);
			}
			else {
				// Calls the superclass directly; calling joinGroup here would re-enter the
				// override.
				super.joinGroup(addr);
			}
		}
		catch(Exception any){
			Log.warning(this, 5, "Could not joing multicast group " + addr, any);
		}
	}	
	
	@Override
	public void joinGroup(InetAddress addr) {
		joinGroupEx(addr);
		// The group is recorded even if the join just failed, so a later rejoin retries it;
		// duplicates are kept out.
		if (!m_groups.contains(addr)) {
			m_groups.add(addr);
		}
	}
	
	@Override
	public void leaveGroup(InetAddress addr) {
		// Removed from the list first, so the group is no longer rejoined even if leaving fails.
		m_groups.remove(addr);
		leaveGroupEx(addr);
	}
	

	protected void rejoinAll() {
		// Leaving and joining never change m_groups, so this iteration is not disturbed by them.
		for (InetAddress addr : m_groups){
			leaveGroupEx(addr);
			joinGroupEx(addr);
		}
	}
	
	public void setRejoinInterval(int millis) {
		m_rejoinInterval = millis;
	}
	
	public void setMultiHomed(boolean multi) {
		m_multiHomed = multi;
	}
	
	@Override
	public synchronized void receive(DatagramPacket dp) throws IOException {

		if (m_rejoinInterval > 0) {
			long now = System.currentTimeMillis();
			// Mask keeps the elapsed time non-negative after narrowing to int
			int millisSinceJoin = (int)((now - m_timeOfLastJoin) & 0x7FFFFFFF) ;

			// Example: with a 30000 ms interval and 45000 ms since the last join, all groups are
			// rejoined before this receive and the clock restarts; at exactly 30000 ms nothing
			// happens.
			if (millisSinceJoin > m_rejoinInterval){
				rejoinAll();
				m_timeOfLastJoin = now;
			}
		}

		super.receive(dp);
	}
	
}
