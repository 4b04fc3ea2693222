/*
 * Wraps an incoming SDP answer packet and its client in an SdpAnswerTask and passes it to execute
 * on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class SdpAnswerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new SdpAnswerTask(packet, client));
    }
}
