/*
 * Delivers the unread-conversation total from a reply to the CallbackListener stored under its
 * requestId, or a MilatroError carrying r when r is not 0. It parses and calls back on the thread
 * that invoked handle, without using the client executor.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

import socket.packet.Packet;

public class UnreadConversationCountHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet data) {
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            CallbackListener listener = client.getCallbacks().get(requestId);
            if (r == 0) {
                // count is read only on success; if it is missing, getInt throws and no callback
                // runs.
                int count = data.getInt("count");
                if (listener != null) {
                    listener.onSuccess(count);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to get total number of unread conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
