package ca.syberia.util;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Network look-ups about this machine.
 */
public final class NetworkHelper
{
    private NetworkHelper()
    {
    }

    /**
     * @return the address of this machine's own host name
     * @throws IOException when the host name does not resolve
     */
    public static InetAddress getDefaultInterfaceAddress() throws IOException
    {
        // This can give a loopback address, depending on how the host name resolves.
        return InetAddress.getLocalHost();
    }
}
