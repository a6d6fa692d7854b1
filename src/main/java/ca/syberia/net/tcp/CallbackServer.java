package ca.syberia.net.tcp;

import ca.syberia.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server component of a callback connection.
 * <p>
 * For example, the traditional tcp model is to have an "active" client that
 * connects to a "passive" server.
 * <p>
 * The connection of a CallbackServer is like having the server actively connect
 * to the client.
 * <p>
 * The main use is for negotiating very short lived connections between a client
 * and server across a firewall. It takes 2 connections to define a communication
 * session.
 * <p>
 * The client has to connect to a server. Then from the port the client connected
 * from, the server sends return data back over another connection initiated from
 * the server back to the client. This keeps the communication within one high numbered
 * port as far as the firewall is concerned.
 * <p>
 * For an example, take a look at the connect method.
 *
 */
public class CallbackServer extends ServerSocket {

    // delay before each callback attempt; doubled after each failure, up to MAX_SLEEP
    protected static final int MIN_SLEEP = 100; // Milliseconds
    /**
     * Delay before each callback attempt, doubling after each failure: 100, 200, 400, 800, 1600,
     * then capped at 2000.
     */
    protected static final int MAX_SLEEP = 2000;// milliseconds

    /**
     * With the default 5 tries, the sleeps before giving up add up to 100+200+400+800+1600 = 3100
     * ms.
     */
    private int m_maxCallbacks = 5; // maximum number of connection retries to
    // client

    /**
     * Creates a callback server listening on the given port. Once a client
     * connects, accept attempts to connect back to the client's address and
     * port (callback).
     * 
     * @param port
     * @param backlog
     * @param maxTries
     *            maximum number of callback attempts; values of 0 or less
     *            keep the default
     * @throws IOException
     */
    public CallbackServer(int port, int backlog, int maxTries) throws IOException {
        super(port, backlog);

        // Zero or negative keeps the default, so a factory can pass 0 to mean "use the default".
        if (maxTries > 0) {
            m_maxCallbacks = maxTries;
        }
    }

    /**
     * An interrupt is swallowed and clears the thread's interrupt status, so the retry loop keeps
     * going.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Get port and address from incoming connection, go to that address and
     * connect. If that works, good, return, otherwise try some more times. If
     * it fails we just throw an IOException back. Assumes the port we listen on
     * is secured.
     * 
     * @return an already connected socket to the client
     * @throws IOException
     */
    @Override
    public Socket accept() throws IOException {

        // This first connection is only used to learn the client's address and port; no data is
        // read from it.
        Socket s = super.accept();

        InetAddress clientAddr = s.getInetAddress();
        int clientPort = s.getPort();
        // Closing frees the client's local port, so the client (see connect) can bind a listener
        // on that same port for the callback.
        s.close();

        int sleepTime = MIN_SLEEP;
        int tries = 0;
        while (tries < m_maxCallbacks) {
            // The sleep also comes before the first attempt, which gives the client time to open
            // its listener.
            sleep(sleepTime);
            try {
                return new Socket(clientAddr, clientPort);
            } catch (IOException ioe) {
                Log.warning(this, 1, "Could not connect to client: " + clientAddr + ':' + clientPort, ioe);

                sleepTime *= 2;
                if (sleepTime > MAX_SLEEP) {
                    sleepTime = MAX_SLEEP;
                }
                tries++;
            }
        }
        throw new IOException("Callback connection refused after " + m_maxCallbacks + " tries");
    }

    /**
     * How to use the CallbackServer. Here is the client side. The callback
     * server would accept the connection, then connect back to this client. But
     * since we are doing this in the here and now... ie not on 2 physically
     * different machines, the server socket must open a socket, check who
     * connected, then that side knows to listen.
     * <p>
     * So one socket is opened, and the port bound to that socket ends up
     * getting reused, and listened on.
     * <p>
     * Why is this useful? Consider the fact there is a firwall before a server
     * the client wants to talk to. Lots of network operations (like sending
     * commands) can be restricted to the client opening one dynamic port,
     * talking to the server using that port, then the server using the same
     * port, talking back on that same port.
     * 
     * 
     * @param addr
     *            the address to connect to, it has incoming connections opened
     *            to it
     * @param port
     *            the port to connect to
     * @param maxWait
     *            the time out waiting for the server socket to setup to
     *            receive, and try to connect from the server (back to us, with
     *            our shared port)
     * @return a connected socket
     * @throws IOException
     *             from anything that went wrong.
     */
    public static Socket connect(InetAddress addr, int port, int maxWait) throws IOException {

        ///////////////
        // blocks until connection is made to the callback server (port
        // defined by the socket - I didn't bind the port so I don't know it
        // yet).
        // The port it connects from is unimportant.
        // The port it connects to is the very important part - it
        // represents the port the callback server listens on.
        // I am the client here, the other server is the callback server.
        // SO_REUSEADDR lets the listener below bind this socket's port while it is in TIME_WAIT.
        Socket s = new Socket();
        s.setReuseAddress(true);
        s.connect(new InetSocketAddress(addr, port));

        //////////
        // we get the port this socket is bound to, and close the socket
        // NOTE: the port is used with the callback server - it will attempt
        // a connection to me, and I need to listen for it on this port. Note
        // that closing the socket here doesn't matter, since the endpoint of
        // disconnection is from "port + another port I don't know" to "my port
        // (the port the callback server targets when it calls back)"
        //
        int localPort = s.getLocalPort();
        // Must close before binding the ServerSocket below to the same local port.
        s.close();

        ///////////
        // listen for a connection back
        // block until the server (the callback server) connects.
        ServerSocket ss = new ServerSocket(localPort, 5);
        try {
            // If the server does not call back within maxWait ms, accept throws
            // SocketTimeoutException. A value of 0 waits forever.
            ss.setSoTimeout(maxWait);

            s = ss.accept();
        } finally {
            // The listener is closed either way; the accepted socket stays open and is returned.
            ss.close();
        }

        return s;
    }

}
