/*
 * Tests MultiServer with EchoHandler clients on loopback. The tests cover serving two clients, log
 * output on the "ca.syberia" logger, callback mode, stopping while idle, failing on a port already
 * in use, holding a client over the limit until a slot frees, and going on after the handler
 * factory fails. Each test starts the server with EchoHandler.start, which waits for a listening
 * port. It ends the server with EchoHandler.stop, which joins the server and every handler
 * m_factory made.
 */
package ca.syberia.net.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class MultiServerTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own factory with an empty
     * handler list.
     */
    private final EchoHandler.Factory m_factory = new EchoHandler.Factory();

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because the count changes some time
     * after the socket events the test causes; the final assertion makes a time-out fail the test.
     */
    private static void awaitConnections(MultiServer server, int count) throws InterruptedException
    {
        for (int i = 0; i < 100 && server.getNumberOfConnections() != count; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(count, server.getNumberOfConnections());
    }

    @Test
    public void plainServerServesClientsReportsAndStops() throws Exception
    {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        Handler capture = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                messages.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // The capture handler goes on the library's shared logger so the test can read its
        // messages; the finally block removes it again so other tests are unaffected.
        Logger.getLogger("ca.syberia").addHandler(capture);
        MultiServer server = new MultiServer(new MultiServerConfig(0, 2, false), m_factory);
        int port = EchoHandler.start(server);
        try (Socket first = EchoHandler.connect(port); Socket second = EchoHandler.connect(port))
        {
            EchoHandler.assertGreetingAndEcho(first);
            EchoHandler.assertGreetingAndEcho(second);
            awaitConnections(server, 2);
            assertTrue(server.getCurrentConnectionNames().contains("/127.0.0.1:" + first.getLocalPort()));

            server.reportSummary();
            server.reportStatus("ALL");
            // "[0]" is the message id prefix that Log.report puts in front of each message.
            assertTrue(messages.contains("[0] Current number of connections: 2"));
            List<String> counts = new ArrayList<String>();
            for (String message : messages)
            {
                // Takes the last word of each "[0] New connections since " message; exactly two
                // are expected, the first giving 2 and the next 0.
                if (message.startsWith("[0] New connections since "))
                    counts.add(message.substring(message.lastIndexOf(' ') + 1));
            }
            assertEquals(Arrays.asList("2", "0"), counts);

            first.close();
            // Closing the first client ends that handler's echo loop, and the server's count is
            // expected to fall from 2 to 1.
            awaitConnections(server, 1);

            EchoHandler.stop(server, m_factory);
            // Stopping the server is expected to end the remaining connection too, so the second
            // client reads end of stream.
            assertEquals(-1, second.getInputStream().read());
            assertNull(server.getFailureMessage());
        }
        finally
        {
            Logger.getLogger("ca.syberia").removeHandler(capture);
            // Also runs when an assertion fails, so the server and its handlers are stopped either
            // way.
            EchoHandler.stop(server, m_factory);
        }
    }

    @Test
    public void callbackServerCallsTheClientBack() throws Exception
    {
        MultiServer server = new MultiServer("callback-server", 0, 1, true, m_factory);
        int port = EchoHandler.start(server);
        try (Socket socket = CallbackServer.connect(InetAddress.getLoopbackAddress(), port, 5000))
        {
            socket.setSoTimeout(5000);
            EchoHandler.assertGreetingAndEcho(socket);
            assertEquals("callback-server", server.getName());
        }
        finally
        {
            EchoHandler.stop(server, m_factory);
        }
    }

    @Test
    public void idleCallbackServerStops() throws Exception
    {
        MultiServer server = new MultiServer(0, 1, true, m_factory);
        EchoHandler.start(server);
        EchoHandler.stop(server, m_factory);
    }

    @Test
    public void portInUseEndsTheServer() throws Exception
    {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // taken already holds this port, so the server is expected to end on its own and leave
            // the failure message checked below.
            MultiServer server = new MultiServer(taken.getLocalPort(), 1, false, m_factory);
            server.start();
            server.join(5000);
            assertFalse(server.isAlive());
            assertEquals("Assigned port (" + taken.getLocalPort() + ") is already in use",
                server.getFailureMessage());
        }
    }

    @Test
    public void clientsOverTheLimitWaitForAFreeSlot() throws Exception
    {
        MultiServer server = new MultiServer(0, 1, false, m_factory);
        int port = EchoHandler.start(server);
        try (Socket first = EchoHandler.connect(port); Socket second = EchoHandler.connect(port))
        {
            EchoHandler.assertGreetingAndEcho(first);
            // With a limit of 1 the second client is expected to get no greeting; a read that
            // times out after 2.5 s shows it has not been served yet.
            second.setSoTimeout(2500);
            try
            {
                second.getInputStream().read();
                fail("served over the limit");
            }
            catch (SocketTimeoutException expected)
            {
            }
            // Closing the first client frees the only slot, after which the second is expected to
            // get its greeting and echo.
            first.close();
            second.setSoTimeout(5000);
            EchoHandler.assertGreetingAndEcho(second);
        }
        finally
        {
            EchoHandler.stop(server, m_factory);
        }
    }

    @Test
    public void factoryFailureClosesTheSocketAndTheServerGoesOn() throws Exception
    {
        final AtomicInteger calls = new AtomicInteger();
        ConnectionHandlerFactory failing = new ConnectionHandlerFactory()
        {
            @Override
            public ConnectionHandler createHandler(Socket socket)
            {
                // The first call throws and the second returns null. Each connection is expected
                // to be closed with no data, so both clients read -1, and the server must still
                // accept the second connection after the first failure.
                if (calls.incrementAndGet() == 1)
                {
                    throw new IllegalStateException("first");
                }
                return null;
            }
        };
        MultiServer server = new MultiServer(0, 1, false, failing);
        int port = EchoHandler.start(server);
        try
        {
            for (int i = 0; i < 2; i++)
            {
                try (Socket socket = EchoHandler.connect(port))
                {
                    assertEquals(-1, socket.getInputStream().read());
                }
            }
            assertEquals(2, calls.get());
            assertEquals(0, server.getNumberOfConnections());
        }
        finally
        {
            // The failing factory made no EchoHandler, so m_factory's list is empty and stop only
            // joins the server.
            EchoHandler.stop(server, m_factory);
        }
    }
}
