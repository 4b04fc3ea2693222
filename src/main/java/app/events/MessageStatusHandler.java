/*
 * Hands each packet to a MessageStatusTask through execute on the client's getExecutor(), so parsing happens
 * when that task runs.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class MessageStatusHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new MessageStatusTask(packet, milatroClient));
    }
}
