/*
 * Tests PersistentMulticastSocket on the loopback interface. After the wait passes, a receive call
 * rejoins the groups still joined, so datagrams sent later keep arriving, while a group that was
 * left stays left. The send helper multicasts ASCII text from a throwaway socket, and the receive
 * helper reads one datagram back, turning a time-out into null so the test can assert that nothing
 * arrived.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PersistentMulticastSocketTest
{
    /**
     * Sends text to the group through the loopback interface only.
     */
    public static void send(String text, InetAddress group, int port) throws IOException
    {
        try (MulticastSocket sender = new MulticastSocket())
        {
            sender.setSoTimeout(5000);
            // Sending through the interface named "lo" matches the interface the listening socket
            // is set to in the test, so the datagram reaches it.
            sender.setNetworkInterface(NetworkInterface.getByName("lo"));
            byte[] data = text.getBytes(StandardCharsets.US_ASCII);
            sender.send(new DatagramPacket(data, data.length, group, port));
        }
    }

    /**
     * @return the next datagram as text, or null when the socket's time-out ran out
     */
    public static String receive(MulticastSocket socket) throws IOException
    {
        // The test messages are all shorter than 64 bytes; a longer datagram would be cut to the
        // buffer size.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        try
        {
            socket.receive(packet);
        }
        catch (SocketTimeoutException timeout)
        {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
    }

    @Test
    public void rejoinsItsGroupsAndForgetsALeftGroup() throws Exception
    {
        InetAddress group = InetAddress.getByName("239.255.77.1");
        // The 300 ms sleeps below are longer than the 200 passed here, and the test relies on that
        // for the next receive to rejoin.
        try (PersistentMulticastSocket socket = new PersistentMulticastSocket(0, 200))
        {
            // A short 500 ms time-out lets each receive that expects nothing return null quickly.
            socket.setSoTimeout(500);
            socket.setNetworkInterface(NetworkInterface.getByName("lo"));
            socket.joinGroup(group);
            send("joined", group, socket.getLocalPort());
            assertEquals("joined", receive(socket));

            // This receive rejoins the group, then times out; what is sent after it still arrives.
            Thread.sleep(300);
            assertNull(receive(socket));
            send("rejoined", group, socket.getLocalPort());
            assertEquals("rejoined", receive(socket));

            socket.leaveGroup(group);
            Thread.sleep(300);
            // This receive again comes after the wait, but the left group must not be rejoined, so
            // the datagram sent as "left" must not arrive.
            assertNull(receive(socket));
            send("left", group, socket.getLocalPort());
            assertNull(receive(socket));
        }
    }
}
