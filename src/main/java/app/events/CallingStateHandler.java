/*
 * Wraps each calling-state packet in a CallingStateTask and runs it on the client's executor.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class CallingStateHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallingStateTask(packet, client));
    }
}
