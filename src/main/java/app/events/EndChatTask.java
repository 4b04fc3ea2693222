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
    private final Packet p;
    private final MilatroClient c;

    public EndChatTask(Packet packet, MilatroClient milatroClient) {
        p = packet;
        c = milatroClient;
    }

    @Override
    public void run() {
        p.parseData();
        try {
            int r = p.getInt("r");
            int requestId = p.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    // Success is reported before the local update, so the listener fires even when
                    // the conversation isn't stored locally.
                    statusListener.onSuccess();
                }
                String conversationId = p.json != null ? p.json.getString("convId") : null;
                ChatDatabase db = ChatDatabase.getInstance(c.getContext());
                Conversation conv = db.getConversation(conversationId, c.getUserId());
                // A conversation missing from the local database is skipped with no event.
                if (conv != null) {
                    conv.setEnded(true);
                    // The change is saved before listeners hear of it, so a listener that reloads
                    // from the database sees the flagged conversation.
                    db.updateConversation(conv);
                    ChangeEventListenter changeEventListenter = c.getChangeEventListener();
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                    }
                }
            } else {
                if (statusListener != null) {
                    String message = p.json != null ? p.json.optString("message", "") : null;
                    MilatroError s = new MilatroError(r, message);
                    statusListener.onError(s);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
