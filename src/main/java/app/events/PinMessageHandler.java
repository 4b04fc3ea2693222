/*
 * Applies a pin or unpin notice to a stored conversation. Unlike the other handlers here, it runs
 * inside handle instead of passing a task to client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

public class PinMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            String msgId = packet.json != null ? packet.json.getString("msgId") : null;
            String convId = packet.json != null ? packet.json.getString("convId") : null;
            // isPin is false when the packet has no json, so such a packet is treated as an unpin.
            boolean isPin = packet.json != null ? packet.json.getBoolean("isPin") : false;
            Conversation conversation = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
            // A conversation with no local row for this user is ignored and no event is sent.
            if (conversation != null) {
                if (isPin) {
                    // Pinning stores the message id; unpinning stores an empty string, the same
                    // default ConversationInfoTask uses when pinMsgId is absent.
                    conversation.setPinnedMsgId(msgId);
                } else {
                    conversation.setPinnedMsgId("");
                }
                // The change is saved before the UPDATE event is sent, so listeners reading the
                // database see the new pin.
                ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
