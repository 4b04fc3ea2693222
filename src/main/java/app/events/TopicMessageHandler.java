/*
 * Delivers a topic message packet to the client's connection listener. It passes the sender's
 * userId from the nested message object, or an empty string when absent, together with the whole
 * packet JSON.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;
import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        MilatroConnectionListener connectionListener = client.getConnectionListener();
        if (connectionListener != null) {
            JSONObject object = packet.json;
            try {
                // A missing message object throws JSONException, and then the listener is not
                // called.
                connectionListener.onTopicMessage(object.getJSONObject("message").optString("userId", ""), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
