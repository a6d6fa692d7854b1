import ca.syberia.net.tcp.ConnectionHandler;
import ca.syberia.net.tcp.MultiServer;
import ca.syberia.net.tcp.SimpleTcpClient;
import ca.syberia.net.udp.AbstractUdpByteReceiver;
import ca.syberia.net.udp.DatagramSender;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.ByteArray;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One short use of the library on 127.0.0.1: a MultiServer whose handler writes one line, read
 * with SimpleTcpClient, then each WORD sent as a datagram to a receiver that prints it.
 * <p>
 * After the build: java -cp target/classes examples/NetExample.java WORD...
 */
public class NetExample
{
    /**
     * Writes one line to its client and ends.
     */
    static class LineHandler implements ConnectionHandler, Runnable
    {
        private final Socket m_socket;
        /**
         * The thread is built with this handler as its Runnable, so start() runs run() on it and
         * isAlive() reports on that thread.
         */
        private final Thread m_thread = new Thread(this);

        LineHandler(Socket socket)
        {
            m_socket = socket;
        }

        public void start()
        {
            m_thread.start();
        }

        public void stop()
        {
            try
            {
                m_socket.close();
            }
            catch (IOException ioe)
            {
            }
        }

        public boolean isAlive()
        {
            return m_thread.isAlive();
        }

        public String connectionName()
        {
            return m_socket.getRemoteSocketAddress().toString();
        }

        public void run()
        {
            try
            {
                // An IOException on the write is ignored; stop() below still closes the socket.
                m_socket.getOutputStream().write("hello from the server\n".getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException ioe)
            {
            }
            // Closing the socket after the one write ends the connection, so the client sees end
            // of stream once the line is read.
            stop();
        }
    }

    /**
     * Prints each datagram with its sender.
     */
    static class PrintingReceiver extends AbstractUdpByteReceiver
    {
        private final CountDownLatch m_expected;

        PrintingReceiver(SocketSource source, int expected)
        {
            super("printing-receiver", source);
            // Counted down once per datagram in processData; main passes the number of words and
            // awaits it, so it reaches zero when every word has arrived.
            m_expected = new CountDownLatch(expected);
        }

        public void processData(ByteArray data, InetAddress address, int port)
        {
            System.out.println("datagram from " + address.getHostAddress() + ':' + port + ": "
                + new String(data.getArray(), data.getOffset(), data.getLength(), StandardCharsets.UTF_8));
            m_expected.countDown();
        }

        public int getUdpBufferSize()
        {
            return 1500;
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.out.println("usage: java -cp target/classes examples/NetExample.java WORD...");
            return;
        }
        InetAddress localhost = InetAddress.getByName("127.0.0.1");

        // Port 0 lets the system choose a free port; getListeningPort stays 0 until the server is
        // listening, which the loop below polls for in 50 ms steps.
        MultiServer server = new MultiServer(0, 1, false, socket -> new LineHandler(socket));
        server.start();
        while (server.getListeningPort() == 0)
        {
            Thread.sleep(50);
        }
        SimpleTcpClient client = new SimpleTcpClient(localhost, server.getListeningPort());
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[256];
        int read;
        // Stops at the first newline or when readBytes returns 0 or less; with LineHandler the 22
        // bytes of "hello from the server\n" usually arrive in one read and end the loop after one
        // pass.
        while (line.indexOf("\n") < 0 && (read = client.readBytes(buffer, 0, buffer.length)) > 0)
        {
            line.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        client.disconnect();
        System.out.print("server says: " + line);

        DatagramSocket socket = new DatagramSocket(0, localhost);
        PrintingReceiver receiver = new PrintingReceiver(new SocketSource(socket), args.length);
        receiver.start();
        DatagramSender sender = new DatagramSender(localhost, socket.getLocalPort());
        for (String word : args)
        {
            sender.send(word.getBytes(StandardCharsets.UTF_8));
        }
        // The result of await is ignored, so after five seconds the program goes on even if fewer
        // datagrams were printed.
        receiver.m_expected.await(5, TimeUnit.SECONDS);
        sender.getSocket().close();

        // Both loops are asked to end before either join, so the joins wait for them to finish.
        server.setNotAlive();
        receiver.setNotAlive();
        server.join();
        receiver.join();
        // The datagram socket is closed only after the receiver thread has been joined.
        socket.close();
    }
}
