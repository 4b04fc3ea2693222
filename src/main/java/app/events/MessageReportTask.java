/*
 * Completes a pending message-report request when the server replies. The reply's requestId
 * selects both the StatusListener registered in SdkState and the message stored on the client
 * under the same id. When r is 0, the stored message state becomes 2 in the chat database, and the
 * conversation is fetched from the server and pushed to the change listener as an UPDATE. The
 * message entry is then dropped. Any other r reports an error to the listener.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import socket.packet.Packet;
import app.core.SdkState;
import app.chat.db.ChatDatabase;

import org.json.JSONException;

public class MessageReportTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public MessageReportTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");

            // A reply with no registered listener is ignored entirely, and the database update and
            // message removal are skipped too.
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                    Message message = client.getMessages().get(requestId);
                    if (message != null) {
                        // State 2 is written for this message's sequence in its conversation, with
                        // the current user id and the message type.
                        ChatDatabase.getInstance(client.getContext()).updateMessageState(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType());
                        client.getConversationFromServer(message.getConversationId(), new CallbackListener() {
                            @Override
                            public void onSuccess(Object result) {
                                Conversation conversation = (Conversation) result;
                                ChangeEventListenter changeEventListener = client.getChangeEventListener();
                                if (changeEventListener != null) {
                                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                                }
                            }
                        });
                        // The entry is removed right after the server fetch starts, without
                        // waiting for its callback.
                        client.getMessages().remove(Integer.valueOf(requestId));
                    }
                } else {
                    // The server's r value is not passed on. Every failure reports code -1 with
                    // this fixed text.
                    MilatroError error = new MilatroError(-1, "Failed to send a message report.");
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
