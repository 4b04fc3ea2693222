/*
 * Handles the server reply to a message edit request, directly in handle. The requestId selects
 * both the StatusListener in SdkState and the Message kept on the client. When r is 0, the
 * listener succeeds, and the message's update time is set to now. Its content is written to the
 * chat database, and the change listener receives an UPDATE carrying the message.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import socket.packet.Packet;
import app.core.SdkState;
import app.chat.db.ChatDatabase;

import org.json.JSONException;

public class MessageUpdateHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                Message message = client.getMessages().get(requestId);
                // If no message is stored for the id, only the status listener is told.
                if (message != null) {
                    // The update time is the local clock in milliseconds at the moment the reply
                    // is handled.
                    message.setUpdateAt(System.currentTimeMillis());
                    ChatDatabase.getInstance(client.getContext()).updateMessageContent(message);

                    ChangeEventListenter changeEventListener = client.getChangeEventListener();
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }
                }
            } else {
                if (statusListener != null) {
                    // The message defaults to "Error" when the failure reply has none.
                    statusListener.onError(new MilatroError(r, packet.json != null ? packet.json.optString("message", "Error") : null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
