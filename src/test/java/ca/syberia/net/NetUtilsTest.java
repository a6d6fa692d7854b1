/*
 * Tests NetUtils. isOnNmxBus must accept an address whose first part is 1 and reject one whose
 * first part is 10. Joining a multicast group on the loopback interface must let a datagram sent
 * to the group arrive, and leaving must stop it. getAllInterfaces must list the loopback
 * interface. The multicast test sends and receives through the helpers of
 * PersistentMulticastSocketTest.
 */
package ca.syberia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ca.syberia.net.udp.PersistentMulticastSocketTest;

public class NetUtilsTest
{
    @Test
    public void nmxBusAddressesStartWithOneDot()
    {
        assertTrue(NetUtils.isOnNmxBus("1.0.0.7"));
        assertFalse(NetUtils.isOnNmxBus("10.0.0.7"));
    }

    @Test
    public void joinsAndLeavesOnTheGivenInterfaces() throws Exception
    {
        InetAddress group = InetAddress.getByName("239.255.77.2");
        // Looks up the interface by the name "lo"; getByName returns null when no interface has
        // that name.
        List<NetworkInterface> loopback = Collections.singletonList(NetworkInterface.getByName("lo"));
        try (MulticastSocket socket = new MulticastSocket(0))
        {
            // The 500 ms receive timeout lets the check after leaving finish; that check expects
            // null in place of the datagram.
            socket.setSoTimeout(500);
            int port = socket.getLocalPort();
            NetUtils.joinMulticastGroup(group, port, socket, loopback);
            PersistentMulticastSocketTest.send("joined", group, port);
            assertEquals("joined", PersistentMulticastSocketTest.receive(socket));

            NetUtils.leaveMulticastGroup(group, port, socket, loopback);
            PersistentMulticastSocketTest.send("left", group, port);
            assertNull(PersistentMulticastSocketTest.receive(socket));
        }
    }

    @Test
    public void allInterfacesIncludeLoopback() throws Exception
    {
        assertTrue(NetUtils.getAllInterfaces().contains(NetworkInterface.getByName("lo")));
    }
}
