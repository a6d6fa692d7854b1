package ca.syberia.net;

import ca.syberia.util.Log;
import ca.syberia.util.NetworkHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers for the nmxbus address test and for joining or leaving a multicast group on many
 * interfaces at once. No instances are made.
 */
public class NetUtils {

    /**
     * The prefix for a seismometer IP address. This /mask/ is used for
     * determining which IP addresses are on the nmxbus.
     * 
     * @see #isOnNmxBus
     */
    private static final String NMXBUS_IP_PREFIX = "1.";

    /**
     * Determines if the IP address is located on the nmxbus.
     * 
     * @param ipAddress
     *            the IP address to test.
     * @return <code>true</code> if the IP address is located on the nmxbus;
     *         <code>false</code> otherwise.
     */
    public static boolean isOnNmxBus(final String ipAddress) {
        return ipAddress.startsWith(NMXBUS_IP_PREFIX);
    }

    private NetUtils() {
        super();
    }

    /**
     * Join and leave share one interface so a single loop in joinOrLeaveMulticastGroup serves
     * both. The two-argument form works on the socket's default interface; the three-argument form
     * works on the given interface.
     */
    private static interface MulticastAction {

        String getLabel();

        void doAction(MulticastSocket multicastSocket, InetAddress multicastAddress)
                throws IOException;

        void doAction(MulticastSocket multicastSocket, SocketAddress groupSocketAddress,
                NetworkInterface networkInterface) throws IOException;
    }

    /**
     * Both actions hold no state, so one shared instance of each is enough.
     */
    private final static MulticastAction JOIN = new JoinMulticastAction();

    private final static MulticastAction LEAVE = new LeaveMulticastAction();

    private static final class JoinMulticastAction implements MulticastAction {

        JoinMulticastAction() {
            super();
        }

        @Override
        public String getLabel() {
            return "join";
        }

        @Override
        public void doAction(MulticastSocket multicastSocket, InetAddress multicastAddress)
                throws IOException {
            multicastSocket.joinGroup(multicastAddress);
        }

        @Override
        public void doAction(MulticastSocket multicastSocket, SocketAddress groupSocketAddress,
                NetworkInterface networkInterface) throws IOException {
            multicastSocket.joinGroup(groupSocketAddress, networkInterface);
            if (Log.isVerbose()) {
                Log.verbose(this, 1,
                        "Joined " + networkInterface.getName() + " (" + networkInterface
                                .getDisplayName() + ") listening on " + groupSocketAddress);
            }

        }

    }

    private static final class LeaveMulticastAction implements MulticastAction {

        LeaveMulticastAction() {
            super();
        }

        @Override
        public String getLabel() {
            return "leave";
        }

        @Override
        public void doAction(MulticastSocket multicastSocket, InetAddress multicastAddress)
                throws IOException {
            multicastSocket.leaveGroup(multicastAddress);

        }

        @Override
        public void doAction(MulticastSocket multicastSocket, SocketAddress groupSocketAddress,
                NetworkInterface networkInterface) throws IOException {
            multicastSocket.leaveGroup(groupSocketAddress, networkInterface);
        }
    }

    /**
     * The action runs once per compatible address, not once per interface, so an interface with
     * two IPv4 addresses gets it twice. A failure is logged and skipped for that address and never
     * thrown. An empty interface list does nothing.
     */
    private static void joinOrLeaveMulticastGroup(InetAddress multicastAddress,
            int multicastPort,
            MulticastSocket multicastSocket,
            List<NetworkInterface> networkInterfaces,
            MulticastAction action) {
        InetSocketAddress groupSocketAddress = new InetSocketAddress(multicastAddress,
                multicastPort);
        final boolean isMulticastInet4 = multicastAddress instanceof Inet4Address;

        for (NetworkInterface netInterface: networkInterfaces) {
            Enumeration<InetAddress> en = netInterface.getInetAddresses();
            while (en.hasMoreElements()) {
                InetAddress address = en.nextElement();
                if (isMulticastCompatible(address, isMulticastInet4)) {
                    try {
                        NetworkInterface networkInterface;
                        // A wildcard address has no interface of its own, so the socket's default
                        // interface is used instead.
                        if (address.isAnyLocalAddress()) {
                            action.doAction(multicastSocket, multicastAddress);
                        } else if ((networkInterface = NetworkInterface.getByInetAddress(address))
                                != null) {
                            // If no interface owns the address, getByInetAddress gives null and
                            // this address is skipped without a log entry.
                            action.doAction(multicastSocket,
                                    groupSocketAddress,
                                    networkInterface);
                        }
                    } catch (IOException e) {
                        Log.warning(NetUtils.class,
                                5,
                                "Could not " + action.getLabel() + " this group " + groupSocketAddress
                                        .toString() + " on the interface with address " + address
                                                .getHostAddress() + " and name " + address
                                                        .getHostName(),
                                e);
                    }
                }
            }
        }
    }

    /**
     * Address families must match. An IPv4 group is used only on IPv4 addresses, and any other
     * group only on non-IPv4 addresses.
     */
    private static boolean isMulticastCompatible(InetAddress address, boolean isMulticastInet4) {
        if (isMulticastInet4) {
            if (address instanceof Inet4Address == false) {
                if (Log.isDebug()) {
                    Log.debug(NetUtils.class,
                            4,
                            "IPv6 address " + address.getHostName() + '[' + address.getHostAddress()
                                    + "] not compatible because multicast address is IPv4");
                }
                return false;
            }
            return true;
        }
        if (address instanceof Inet4Address) {
            if (Log.isDebug()) {
                Log.debug(NetUtils.class,
                        3,
                        "IPv4 " + address.getHostName() + '[' + address.getHostAddress()
                                + "] not compatible because multicast address is IPv6");
            }
            return false;
        }
        return true;
    }

    /**
     * Joins the multicast group on the specified interfaces.
     * 
     * @param multicastAddress
     *            the group's multicast address.
     * @param multicastPort
     *            the group's multicast port.
     * @param multicastSocket
     *            the socket to use to listen on the multicast group.
     * @param networkInterfaces
     *            the network interfaces to join the group upon.
     */
    public static void joinMulticastGroup(InetAddress multicastAddress,
            int multicastPort,
            MulticastSocket multicastSocket,
            List<NetworkInterface> networkInterfaces) {
        joinOrLeaveMulticastGroup(multicastAddress,
                multicastPort,
                multicastSocket,
                networkInterfaces,
                JOIN);
    }

    /**
     * Joins the multicast group on all network interfaces.
     * 
     * @param multicastAddress
     *            the group's multicast address.
     * @param multicastPort
     *            the group's multicast port.
     * @param multicastSocket
     *            the socket to use to listen on the multicast group.
     */
    public static void joinMulticastGroup(InetAddress multicastAddress,
            int multicastPort,
            MulticastSocket multicastSocket) {
        joinMulticastGroup(multicastAddress,
                multicastPort,
                multicastSocket,
                getAllInterfaces());
    }

    /**
     * Leaves the multicast group on the specified interfaces.
     * 
     * @param multicastAddress
     *            the group's multicast address.
     * @param multicastPort
     *            the group's multicast port.
     * @param multicastSocket
     *            the socket listening on the multicast group.
     * @param networkInterfaces
     *            the network interfaces to leave the group upon.
     */
    public static void leaveMulticastGroup(InetAddress multicastAddress,
            int multicastPort,
            MulticastSocket multicastSocket,
            List<NetworkInterface> networkInterfaces) {
        joinOrLeaveMulticastGroup(multicastAddress,
                multicastPort,
                multicastSocket,
                networkInterfaces,
                LEAVE);
    }

    /**
     * Leaves the multicast group on all interfaces.
     * 
     * @param multicastAddress
     *            the group's multicast address.
     * @param multicastPort
     *            the group's multicast port.
     * @param multicastSocket
     *            the socket listening on the multicast group.
     */
    public static void leaveMulticastGroup(InetAddress multicastAddress,
            int multicastPort,
            MulticastSocket multicastSocket) {
        leaveMulticastGroup(multicastAddress,
                multicastPort,
                multicastSocket,
                getAllInterfaces());
    }

    /**
     * Gets a list of all the local network interfaces.
     * 
     * @return all local network interfaces.
     */
    public static List<NetworkInterface> getAllInterfaces() {
        List<NetworkInterface> list = new ArrayList<NetworkInterface>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                list.add(en.nextElement());
            }
        } catch (SocketException e) {
            Log.error(NetUtils.class, 1, "Could not get network interfaces", e);
            // A partial list is dropped on failure, so the caller gets either the whole set or the
            // default-interface fallback below.
            list.clear();
        }
        // Reached on failure and also when the system reports no interfaces. At most one entry is
        // added, and if that also fails or no interface owns the address the list stays empty.
        if (list.isEmpty()) {
            try {
                NetworkInterface defaultInterface = NetworkInterface.getByInetAddress(
                        NetworkHelper.getDefaultInterfaceAddress());
                if (defaultInterface != null) {
                    list.add(defaultInterface);
                }
            } catch (IOException e) {
                Log.warning(NetUtils.class, 1, "Could not determine default interface", e);
            }
        }
        return list;

    }

}
