/*
 * Replies to any packet routed here by creating a new PING packet and passing it to enqueue on getSignaling(),
 * skipping this when getSignaling() returns null.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

public class PingHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        Packet pingPacket = new Packet(ChatRequestType.PING);
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().enqueue(pingPacket);
        }
    }
}
