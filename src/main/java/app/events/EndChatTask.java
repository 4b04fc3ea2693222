/*
 * Handles the server's reply to an end-chat request on a conversation. The waiting StatusListener is
 * found by requestId in SdkState.statusListeners. On result code 0 that listener gets onSuccess
 * first. Then the stored conversation gets setEnded(true), is saved back, and is announced as an UPDATE.
 * A nonzero code becomes a MilatroError, with message defaulting to the empty string, passed to
 * onError. A JSONException from a missing required field stops the run.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.core.SdkState;
import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONException;

public class EndChatTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public EndChatTask(Packet packet, MilatroClient milatroClient) {
        this.packet = packet;
        this.client = milatroClient;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    // Success is reported before the local update, so the listener fires even when
                    // the conversation isn't stored locally.
                    statusListener.onSuccess();
                }
                String conversationId = packet.json != null ? packet.json.getString("convId") : null;
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                Conversation conv = db.getConversation(conversationId, client.getUserId());
                // A conversation missing from the local database is skipped with no event.
                if (conv != null) {
                    conv.setEnded(true);
                    // The change is saved before listeners hear of it, so a listener that reloads
                    // from the database sees the flagged conversation.
                    db.updateConversation(conv);
                    ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                    }
                }
            } else {
                if (statusListener != null) {
                    String message = packet.json != null ? packet.json.optString("message", "") : null;
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
