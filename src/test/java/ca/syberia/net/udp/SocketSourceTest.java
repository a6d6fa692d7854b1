/*
 * Checks two things about SocketSource. Setting a socket calls every registered observer.
 * resetSocket closes the current socket and returns a new one bound to the same local port.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SocketSourceTest
{
    @Test
    public void setSocketTellsObserversAndResetKeepsThePort() throws Exception
    {
        final AtomicInteger changes = new AtomicInteger();
        SocketSource.SocketSourceObserver observer = new SocketSource.SocketSourceObserver()
        {
            @Override
            public void socketChanged()
            {
                changes.incrementAndGet();
            }
        };
        SocketSource source = new SocketSource();
        source.addObserver(observer);
        // The same observer is registered twice and the count below expects 2, so duplicate
        // registrations are kept and each one is called.
        source.addObserver(observer);
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(5000);
        source.setSocket(socket);
        assertEquals(2, changes.get());
        int port = socket.getLocalPort();

        // The returned socket is closed in the finally block because the reset has already closed
        // the old one.
        DatagramSocket reset = source.resetSocket();
        try
        {
            reset.setSoTimeout(5000);
            assertTrue(socket.isClosed());
            assertEquals(port, reset.getLocalPort());
        }
        finally
        {
            reset.close();
        }
    }
}
