/*
 * Handles a server notice that messages in a conversation were deleted. For each listed id it
 * loads the stored message and sends a DELETE change to the client's ChangeEventListenter. It then
 * removes all the listed ids from the local ChatDatabase in a single call.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesDeletedHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();

        try {
            String convId = packet.json != null ? packet.json.getString("convId") : null;
            JSONArray msgIds = (JSONArray) packet.get("msgIds");
            ChangeEventListenter changeEventListenter = client.getChangeEventListener();

            // An absent or empty msgIds array skips both the events and the delete. An id with no
            // local row still goes into arrMsgId and reaches deleteMessages, but it gets no event.
            // With no listener, the ids are only collected and deleted.
            if (msgIds != null && msgIds.length() > 0) {
                String[] arrMsgId = new String[msgIds.length()];
                for (int i = 0; i < msgIds.length(); i++) {
                    String msgId = msgIds.getString(i);
                    arrMsgId[i] = msgId;
                    if (changeEventListenter != null) {
                        Message message = ChatDatabase.getInstance(client.getContext()).getMessageByIds(convId, msgId, client.getUserId(), false);
                        if (message != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                            changeEventListenter.onChangeEvent(change);
                        }
                    }
                }
                // This runs after the loop because each event needs the stored message row, which
                // would already be gone if the delete came first.
                ChatDatabase.getInstance(client.getContext()).deleteMessages(convId, client.getUserId(), arrMsgId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
