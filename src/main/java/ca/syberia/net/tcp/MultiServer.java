package ca.syberia.net.tcp;

import ca.syberia.util.Log;
import ca.syberia.util.NmxDateFormat;
import ca.syberia.util.Runner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

/**
 * <p>Implements a server socket with multiple connections.
 * 
 */
public class MultiServer extends Runner
{
    /**
     * Re-armed on every loop pass. The accept timeout or the 1000 ms sleep in one pass must fit
     * inside it.
     */
    private static final int WDG_LOOP_TIMEOUT = 60;

    private final ConnectionHandlerFactory m_factory;
    private final ServerSocketFactory m_serverFactory;

    private final int m_port;
    private final int m_maxConnections;

    private ServerSocket m_server;

    private final ConnectionMonitor m_monitor = new ConnectionMonitor();

    // variables used for generating reports
    private String m_lastReport;
    private int m_connectionCount;
    private final NmxDateFormat m_dateFormat = new NmxDateFormat("yyyy/MM/dd_HH:mm:ss");
    
    private String m_failureMessage;

    /**
     * Construct a MultiServer from a configuration giving the port to listen
     * on, the maximum number of connections to allow and whether callback
     * connections are used.
     * 
     * @param config
     *            the server configuration
     * @param handlerFactory
     *            the factory used to create a threaded connection handler for
     *            each connection
     */
    public MultiServer(
        MultiServerConfig config,
        ConnectionHandlerFactory handlerFactory)
    {
        this(config.getPort(), config.getMaxConn(), config.isCallback(), handlerFactory);
    }

    /**
     * Construct a MultiServer given a port to listen on and the maximum number
     * of connections to allow.
     * 
     * @param portNum
     *            the port to listen on for this server
     * @param connLimit
     *            the maximum number of connections to allow
     * @param useCallback
     *            if true, then a CallbackServerFactory (server socket) is used, 
     *            otherwise a regular ServerSocketFactoryImpl is used for new connections
     * @param handlerFactory
     *            the factory used to create a threaded connection handler for
     *            each connection
     */
    public MultiServer(
        int portNum, 
        int connLimit,
        boolean useCallback,
        ConnectionHandlerFactory handlerFactory)
    {
        // Both default factories use a 3000 ms accept timeout and a backlog of 5.
        this( 
             portNum, 
             connLimit, 
             useCallback ? new CallbackServerFactory() : new ServerSocketFactoryImpl(),
             handlerFactory );
    }
    
    /**
     * Construct a MultiServer given a port to listen on and the maximum number
     * of connections to allow.
     * 
     * @param portNum
     *            the port to listen on for this server
     * @param connLimit
     *            the maximum number of connections to allow
     * @param serverFactory
     *            the ServerSocketFactory is used to create listening sockets, useful for 
     *            special sockets like the CallbackServerFactory, (otherwise use useCallback)
     * @param handlerFactory
     *            the factory used to create a threaded connection handler for
     *            each connection
     */
    public MultiServer(
        int portNum,
        int connLimit, 
        ServerSocketFactory serverFactory,
        ConnectionHandlerFactory handlerFactory)
    {
        this( null, portNum, connLimit, serverFactory, handlerFactory );
    }

    /**
     * Construct a MultiServer given a port to listen on and the maximum number
     * of connections to allow.
     * <p>
     * Note that the useCallBack is required for using things like firewalls
     * that only allow connections in one direction. The allows the multiserver
     * to do a call back.
     * 
     * @param threadName
     *            thread name for the new server
     * @param portNum
     *            the port to listen on for this server
     * @param connLimit
     *            the maximum number of connections to allow
     * @param useCallback
     *            if true, then a CallbackServerFactory (server socket) is used, 
     *            otherwise a regular ServerSocketFactoryImpl is used for new connections
     * @param handlerFactory
     *            the factory used to create a threaded connection handler for
     *            each connection
     */
    public MultiServer( 
        String threadName,
        int portNum,
        int connLimit,
        boolean useCallback,
        ConnectionHandlerFactory handlerFactory )
    {
        this(
            threadName,
            portNum,
            connLimit,
            useCallback ? new CallbackServerFactory() : new ServerSocketFactoryImpl(),
            handlerFactory );
    }    
    
    /**
     * Construct a MultiServer given a port to listen on and the maximum number
     * of connections to allow.
     * 
     * @param threadName
     *            thread name for the new server
     * @param portNum
     *            the port to listen on for this server
     * @param connLimit
     *            the maximum number of connections to allow
     * @param serverFactory
     *            the ServerSocketFactory is used to create listening sockets, useful for 
     *            special sockets like the CallbackServerFactory, (otherwise use useCallback)
     * @param handlerFactory
     *            the factory used to create a threaded connection handler for
     *            each connection
     */
    public MultiServer(
        String threadName, 
        int portNum, 
        int connLimit, 
        ServerSocketFactory serverFactory,
        ConnectionHandlerFactory handlerFactory)
    {
        super(threadName);
        m_port = portNum;
        m_maxConnections = connLimit;
        m_serverFactory = serverFactory; 
        m_factory = handlerFactory;
        setWdgTimeout(WDG_LOOP_TIMEOUT);
        resetStatus();
    }

    protected void open()
    {
        // Raised above normal so the accept loop keeps up with incoming clients.
        setPriority(Thread.NORM_PRIORITY + 3);
        try
        {
            m_server = m_serverFactory.createServerSocket(m_port);
            // Cleared on success, so getFailureMessage is null while listening.
            m_failureMessage = null;
            Log.info(this, 4, "Listening on port " + m_server.getLocalPort() + " with priority "
                + getPriority());
        }
        catch (BindException e)
        {
            handleBindError(e);
        }
        catch (SocketException e)
        {
            // Some platforms report a port in use as a plain SocketException whose message
            // contains "JVM_Bind" rather than as a BindException.
            if (e.getMessage().contains("JVM_Bind"))
            {
                handleBindError(e);
            }
            else
            {
                handleGenericIoError(e);
            }
        }
        catch (IOException e)
        {
            handleGenericIoError(e);
        }
    }
    
    private void handleGenericIoError(IOException e)
    {
        m_failureMessage = e.getMessage();
        setNotAlive();
        Log.report(this, 11, Log.FATAL, "Cannot start service: " + e.getMessage());
    }

    private void handleBindError(IOException e)
    {
        // The port, not the exception text, goes into the message that getFailureMessage returns.
        m_failureMessage = "Assigned port (" + m_port + ") is already in use";
        setNotAlive();
        Log.warning(this, 12, m_failureMessage, e);
    }
    
    public String getFailureMessage()
    {
        return m_failureMessage;
    }

    /**
     * Any factory exception becomes null, so one bad connection cannot end the accept loop.
     */
    protected ConnectionHandler createHandler(Socket socket)
    {
        try
        {
            return m_factory.createHandler(socket);
        }
        catch (Exception any)
        {
            return null;
        }
    }

    protected void handleConnection(Socket socket)
    {
        ConnectionHandler handler = createHandler(socket);
        if (handler != null)
        {
            // The handler is started before it is counted, so the logged count includes this
            // connection.
            handler.start();
            m_monitor.addThread(handler);
            synchronized (this)
            {
                m_connectionCount++;
            }
            Log.report(this,
                       0,
                       Log.INFO,
                       "Got connection (" + m_monitor.getThreadCount() + ") from "
                               + handler.connectionName());
        }
        // we couldn't handle this connection, close it
        else
        {
            try
            {
                // No handler owns the socket, so it is closed here; a close failure is ignored.
                socket.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    protected void acceptConnection()
    {
        try
        {
            Socket socket = m_server.accept();
            handleConnection(socket);
        }
        catch (InterruptedIOException iioe)
        {
            // InterruptedIOException covers SocketTimeoutException, which the accept timeout
            // raises. That is the normal idle path: pause, then recheck the alive flag and the
            // limit.
            sleep(1000);
        }
        catch (java.io.IOException ioe)
        {
            Log.report(this, 26, Log.ERROR, "Server error: " + ioe.getMessage());
        }
    }

    /**
     * Stops listening first, then stops every handler and empties the monitor.
     */
    protected void close()
    {
        try
        {
            if (m_server != null)
                m_server.close();
        }
        catch (IOException ioe)
        {
            Log.report(this, 20, Log.ERROR, "Unable to close server socket.");
        }
        m_monitor.removeAllThreads();
    }

    public void run()
    {
        setWdgTimeout(WDG_LOOP_TIMEOUT);
        open();

        while (isStayAlive())
        {
            setWdgTimeout(WDG_LOOP_TIMEOUT);
            // Pruning first lets finished handlers free slots before the limit check.
            m_monitor.removeDeadThreads();

            if (m_monitor.getThreadCount() < m_maxConnections)
            {
                acceptConnection();
            }
            else
            {
                // At the limit, accept is not called; new clients wait in the listen backlog.
                sleep(1000);
            }
        }
        close();
        Log.report(this, 18, Log.INFO, "Stopped.");
    }

    protected synchronized void reportStatus()
    {
        Log.report(this, 0, Log.INFO, "New connections since " + m_lastReport + ": " + m_connectionCount);
        Log.report(this, 0, Log.INFO, "Current number of connections: " + m_monitor.getThreadCount());
        m_monitor.listAllThreads();
    }

    protected void resetStatus()
    {
        // Passes whole seconds since the epoch, e.g. 1500000000123 ms becomes 1500000000.
        m_lastReport = m_dateFormat.format(System.currentTimeMillis() / 1000L);
        m_connectionCount = 0;
    }

    /**
     * Synchronized so no report can run between this report and the reset.
     */
    public synchronized void reportSummary()
    {
        reportStatus();
        resetStatus();
    }

    public void reportStatus(String hint)
    {
        // hint must not be null; values other than these three are ignored.
        if (hint.equals("ALL") || hint.equals("SUMMARY") || hint.equals("CONNECTIONS"))
        {
            reportStatus();
        }
    }

    /**
     * Returns the number of currently open connections.
     * 
     * @return the number of open connections.
     */
    public int getNumberOfConnections()
    {
        return m_monitor.getThreadCount();
    }

    /**
     * Returns the port on which the server is listening.
     * 
     * @return the server's port.
     */
    public int getListeningPort()
    {
        // Once open, this is the actually bound port, which differs from m_port when 0 is used to
        // pick a free port.
        if (m_server != null)
            return m_server.getLocalPort();
        return m_port;
    }

    /**
     * Returns a list of the names of the current connections.
     * 
     * @return a list of current connection names.
     */
    public List<String> getCurrentConnectionNames()
    {
        return m_monitor.getCurrentConnectionNames();
    }
}
