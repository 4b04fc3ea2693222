/*
 * Completes a delete-conversation request and removes the conversation locally on success. The
 * status listener stored under the requestId in SdkState.statusListeners is told the result. On
 * success, the stored conversation for this user is loaded, deleted and reported to the change
 * listener as a DELETE event; on failure only the listener is told.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

import app.core.SdkState;
import app.chat.db.ChatDatabase;
import socket.packet.Packet;

public class DeleteConversationTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;


    public DeleteConversationTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The listener may be null, in which case the result is not reported but local
            // deletion still happens on success.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                // The listener is told of success before the local row is removed.
                if (listener != null) {
                    listener.onSuccess();
                }
                String convId = packet.json != null ? packet.json.getString("convId") : null;
                ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                // The conversation is read before deletion so the DELETE event can carry the
                // removed object.
                Conversation conversation = chatDb.getConversation(convId, client.getUserId());
                // If no local row exists for this conversation and user, nothing is deleted and no
                // event is sent.
                if (conversation != null) {
                    chatDb.deleteConversation(convId, client.getUserId());
                    // The conversation's messages for this user and all its participants go too.
                    chatDb.writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                    chatDb.writableDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                    ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                    }
                }
            } else {
                if (listener != null) {
                    // The server message is used when present, and Error otherwise.
                    String message = packet.json != null ? packet.json.optString("message", "Error") : null;
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
