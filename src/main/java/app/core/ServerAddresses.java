package app.core;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

public class ServerAddresses {

    /**
     * Shared, unsynchronized list of known servers.
     */
    public static ArrayList<SocketAddress> servers = new ArrayList<>();

    public static SocketAddress activeServer;

}
