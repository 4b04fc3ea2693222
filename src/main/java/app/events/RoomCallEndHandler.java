/*
 * Passes the packet and client to a new RoomCallEndTask and runs it through execute() on the object
 * from getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class RoomCallEndHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new RoomCallEndTask(packet, milatroClient));
    }
}
