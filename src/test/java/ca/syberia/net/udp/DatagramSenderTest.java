/*
 * Checks that a DatagramSender aimed at a loopback receiver delivers a datagram unchanged and
 * sends it from its own local port. Both sockets get five-second time-outs, so a lost datagram
 * fails the test instead of hanging it.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class DatagramSenderTest
{
    @Test
    public void sendReachesTheReceiverByteForByte() throws Exception
    {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            receiver.setSoTimeout(5000);
            DatagramSender sender = new DatagramSender("127.0.0.1", receiver.getLocalPort());
            try
            {
                sender.getSocket().setSoTimeout(5000);
                byte[] message = new byte[256];
                for (int i = 0; i < message.length; i++)
                {
                    // Each byte holds its own index, so the 256 bytes cover every byte value once,
                    // with 128..255 wrapping to -128..-1 after the cast.
                    message[i] = (byte) i;
                }
                sender.send(message);

                // The buffer is twice the message size, so a longer or shorter datagram shows up
                // through getLength rather than being cut to fit.
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                receiver.receive(packet);
                assertArrayEquals(message, Arrays.copyOf(packet.getData(), packet.getLength()));
                assertEquals(sender.getLocalPort(), packet.getPort());
            }
            finally
            {
                sender.getSocket().close();
            }
        }
    }
}
