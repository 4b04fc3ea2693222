/*
 * Hands each packet to a CallCommandTask through execute on the client's getExecutor(); the task takes only
 * the packet.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallCommandHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new CallCommandTask(packet));
    }

}
