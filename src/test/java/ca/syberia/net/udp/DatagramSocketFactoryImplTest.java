/*
 * Tests DatagramSocketFactoryImpl in two cases. A single unicast address must give a plain,
 * non-multicast DatagramSocket on the requested port whose receive buffer differs from the
 * default. More than one unicast address must be refused with IllegalArgumentException.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.Test;

public class DatagramSocketFactoryImplTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void unicastAddressGivesADatagramSocketOnThePortWithItsBuffer() throws Exception
    {
        int port;
        int defaultBufferSize;
        // Binding port 0 lets the system choose a free port, and this socket's receive buffer size
        // gives the platform default. The socket is closed before the factory binds that same
        // port.
        try (DatagramSocket free = new DatagramSocket(0))
        {
            port = free.getLocalPort();
            defaultBufferSize = free.getReceiveBufferSize();
        }
        DatagramSocket socket = new DatagramSocketFactoryImpl(4096)
            .createDatagramSocket(new InetAddress[] { LOOPBACK }, port);
        try
        {
            socket.setSoTimeout(5000);
            assertFalse(socket instanceof MulticastSocket);
            assertEquals(port, socket.getLocalPort());
            // Only inequality with the default is asserted, not 4096 itself, because the receive
            // buffer size set on a socket is only a hint to the system.
            assertNotEquals(defaultBufferSize, socket.getReceiveBufferSize());
        }
        finally
        {
            socket.close();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void severalUnicastAddressesAreRefused() throws Exception
    {
        new DatagramSocketFactoryImpl().createDatagramSocket(new InetAddress[] { LOOPBACK, LOOPBACK }, 0);
    }
}
