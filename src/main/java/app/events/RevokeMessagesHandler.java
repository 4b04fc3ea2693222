/*
 * Handles a reply to a message-revoke request directly on the calling thread, unlike the handlers
 * that queue packets on the executor. The requestId picks the CallbackListener from the client's
 * callbacks. When r is 0, the listed message ids are deleted locally for this user and
 * conversation. Otherwise the listener gets a MilatroError with the server's message.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import app.chat.db.ChatDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import socket.packet.Packet;

public class RevokeMessagesHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            CallbackListener listener = client.getCallbacks().get(requestId);
            if (r == 0) {
                String convId = packet.json != null ? packet.json.getString("convId") : null;
                JSONArray msgIds = (JSONArray) packet.get("msgIds");
                // An absent or empty msgIds skips the database but still reports success.
                if (msgIds != null && msgIds.length() > 0) {
                    String[] ids = new String[msgIds.length()];
                    for (int i = 0; i < msgIds.length(); i++) {
                        ids[i] = msgIds.getString(i);
                    }
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    db.deleteMessages(convId, client.getUserId(), ids);
                }
                if (listener != null) {
                    // The listener receives the JSONArray as read from the packet, which may be
                    // null or empty.
                    listener.onSuccess(msgIds);
                }
            } else {
                if (listener != null) {
                    String message = packet.json != null ? packet.json.getString("message") : null;
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
