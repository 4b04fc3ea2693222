/*
 * Handles the server's reply to a pin or unpin request on a message, directly in handle rather
 * than in a separate task. The StatusListener for requestId is notified first. Then the message
 * recorded for requestId in the client's getMessages() gives the conversation whose pin is set to that
 * message's id or cleared. The conversation is saved and emitted as an UPDATE. A nonzero result
 * code becomes a MilatroError passed to onError.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.core.SdkState;
import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONException;

public class MessagePinHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // isPin falls back to false when json is null or has no such key, as in an error reply.
            boolean isPin = packet.json != null ? packet.json.optBoolean("isPin") : false;
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                // The message stored for this requestId in getMessages() supplies the conversation id and
                // message id; without it nothing local changes.
                Message msg = milatroClient.getMessages().get(requestId);
                if (msg != null) {
                    ChatDatabase db = ChatDatabase.getInstance(milatroClient.getContext());
                    Conversation conv = db.getConversation(msg.getConversationId(), milatroClient.getUserId());
                    if (conv != null) {
                        // Pinning passes the message id and unpinning passes the empty string, so
                        // one reply either sets or clears the pin.
                        conv.setPinnedMsgId(isPin ? msg.getId() : "");
                        ChatDatabase.getInstance(milatroClient.getContext()).updateConversation(conv);
                        ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListener();
                        if (changeEventListenter != null) {
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    }
                    // The getMessages() entry is dropped only after the local update, and only when a
                    // message was found for this requestId.
                    milatroClient.getMessages().remove(Integer.valueOf(requestId));
                }

            } else {
                if (statusListener != null) {
                    String message = packet.json != null ? packet.json.optString("message", "Error") : null;
                    MilatroError error = new MilatroError(r, message);
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
