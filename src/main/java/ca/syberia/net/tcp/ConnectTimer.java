package ca.syberia.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A class to wrap the connection of a client socket with a timer to allow a
 * connection delay to timeout after a given interval. <pre>
 *
 * Use ConnectTimer instead of java.net.Socket class as follows:
 *
 *     try{
 *         socket = ConnectTimer.connect(host, port, timeOutMillis);
 *     }
 *     catch(IOException ioexc){
 *         // handle the failure to connect
 *     }
 *
 * If an IOException occurs while trying to establish a socket in the separate thread,
 * the parent thread rethrows it. Any other exception is wrapped in an IOException
 * carrying its description, and a connect that does not complete in time results
 * in an IOException "time out on connect". The exception is thrown in the parent
 * thread rather than the "open" thread.
 * 
 * </pre> 
 */
public class ConnectTimer implements Runnable
{

	private final InetAddress 	m_address;
	private final int	  	m_port;
	private final int	  	m_timeout;

	private Socket          m_socket      = null;
	private IOException     m_ioException = null;
	private Exception       m_exception   = null;
	private boolean         m_timedOut    = false;

	private ConnectTimer(InetAddress hostAddress, int hostPort, int timeoutMillis)
	{
		m_address = hostAddress;
		m_port    = hostPort;
		// Anything under 100 ms, including 0 or a negative value, becomes 100. This matters
		// because wait(0) would block until notified, with no timeout.
		m_timeout = Math.max(timeoutMillis, 100);
	}

	private synchronized Socket open() throws IOException
	{
		Thread t = new Thread(this);
		// Daemon, so a connect that never finishes does not keep the JVM running.
		t.setDaemon(true);
		t.start();

		// open holds the lock until wait releases it, so run's notifyAll cannot fire before this
		// wait starts and be lost.
		try{ wait(m_timeout); }
		catch(InterruptedException iexc){}

		t.interrupt();

		// A late success is checked first, so a socket made after the timeout but before this
		// check is still returned.
		if (m_socket != null)      return m_socket;
		if (m_ioException != null) throw m_ioException;
		if (m_exception != null)   throw new IOException(m_exception.toString());

		m_timedOut = true;
		throw new IOException("time out on connect");
	}

	@Override
	public void run()
	{
		try
		{
			m_socket = new Socket(m_address, m_port);
		}
		catch (IOException ioexc)
		{
			m_ioException = ioexc;
		}
		catch(Exception any)
		{
			m_exception = any;
		}

		synchronized(this)
		{
			// open has already thrown, so nobody else will close a socket made this late.
			if (m_timedOut && m_socket != null)
			{
				try{ m_socket.close(); }
				catch(IOException ioexc){}
			}
			notifyAll();
		}
	}

	public static Socket connect(InetAddress hostAddress, int hostPort, int timeoutMillis)
			throws IOException
	{
		ConnectTimer timer = new ConnectTimer(hostAddress, hostPort, timeoutMillis);
		return timer.open();
	}

	public static Socket connect(String hostName, int hostPort, int timeoutMillis)
			throws IOException
	{
		return connect(InetAddress.getByName(hostName), hostPort, timeoutMillis);
	}
}
