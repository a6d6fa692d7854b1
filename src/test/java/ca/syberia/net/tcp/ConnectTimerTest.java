/*
 * Tests ConnectTimer.connect against a loopback ServerSocket. A connect by host string must reach
 * the listening port; the client's local port matching the accepted socket's remote port confirms
 * it. A connect to a port whose server socket has been closed must throw IOException.
 */
package ca.syberia.net.tcp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectTimerTest
{
    @Test
    public void connectsToAListeningPort() throws IOException
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Socket socket = ConnectTimer.connect("127.0.0.1", server.getLocalPort(), 5000))
        {
            server.setSoTimeout(5000);
            try (Socket accepted = server.accept())
            {
                assertEquals(socket.getLocalPort(), accepted.getPort());
            }
        }
    }

    @Test(expected = IOException.class)
    public void refusedConnectThrows() throws IOException
    {
        int port;
        // Binding a server socket and closing it at once leaves a port with nothing listening, so
        // the connect below is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = closed.getLocalPort();
        }
        ConnectTimer.connect(InetAddress.getLoopbackAddress(), port, 5000).close();
    }
}
