/*
 * Tests AbstractUdpByteReceiver through a RecordingReceiver on a loopback socket. Each datagram
 * must reach processData with its sender. An error in processData must not stop the loop. A
 * failing receive must make the source replace its socket with a new one on the same port.
 * startReceiver gives each test a fresh socket, receiver and sender, and stopReceiver closes the
 * sender's socket and stops the receiver.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbstractUdpByteReceiverTest
{
    private DatagramSocket m_socket;
    private SocketSource m_source;
    private RecordingReceiver m_receiver;
    private DatagramSender m_sender;
    /**
     * Set by a test to make each receive on the first socket fail with an error that is no
     * time-out.
     */
    private volatile boolean m_failReceive = false;

    @Before
    public void startReceiver() throws Exception
    {
        // The anonymous subclass lets a test make receive throw on demand through m_failReceive;
        // only this first socket has the override, so a replacement socket receives normally.
        m_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())
        {
            @Override
            public void receive(DatagramPacket packet) throws IOException
            {
                if (m_failReceive)
                {
                    throw new IOException("receive failed");
                }
                super.receive(packet);
            }
        };
        m_source = new SocketSource(m_socket);
        m_receiver = new RecordingReceiver(m_source);
        m_receiver.start();
        m_sender = new DatagramSender(InetAddress.getLoopbackAddress(), m_socket.getLocalPort());
        m_sender.getSocket().setSoTimeout(5000);
    }

    @After
    public void stopReceiver() throws Exception
    {
        m_sender.getSocket().close();
        m_receiver.stopAndJoin();
    }

    private void send(String text) throws Exception
    {
        m_sender.send(text.getBytes(StandardCharsets.US_ASCII));
    }

    private String from()
    {
        // The receiver records each datagram's sender, so the expected strings end with the sender
        // socket's local port.
        return " from 127.0.0.1:" + m_sender.getLocalPort();
    }

    @Test
    public void eachDatagramReachesProcessDataWithItsSender() throws Exception
    {
        send("a longer datagram");
        send("short");
        assertEquals("a longer datagram" + from(), m_receiver.next());
        assertEquals("short" + from(), m_receiver.next());
        assertEquals(2, m_receiver.getDatagramsReceived());
        m_receiver.reportStatus(true);
        // reportStatus(true) is expected to reset the received count from 2 to 0.
        assertEquals(0, m_receiver.getDatagramsReceived());
    }

    @Test
    public void processDataErrorIsLoggedAndTheLoopGoesOn() throws Exception
    {
        send("!bad");
        send("good");
        // "!bad" is expected to make processData fail, so only "good" is recorded, yet both
        // datagrams count as received.
        assertEquals("good" + from(), m_receiver.next());
        assertEquals(2, m_receiver.getDatagramsReceived());
    }

    @Test
    public void receiveErrorResetsTheSocketOnItsPort() throws Exception
    {
        m_failReceive = true;
        // Polls up to about five seconds for the source to swap in a new socket after the receives
        // start failing.
        for (int i = 0; i < 100 && m_source.getSocket() == m_socket; i++)
        {
            Thread.sleep(50);
        }
        DatagramSocket reset = m_source.getSocket();
        assertNotSame(m_socket, reset);
        // The replacement must be on the port the sender targets and have a 250 ms timeout; the
        // "again" datagram then shows it receives.
        assertEquals(m_sender.getRemotePort(), reset.getLocalPort());
        assertEquals(250, reset.getSoTimeout());
        send("again");
        assertEquals("again" + from(), m_receiver.next());
    }
}
