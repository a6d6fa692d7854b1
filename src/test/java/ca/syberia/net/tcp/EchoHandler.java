package ca.syberia.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caller's part in the tests: writes GREETING to its client, then echoes what it reads until
 * the client or the server closes the socket. Also the tests' server and client helpers.
 */
class EchoHandler implements ConnectionHandler, Runnable
{
    /**
     * The greeting is 6 ASCII bytes, and the tests read exactly that many.
     */
    static final byte[] GREETING = "hello\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Makes an EchoHandler for each socket and keeps them, so that a test can join their threads.
     */
    static class Factory implements ConnectionHandlerFactory
    {
        /**
         * A copy-on-write list is used because the server thread adds handlers while stop()
         * iterates the list on the test thread.
         */
        private final List<EchoHandler> m_handlers = new CopyOnWriteArrayList<EchoHandler>();

        @Override
        public ConnectionHandler createHandler(Socket socket)
        {
            EchoHandler handler = new EchoHandler(socket);
            m_handlers.add(handler);
            return handler;
        }
    }

    private final Socket m_socket;
    private final Thread m_thread = new Thread(this);

    EchoHandler(Socket socket)
    {
        m_socket = socket;
    }

    @Override
    public void start()
    {
        m_thread.start();
    }

    @Override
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

    @Override
    public boolean isAlive()
    {
        return m_thread.isAlive();
    }

    @Override
    public String connectionName()
    {
        return m_socket.getRemoteSocketAddress().toString();
    }

    @Override
    public void run()
    {
        try
        {
            // A 10 s read timeout ends a handler whose client never closes. The timeout comes as
            // an IOException, and the finally closes the socket.
            m_socket.setSoTimeout(10000);
            InputStream in = m_socket.getInputStream();
            OutputStream out = m_socket.getOutputStream();
            out.write(GREETING);
            int b;
            // Bytes are echoed one at a time, unbuffered, until end of stream.
            while ((b = in.read()) != -1)
            {
                out.write(b);
            }
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            // The socket is closed on every exit, so the client then reads end of stream (-1).
            stop();
        }
    }

    /**
     * Starts the server and waits until it listens.
     */
    static int start(MultiServer server) throws InterruptedException
    {
        server.start();
        // This tries at most 100 times at 50 ms, which is 5 s. It returns 0 if the server never
        // bound.
        for (int i = 0; i < 100 && server.getListeningPort() == 0; i++)
        {
            Thread.sleep(50);
        }
        return server.getListeningPort();
    }

    /**
     * Stops the server and joins it and every handler that the factory made.
     */
    static void stop(MultiServer server, Factory factory) throws InterruptedException
    {
        // The server is joined before the handler list is read, so no handler can be added during
        // the loop. The assertions fail on any thread still running after 10 s.
        server.setNotAlive();
        server.join(10000);
        assertFalse(server.isAlive());
        for (EchoHandler handler : factory.m_handlers)
        {
            handler.m_thread.join(10000);
            assertFalse(handler.isAlive());
        }
    }

    static Socket connect(int port) throws IOException
    {
        Socket socket = new Socket();
        // A 5 s read timeout makes a missing reply fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        return socket;
    }

    /**
     * Reads the greeting, then checks that one byte comes back.
     */
    static void assertGreetingAndEcho(Socket socket) throws IOException
    {
        byte[] greeting = new byte[GREETING.length];
        // readFully is used because the greeting may arrive in pieces, and a single read could
        // return fewer than 6 bytes.
        new DataInputStream(socket.getInputStream()).readFully(greeting);
        assertArrayEquals(GREETING, greeting);
        socket.getOutputStream().write('x');
        // read returns 0 to 255, and 'x' widens to the same int.
        assertEquals('x', socket.getInputStream().read());
    }
}
