package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class IncomingCallHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new IncomingCall2Task(packet, client));
    }
}
