/*
 * A test receiver built on AbstractUdpByteReceiver. processData decodes each datagram as ASCII and
 * queues it for the test thread, which reads entries with next. stopAndJoin marks the thread not
 * alive, waits up to five seconds for it to end, and then closes its socket.
 */
package ca.syberia.net.udp;

import static org.junit.Assert.assertFalse;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part in the tests: keeps each datagram as "text from address:port", and throws
 * from processData for a datagram that starts with '!'.
 */
class RecordingReceiver extends AbstractUdpByteReceiver
{
    private final BlockingQueue<String> m_received = new LinkedBlockingQueue<String>();

    RecordingReceiver(SocketSource source)
    {
        super("recording-receiver", source);
    }

    @Override
    public void processData(ByteArray data, InetAddress address, int port) throws Exception
    {
        // Only the offset-to-length slice is decoded, since the backing array can be longer than
        // the datagram.
        String text = new String(data.getArray(), data.getOffset(), data.getLength(),
            StandardCharsets.US_ASCII);
        if (text.startsWith("!"))
        {
            throw new IllegalArgumentException(text);
        }
        m_received.add(text + " from " + address.getHostAddress() + ':' + port);
    }

    @Override
    public int getUdpBufferSize()
    {
        return 64;
    }

    String next() throws InterruptedException
    {
        // Returns null if nothing is queued within five seconds, so a missing datagram fails an
        // assertion instead of blocking the test.
        return m_received.poll(5, TimeUnit.SECONDS);
    }

    void stopAndJoin() throws InterruptedException
    {
        setNotAlive();
        join(5000);
        assertFalse(isAlive());
        // The socket is closed only after the assertion has confirmed that the thread has ended.
        getSocket().close();
    }
}
