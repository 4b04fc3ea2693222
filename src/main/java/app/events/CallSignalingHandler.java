package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class CallSignalingHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new CallSignalingTask(packet, client));
    }
}
