/*
 * Wraps each incoming call-signal packet in a CallSignalTask and runs it on the client's executor
 * instead of inside handle.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class CallSignalHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallSignalTask(packet, client));
    }
}
