/*
 * Lets MultiServer choose how its listening socket is created for a port.
 */
package ca.syberia.net.tcp;

import java.io.IOException;
import java.net.ServerSocket;

public interface ServerSocketFactory {

	public ServerSocket createServerSocket(int port) throws IOException;
}
