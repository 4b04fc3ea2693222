/*
 * Applies a server notice that a chat message's content changed. "newContent" is itself a JSON
 * string whose "content" field holds the new text. That text is written to the stored message
 * through ChatDatabase and then reported as an UPDATE change to the client's change listener.
 */
package app.events;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMessageHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet body) {
        body.parseData();
        try {
            String convId = body.json != null ? body.json.getString("convId") : null;
            String msgId = body.json != null ? body.json.getString("msgId") : null;
            String content = body.json != null ? body.json.getString("newContent") : null;
            // newContent must be valid JSON with a "content" key; otherwise JSONException ends the
            // handler with nothing changed.
            JSONObject json = new JSONObject(content);
            String newContent = json.getString("content");

            Message message = ChatDatabase.getInstance(client.getContext())
                    .getMessageByIds(convId, msgId, client.getUserId(), false);
            // A message not found in the local database is ignored and no change event fires.
            if (message != null) {
                message.setText(newContent);
                ChatDatabase.getInstance(client.getContext()).updateMessageContent(message);
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
