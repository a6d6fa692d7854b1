package ca.syberia.net.tcp;

import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Supports managing a list of ConnectionHandler objects.
 * <p>This is a generic utility class that provides for management
 * of a dynamic list of ConnectionHandler objects. A connection
 * monitor instance for example is used by a MultiServer
 * to keep track of multiple connections to the server
 * conforming to some protocol/service defined by the
 * derived server class.
 */
public class ConnectionMonitor 
{

    /**
     * Every access goes through a method synchronized on this monitor; the list must not be handed
     * out.
     */
    private final List<ConnectionHandler> m_handlers;

    public ConnectionMonitor()
    {
        m_handlers = new LinkedList<ConnectionHandler>();
    }

    public synchronized void addThread(ConnectionHandler handler)
    {
        m_handlers.add(handler);
    }

    public synchronized int getThreadCount()
    {
        return m_handlers.size();
    }

    /**
     * Returns a new list, so callers may change it without touching the monitor.
     */
    public synchronized List<String> getCurrentConnectionNames()
    {
        List<String> names = new ArrayList<String>(m_handlers.size());
        for (ConnectionHandler handler : m_handlers)
        {
            names.add(handler.connectionName());
        }
        return names;
    }

    public synchronized void listAllThreads()
    {
        int ix = 0;
        Iterator<ConnectionHandler> iter = m_handlers.iterator();
        while (iter.hasNext())
        {
            ConnectionHandler handler = iter.next();
            Log.report(this, 0, Log.INFO, "Thread " + ++ix + ": " + handler);
        }
    }

    /**
     * MultiServer calls this before each limit check, so finished handlers free their slots.
     */
    public synchronized void removeDeadThreads()
    {
        Iterator<ConnectionHandler> iter = m_handlers.iterator();
        while (iter.hasNext())
        {
            ConnectionHandler handler = iter.next();
            if (!handler.isAlive())
                iter.remove();
        }
    }

    /**
     * Each handler is stopped while the lock is held, then dropped; afterwards the count is 0.
     */
    public synchronized void removeAllThreads()
    {
        Iterator<ConnectionHandler> iter = m_handlers.iterator();
        while (iter.hasNext())
        {
            ConnectionHandler handler = iter.next();
            handler.stop();
            iter.remove();
        }
    }
}
