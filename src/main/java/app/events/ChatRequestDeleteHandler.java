/*
 * Mirrors a server-side removal of a chat request. The stored ChatRequest for the conversation and
 * current user is loaded, and its row is deleted from the chatRequest table. A DELETE change
 * carrying the loaded object is then sent to the client's ChangeEventListenter.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONException;

public class ChatRequestDeleteHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();

        try {
            String convId = packet.json != null ? packet.json.getString("convId") : null;
            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            ChatRequest request = db.getChatRequest(convId, client.getUserId());
            // Reading before deleting lets the change event carry the request. If none is stored,
            // nothing is deleted and no event fires.
            if(request == null) return;
            db.writableDb.execSQL("DELETE FROM chatRequest WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
            ChangeEventListenter changeListener = client.getChangeEventListener();
            if (changeListener != null) {
                MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, request);
                changeListener.onChangeEvent(change);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
