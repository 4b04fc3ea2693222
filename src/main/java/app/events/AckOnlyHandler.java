/*
 * Calls parseData on each incoming packet and does nothing else with it.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class AckOnlyHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
    }
}
