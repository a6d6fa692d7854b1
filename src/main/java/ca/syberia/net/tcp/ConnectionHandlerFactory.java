package ca.syberia.net.tcp;

import java.net.Socket;

/**
 * Used by a MultiServer to dynamically create ConnectionHandlers.
 *
 */
public interface ConnectionHandlerFactory
{
    /**
     * If this returns null or throws, MultiServer closes the socket and keeps accepting.
     */
    public ConnectionHandler createHandler(Socket socket);
}
