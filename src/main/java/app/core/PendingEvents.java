/*
 * A process-wide concurrent map from a string key to a queue of packets.
 */
package app.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import socket.packet.Packet;

public class PendingEvents {

    public static ConcurrentHashMap<String, Queue<Packet>> pendingEvents = new ConcurrentHashMap<>();
}
