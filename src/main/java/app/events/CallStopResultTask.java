/*
 * Reads the reply to a call stop request; no listener waits for it.
 */
package app.events;

import org.json.JSONException;
import socket.packet.Packet;

public class CallStopResultTask implements Runnable {
    public final Packet packet;
    
    public CallStopResultTask(Packet packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        // Reads the result code and call id but acts on neither; a missing field only logs the
        // exception.
        packet.parseData();
        try {
            int r = packet.getInt("r");
            String callId = packet.json != null ? packet.json.getString("callId") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
