package ca.syberia.net.tcp;

/**
 * A threaded connection handler used by <code>MultiServer</code>.
 */
public interface ConnectionHandler
{
    /**
     * Start the handler.
     */
    public void start();

    /**
     * Stop the handler.
     */
    public void stop();

    /**
     * Check on the alive status.
     * 
     * @return <code>true</code> if the handler is alive.
     */
    public boolean isAlive();

    /**
     * Return a description of the remote connection.
     * 
     * @return a description of the remote connection.
     */
    public String connectionName();
}
