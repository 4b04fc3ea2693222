/*
 * Completes a pending conversation-update request when the server answers it, running on the
 * executor thread. The packet's requestId keys both a StatusListener and the Conversation stored
 * in SdkState, so both must be registered under that id before the reply arrives. When r is 0, it
 * notifies the listener, writes the conversation to the local database, then emits an UPDATE
 * change. Any other r reaches only the listener, as a MilatroError carrying that code.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import app.core.SdkState;
import org.json.JSONException;
import socket.packet.Packet;

public class ConversationUpdatedTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;
    
    public ConversationUpdatedTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // A missing listener only means no one is told of the outcome. On success the database
            // write and change event still run.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                Conversation conversation = (Conversation) SdkState.milatroObjects.get(requestId);
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                db.updateConversation(conversation);
                ChangeEventListenter changeListener = client.getChangeEventListener();
                if (changeListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    changeListener.onChangeEvent(change);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to update the conversation."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
