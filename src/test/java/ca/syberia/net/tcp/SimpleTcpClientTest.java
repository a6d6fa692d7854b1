/*
 * Tests SimpleTcpClient against the echo server. The client must not be connected until its first
 * readBytes, which connects and returns the greeting. connect() must open a new connection with a
 * greeting of its own, read here through the ByteArray overload. disconnect must leave the client
 * not connected. The finally block disconnects and stops the server even when an assertion fails.
 */
package ca.syberia.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class SimpleTcpClientTest
{
    @Test
    public void readsLazilyReconnectsAndDisconnects() throws Exception
    {
        EchoHandler.Factory factory = new EchoHandler.Factory();
        MultiServer server = new MultiServer(0, 2, false, factory);
        int port = EchoHandler.start(server);
        SimpleTcpClient client = new SimpleTcpClient(InetAddress.getLoopbackAddress(), port, 5000);
        try
        {
            assertFalse(client.isConnected());
            byte[] buffer = new byte[8];
            int read = 0;
            // readBytes may return fewer bytes than asked, so the loop adds up each count and asks
            // only for the rest until all 6 bytes of "hello\n" are read.
            while (read < EchoHandler.GREETING.length)
            {
                read += client.readBytes(buffer, read, EchoHandler.GREETING.length - read);
            }
            assertTrue(client.isConnected());
            assertArrayEquals(EchoHandler.GREETING, Arrays.copyOf(buffer, read));

            // A new connection gets a greeting of its own, read here into the view at offset 2.
            client.connect();
            read = 0;
            while (read < EchoHandler.GREETING.length)
            {
                // Each view starts after the bytes already read: after 4 bytes the next view has
                // offset 6 and length 2. The 6 bytes end in buffer[2..7], the end of the 8-byte
                // buffer.
                read += client.readBytes(new ByteArray(buffer, 2 + read, EchoHandler.GREETING.length - read));
            }
            assertArrayEquals(EchoHandler.GREETING, Arrays.copyOfRange(buffer, 2, 8));
        }
        finally
        {
            client.disconnect();
            assertFalse(client.isConnected());
            EchoHandler.stop(server, factory);
        }
    }
}
