/*
 * Splits received bytes into frames and routes each frame to the CommandHandler registered for its
 * service id. Each frame is an 8-byte header followed by its payload. An incomplete frame is left
 * unread in the buffer.
 */
package socket;

import app.core.SdkState;
import app.events.CommandHandler;
import socket.packet.Packet;
import com.milatro.MilatroClient;
import java.nio.ByteBuffer;

public class ConnectionManager {

    public boolean active = true;
    public int timeout = 500;

    public MilatroClient client;

    public ConnectionManager(MilatroClient client) {
        this.client = client;
    }

    public void parse(ConnectionThread connection, ByteBuffer byteBuffer) {
        while (byteBuffer.remaining() > 0) {
            // Fewer than 8 bytes cannot hold a header, so they stay in the buffer until more data
            // arrives.
            if (byteBuffer.remaining() < 8) {
                return;
            }
            byteBuffer.mark();
            // frame header: 2 leading bytes, int payload length, short service id
            byte[] head = new byte[2];
            byteBuffer.get(head, 0, 2);
            int length = byteBuffer.getInt();
            short service = byteBuffer.getShort();
            Packet packetBuffer = new Packet(service);
            // A length of zero or less yields a packet with no data, which is still dispatched.
            if (length > 0) {
                if (byteBuffer.remaining() < length) {
                    // Example: the header says length 20 but only 12 bytes follow; reset rewinds
                    // to the mark so all 8 header bytes are read again later.
                    byteBuffer.reset();
                    return;
                }
                byte[] data = new byte[length];
                if (length > 0) {
                    byteBuffer.get(data, 0, length);
                }
                packetBuffer.data = data;
                packetBuffer.length = length;
            }
            dispatch(packetBuffer, connection);
        }
    }

    public void dispatch(Packet packetBuffer, ConnectionThread connection) {
        synchronized (SdkState.messageLock) {
            if (connection == null) {
                return;
            }
        }
        // Any received frame counts as activity for ConnectionRef's idle check.
        connection.lastActivityTime = System.currentTimeMillis();
        String tag = "Milatro " + packetBuffer;

        CommandHandler handler = CommandHandler.handlers.get(packetBuffer.service);
        if (handler != null) {
            try {
                // A handler's exception is caught here, so one bad packet does not stop the parse
                // loop.
                handler.handle(client, packetBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                tag = "Error in processor: " + handler;
            }
        } else {
            tag = "Could not found processor for: " + packetBuffer;
        }
    }
}
