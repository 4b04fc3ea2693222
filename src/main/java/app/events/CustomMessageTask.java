/*
 * Delivers a user-defined message from the server to the client's connection listener, running on
 * the executor thread. The sender id and the message JSON are passed through as read, and nothing
 * is stored locally.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;
import socket.packet.Packet;

public class CustomMessageTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;
    
    public CustomMessageTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            // getString throws JSONException when fromUser is absent. The catch below then
            // swallows it, so no callback fires for that packet.
            String from = packet.json != null ? packet.json.getString("fromUser") : null;
            JSONObject message = (JSONObject) packet.get("message");
            MilatroConnectionListener listener = client.getConnectionListener();
            if (listener != null) {
                listener.onCustomMessage(from, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
