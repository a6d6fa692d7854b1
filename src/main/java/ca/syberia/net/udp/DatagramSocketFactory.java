/*
 * Creates a datagram socket on a port for one or more given addresses.
 */
package ca.syberia.net.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public interface DatagramSocketFactory {
	public DatagramSocket createDatagramSocket(final InetAddress[] address, int port) throws IOException;
}
