/*
 * Handles the server's reply to a chat agent response. On result code 0 it removes the
 * current user's stored chat request for the conversation and emits a DELETE change. If the reply
 * also has answer true, it fetches the conversation from the server and passes it to the caller's
 * callback and to the listener as an INSERT; with answer false the callback gets the removed
 * request. A nonzero code goes to the callback's onError instead. A JSONException from a
 * missing required field ends the run after printing the stack trace.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONException;

public class AgentResponseTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public AgentResponseTask(Packet packet, MilatroClient milatroClient) {
        this.packet = packet;
        this.client = milatroClient;
    }

    @Override
    public void run() {
        // parseData must run before any getInt or json read below, since those read the parsed
        // content.
        packet.parseData();
        try {
            int requestId = packet.getInt("requestId");
            int r = packet.getInt("r");
            boolean answer = packet.json != null ? packet.json.getBoolean("answer") : false;
            // The caller's callback is looked up by requestId in client.getCallbacks() and may be null, so each
            // use is guarded.
            final CallbackListener callback = client.getCallbacks().get(requestId);

            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                String convId = packet.json != null ? packet.json.getString("convId") : null;
                // Only a chat request that already exists leads to the delete and the DELETE
                // event.
                ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                if (chatRequest != null) {
                    String sql = "DELETE FROM chatRequest WHERE conversation_id = ? AND user_id = ?";
                    // The row is deleted before listeners are told, so a listener that reads the
                    // database no longer finds it.
                    db.writableDb.execSQL(sql, new String[]{convId, client.getUserId()});
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, chatRequest));
                    }
                }
                // With answer false, the callback gets the declined request.
                if (!answer && callback != null) {
                    callback.onSuccess(chatRequest);
                }
                if (answer) {
                    client.getConversationFromServer(convId, new CallbackListener() {
                        @Override
                        public void onSuccess(Object result) {
                            Conversation conversation = (Conversation) result;
                            if (callback != null) {
                                callback.onSuccess(conversation);
                            }
                            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                            }
                        }
                    });
                }
            } else {
                if (callback != null) {
                    String message = packet.json != null ? packet.json.optString("message", "") : null;
                    callback.onError(new MilatroError(r, message));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
