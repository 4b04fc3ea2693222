/*
 * Deletes the messages listed in a successful reply from the local database and reports the
 * outcome to the request's `StatusListener`. When the deleted batch held the conversation's newest
 * message, the conversation's preview fields are reset from the latest remaining message and
 * saved. The client's change listener is then told about the update. A non-zero `r` skips all
 * local changes and passes the server's message to `onError`.
 */
package app.events;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.db.ChatDatabase;
import app.core.SdkState;
import socket.packet.Packet;

public class DeleteMessagesHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // All parsing and database work runs in the task's run.
        client.getExecutor().execute(new DeleteMessagesTask(packet, client));
    }

    private static class DeleteMessagesTask implements Runnable {
        private final Packet packet;
        private final MilatroClient client;

        private DeleteMessagesTask(Packet packet, MilatroClient client) {
            this.packet = packet;
            this.client = client;
        }

        @Override
        public void run() {
            packet.parseData();
            try {
                int r = packet.getInt("r");
                int requestId = packet.getInt("requestId");
                StatusListener listener = SdkState.statusListeners.get(requestId);
                if (r == 0) {
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    String convId = packet.json != null ? packet.json.getString("convId") : null;
                    JSONArray jMessagesId = (JSONArray) packet.get("messageIds");
                    // The JSON ids are copied into a String array because the database calls below
                    // take the ids in that form.
                    String[] msgIds = new String[jMessagesId.length()];
                    for (int i = 0; i < jMessagesId.length(); i++) {
                        msgIds[i] = jMessagesId.getString(i);
                    }

                    // Both timestamps are read before deleteMessages, because after deletion the
                    // conversation's newest row would no longer be among the removed ones.
                    long createdAt = db.getLatestServerCreatedAt(convId, client.getUserId(), msgIds);
                    long dbCreatedAt = 0;
                    // With DESC and LIMIT 1 this is the newest server_created_at in the
                    // conversation, or 0 when no row exists.
                    Cursor cursor = db.readableDb.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                    if (cursor != null && cursor.moveToFirst()) {
                        dbCreatedAt = cursor.getLong(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    db.deleteMessages(convId, client.getUserId(), msgIds);

                    // The conversation's last message was among the removed ones: refresh its preview
                    if (createdAt == dbCreatedAt) {
                        Message message = db.getLatestMessage(convId, client.getUserId());
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            // When no message remains, the conversation gets 100 and an empty
                            // string in place of the latest message's type and text.
                            if (message != null) {
                                conversation.setLastMsgType(message.getType());
                                conversation.setText(message.getText());
                            } else {
                                conversation.setLastMsgType(Message.TYPE_NOTIFICATION);
                                conversation.setText("");
                            }
                            db.updateConversation(conversation);

                            // Listeners learn of the change only after updateConversation has
                            // saved it.
                            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    // The message defaults to "Error" when the error reply has none.
                    String message = packet.json != null ? packet.json.optString("message", "Error") : null;
                    if (listener != null) {
                        listener.onError(new MilatroError(r, message));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
