/*
 * Applies the server's acknowledgement of a sent message. On r 0 it reports success, stores the
 * sequence as the user's participant seqs for the conversation and rewrites the local message with
 * the server id, time, sequence and SENT state. It then emits an UPDATE change and fetches the
 * conversation from the server, whose result comes back as another UPDATE through
 * ConversationFetchCallback. Any other code reports an error.
 */
package app.events;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

import app.chat.db.ChatDatabase;
import app.core.SdkState;
import socket.packet.Packet;

public class SendMessageTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public SendMessageTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                Context context = client.getContext();
                ChatDatabase db = ChatDatabase.getInstance(context);
                // Success is reported before any database work, so a later JSONException or a
                // missing message does not change what the caller was told.
                if (statusListener != null)
                    statusListener.onSuccess();

                String convId = packet.json != null ? packet.json.getString("convId") : null;
                String localMsgId = packet.json != null ? packet.json.getString("localDbId") : null;
                String dbId = packet.json != null ? packet.json.getString("msgId") : null;
                long sequence = packet.getInt("seq");

                // The server's created time is used as both the created and updated time; it is 0
                // when the packet has no JSON.
                long modifiedAt = (packet.json != null ? packet.json.getLong("created") : 0);
                // The same sequence value is passed for both seq arguments; when the user has no
                // participant row, one is inserted with role member.
                if (db.isParticipant(convId, client.getUserId()))
                    db.updateParticipantSeqs(convId, client.getUserId(), sequence, sequence);
                else
                    db.insertParticipant(convId, client.getUserId(), sequence, sequence, "member");
                Message message = db.getMessageByIds(convId, localMsgId, client.getUserId(), true);
                // If no local message matches, the task stops here: no change event is sent and no
                // conversation is fetched.
                if (message == null) return;

                message.setConversationId(convId);
                message.setLocalId(localMsgId);
                message.setId(dbId);
                message.setCreatedAt(modifiedAt);
                message.setUpdateAt(modifiedAt);
                message.setSequence(sequence);
                message.setState(Message.State.SENT);
                db.updateMessage(message);

                ChangeEventListenter listener = client.getChangeEventListener();
                if (listener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                    listener.onChangeEvent(change);
                }

                // The callback gets the listener captured above, not the client, so a listener set
                // later is not used; if it is null, the callback does nothing.
                client.getConversationFromServer(convId, new ConversationFetchCallback(listener));
            } else {
                if (statusListener != null)
                    statusListener.onError(new MilatroError(r, "Failed to send a message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
