/*
 * Wraps each message-report reply in a MessageReportTask and runs it on the client's executor.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class MessageReportHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new MessageReportTask(packet, client));
    }

}
