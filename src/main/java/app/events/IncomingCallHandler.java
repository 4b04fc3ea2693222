/*
 * Hands each packet to an IncomingCallTask through execute on the client's executor, so parsing
 * happens when that task runs.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class IncomingCallHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new IncomingCallTask(packet, milatroClient));
    }
}
