/*
 * Completes a conversation delete request. It reads the result code r and the requestId, then
 * finds the waiting StatusListener in SdkState.statusListeners. On code 0 it removes the
 * conversation, its messages and its participants from ChatDatabase, then calls onSuccess. Any
 * other code goes to onError carrying that code.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.chat.db.ChatDatabase;
import app.core.SdkState;
import socket.packet.Packet;

import org.json.JSONException;

public class ConversationDeleteTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public ConversationDeleteTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            int code = packet.getInt("r");
            int requestId = packet.getInt("requestId");

            // A missing listener is not an error: the local delete still happens on code 0, and
            // only the callback is skipped.
            StatusListener l = SdkState.statusListeners.get(requestId);

            if (code == 0) {
                String convId = packet.json != null ? packet.json.getString("convId") : null;

                ChatDatabase db = ChatDatabase.getInstance(client.m());
                db.deleteConversation(convId, client.getUserId());

                //delete msg & participants of this conv in local db
                db.database.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                // Unlike the messages delete above, which also filters on user_id, participants
                // are removed for the conversation alone.
                db.database.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});

                if (l != null)
                    l.onSuccess();
            } else if (l != null) {
                l.onError(new MilatroError(code, "Failed to delete the conversation"));
            }
        } catch (JSONException e) {
            // A JSON failure is only printed, and no listener callback follows it.
            e.printStackTrace();
        }
    }
}
