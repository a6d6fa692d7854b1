/*
 * Runs a UDP receive loop in which each body call makes one receive attempt on the socket held by
 * the SocketSource and passes the datagram's bytes, sender address and port to the subclass's
 * processData. setup gives the socket a finite SO_TIMEOUT so that a receive returns periodically
 * even when nothing arrives. Receive failures are sorted by exception type into silent, throttled
 * or one-time log messages. Any other IOException replaces the socket through the shared
 * SocketSource and then reapplies setup.
 */
package ca.syberia.net.udp;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;
import ca.syberia.util.Time;
import ca.syberia.util.WatchdogCheck;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractUdpByteReceiver extends LoopRunner {
	
	/**
	 * Receive timeout in milliseconds, applied only when the socket still has the infinite default
	 * of zero.
	 */
	private static final int DEFAULT_SO_TIMEOUT = 250;

	/**
	 * Compared to an IOException's message; a match is logged only at verbose level and does not
	 * reset the socket.
	 */
	private static final String LINUX_IO_PROBLEM = "Resource temporarily unavailable";

	private final SocketSource m_socketSource;
	/**
	 * One packet and buffer are reused for every receive; see getDatagramPacket.
	 */
	private DatagramPacket m_packet;
	private int m_datagramsReceived;
	/**
	 * Set after the first port-unreachable warning and never cleared, so that warning appears at
	 * most once per receiver.
	 */
	private boolean m_reportedPortUnreachable = false;

	private static final long RECEIVE_ERROR_LOG_TIME_MILLIS = Time.minutesToMillis(1);
	private final LogMessageThrottle m_logLinuxIoProblems = 
		new LogMessageThrottle(RECEIVE_ERROR_LOG_TIME_MILLIS);
	private final LogMessageThrottle m_logReceiveError =
		new LogMessageThrottle(RECEIVE_ERROR_LOG_TIME_MILLIS);
	private final LogMessageThrottle m_noSocketLogger = 
		new LogMessageThrottle(Time.minutesToMillis(5));

	
	public AbstractUdpByteReceiver(String name, SocketSource socket) {
		super(name);
		m_socketSource = socket;
		setup();
	}
	
	public AbstractUdpByteReceiver(String name, SocketSource socket, WatchdogCheck watchdogCheck) {
		super(name, watchdogCheck);
		m_socketSource = socket;
		setup();
	}

	/**
	 * Called from both constructors and after every socket reset. A non-zero timeout already on
	 * the socket is kept, and only zero is replaced by 250 ms. A failure to set it is only logged,
	 * and the counters are reset either way.
	 */
	protected final void setup() {
		DatagramSocket socket = getSocket();
		try{
			if (socket != null && socket.getSoTimeout() == 0){
				socket.setSoTimeout(DEFAULT_SO_TIMEOUT);
			}
		}
		catch (SocketException e){
			Log.warning(this, 55, "Could not set SO_TIMEOUT on socket", e);
		}
				
		resetCounters();
	}

	/**
	 * Receives a view bounded by the packet's offset and length rather than the whole buffer; an
	 * exception thrown here is logged and the next datagram is still read.
	 */
	public abstract void processData(ByteArray data, InetAddress address, int port) throws Exception;
	public abstract int getUdpBufferSize();
	
	public void resetCounters(){
		m_datagramsReceived = 0;
	}
	
	public void open(){
		Log.info(this, 1, "Starting ...");
	}
	
	
	protected void close(){
		Log.info(this, 2, "Closing thread.");
	}
	
	protected void body(){
		try{
			if (isStayAlive()){
				// SocketTimeoutException must be caught before its superclass
				// InterruptedIOException, and PortUnreachableException before IOException, or the
				// narrower handlers would never run.
				try {

					DatagramSocket socket = getSocket();
					
					if (socket == null){
						m_noSocketLogger.report(this, 1, Log.WARNING, "No socket");
					}
					else {
						DatagramPacket datagram = tryReceive(socket);
						if (datagram != null)  {
							// Counts every received datagram, including ones whose processing then
							// fails.
							incrementDatagramsReceived();
							
							byte[] rawData = datagram.getData();
							if (rawData != null && rawData.length > 0) {
								try {
									ByteArray data = new ByteArray(rawData, datagram.getOffset(), datagram.getLength());
									processData(data, datagram.getAddress(), datagram.getPort());
								}
								catch(Exception e) {
									Log.error(this, 5, 
										"Error processing datagram from " + datagram.getAddress().getHostAddress()
										+ ':' + datagram.getPort(), e);
								}
							}
						}
					}
					
					// Reached only when nothing was thrown, so the receive-error throttle starts
					// over after a clean pass; a timeout skips this line.
					m_logReceiveError.reset();
				}
				catch (SocketTimeoutException e){
					// Socket time-out - this is fine.  Just try again
				}
				catch (InterruptedIOException e){
					if (Log.isVerbose()){
						Log.verbose(this, 8, "Udp Receiver was interrupted");
					}
				}
				catch (PortUnreachableException e){
					if (Log.isWarning() && ! m_reportedPortUnreachable){
						Log.warning(this, 7, "Could not receive from " + 
							getHostAddress() + ':' + getPortString() + " (will not report this warning again)", e);
						m_reportedPortUnreachable = true;
					}
				}
				catch (IOException e){
					if (LINUX_IO_PROBLEM.equals(e.getMessage())){
						m_logLinuxIoProblems.report(this, 20, Log.VERBOSE, "Encountered Linux UDP receive problems", e);
					}
					else {
						m_logReceiveError.report(this, 6, Log.WARNING, "Error receiving UDP from " + 
							getHostAddress() + ':' + getPortString(), e);
						
						// A SocketException from here escapes this try and is logged by the outer
						// catch.
						resetSocket();
					}
				}
			}
			
		}
		catch (Exception any){
			Log.warning(this, 10, "", any);
		}
	}
	
	private String getPortString(){
		// DatagramSocket.getPort gives the connected remote port, so an unconnected socket shows
		// -1 here.
		return (getSocket() == null) ? "Unknown Port" : Integer.toString(getSocket().getPort());
	}
	
	private String getHostAddress(){
		if (getSocket() != null){
			InetAddress inetAddress = getSocket().getInetAddress();
			if (inetAddress != null){
				return inetAddress.getHostAddress();
			}
		}
		return "Unknown Host";
	}
	
	/**
	 * 	Resets the socket through the socket source and applies the socket setup
	 * 	to the new socket.
	 */
	protected synchronized void resetSocket() throws SocketException {
		m_socketSource.resetSocket();
		setup();
	}
	
	/**
	 * 	Attempts to receive a datagram from the socket.  The time-out is set 
	 * 	by the socket's time-out as set in the constructor of this class.
	 */
	private DatagramPacket tryReceive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = getDatagramPacket();
		socket.receive(packet);
		return packet;
	}
	
	private DatagramPacket getDatagramPacket(){
		// Rebuilds the packet when the subclass's buffer size differs from the current buffer. For
		// example, a change from 1500 to 9000 allocates a new 9000-byte buffer on the next
		// receive.
		if (m_packet == null || 
			(m_packet.getData() != null && getUdpBufferSize() != m_packet.getData().length)){
			
			byte[] buffer = new byte[getUdpBufferSize()];
			m_packet = new DatagramPacket(buffer, buffer.length);
		}
		return m_packet;
	}

	public DatagramSocket getSocket(){
		return m_socketSource.getSocket();
	}
	
	public int getDatagramsReceived(){
		return m_datagramsReceived;
	}
	
	private void incrementDatagramsReceived(){
		++m_datagramsReceived;
	}

	
	public void reportStatus(boolean reset){
		Log.info(this, 3, "Datagrams received: " + getDatagramsReceived());

		// The count is logged before the reset, so it covers the period since the previous reset.
		if (reset){
			resetCounters();
		}
	}
}
