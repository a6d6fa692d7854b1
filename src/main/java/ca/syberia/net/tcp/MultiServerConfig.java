/*
 * Holds the port, connection limit and callback flag that one MultiServer constructor reads.
 */
package ca.syberia.net.tcp;

public class MultiServerConfig {

    private final int m_port;
    private final int m_maxConn;
    /**
     * The constructor always overwrites this false initializer.
     */
    private boolean m_callback = false;

    public MultiServerConfig(int portNum, int maxConnect, boolean useCallback) {
        this.m_port = portNum;
        this.m_maxConn = maxConnect;
        this.m_callback = useCallback;
    }

    public int getPort() {
        return m_port;
    }

    public int getMaxConn() {
        return m_maxConn;
    }

    public boolean isCallback() {
        return m_callback;
    }

}
