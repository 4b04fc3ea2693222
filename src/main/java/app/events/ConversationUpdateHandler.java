/*
 * Handles the server reply to a conversation update request, directly in handle. The reply's
 * requestId selects a StatusListener from SdkState. When r is 0, that listener succeeds and the
 * conversation named by convId is fetched. ConversationFetchCallback then announces it as an
 * UPDATE change.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import socket.packet.Packet;
import app.core.SdkState;

import org.json.JSONException;

public class ConversationUpdateHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();

        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String conversationId = null;
                if (packet.json != null) {
                    conversationId = packet.json.getString("convId");
                }
                client.getConversation(conversationId, new ConversationFetchCallback(client));
            } else {
                if (statusListener != null) {
                    // The error carries the server's r value and message. The message defaults to
                    // "Error" when absent.
                    statusListener.onError(new MilatroError(r, packet.json != null ? packet.json.optString("message", "Error") : null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
