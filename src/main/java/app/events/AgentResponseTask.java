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
    private final Packet p;
    private final MilatroClient c;

    public AgentResponseTask(Packet packet, MilatroClient milatroClient) {
        p = packet;
        c = milatroClient;
    }

    @Override
    public void run() {
        // parseData must run before any getInt or json read below, since those read the parsed
        // content.
        p.parseData();
        try {
            int requestId = p.getInt("requestId");
            int r = p.getInt("r");
            boolean answer = p.json != null ? p.json.getBoolean("answer") : false;
            // The caller's callback is looked up by requestId in c.getCallbacks() and may be null, so each
            // use is guarded.
            final CallbackListener callback = (CallbackListener) c.getCallbacks().get(requestId);

            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(c.getContext());
                ChangeEventListenter changeEventListenter = c.getChangeEventListener();
                String convId = p.json != null ? p.json.getString("convId") : null;
                // Only a chat request that already exists leads to the delete and the DELETE
                // event.
                ChatRequest chatRequest = db.getChatRequest(convId, c.getUserId());
                if (chatRequest != null) {
                    String sql = "DELETE FROM chatRequest WHERE conversation_id = ? AND user_id = ?";
                    // The row is deleted before listeners are told, so a listener that reads the
                    // database no longer finds it.
                    db.writableDb.execSQL(sql, new String[]{convId, c.getUserId()});
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, chatRequest));
                    }
                }
                // With answer false, the callback gets the declined request.
                if (!answer && callback != null) {
                    callback.onSuccess(chatRequest);
                }
                if (answer) {
                    c.getConversationFromServer(convId, new CallbackListener() {
                        @Override
                        public void onSuccess(Object o) {
                            Conversation conversation = (Conversation) o;
                            if (callback != null) {
                                callback.onSuccess(conversation);
                            }
                            ChangeEventListenter changeEventListenter = c.getChangeEventListener();
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                            }
                        }
                    });
                }
            } else {
                if (callback != null) {
                    String message = p.json != null ? p.json.optString("message", "") : null;
                    callback.onError(new MilatroError(r, message));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
