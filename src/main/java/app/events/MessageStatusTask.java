/*
 * Applies a delivery or read receipt for a conversation. It updates stored message state up to
 * lastMsgSeq. It records the sender's received or seen sequence when the sender is a participant.
 * It emits an UPDATE for the message at that sequence only when the receipt moves its state
 * forward. The database writes happen even when no local message matches or no listener is
 * registered.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import org.json.JSONException;

public class MessageStatusTask implements Runnable {

    private final Packet packet;
    private final MilatroClient client;

    public MessageStatusTask(Packet packet, MilatroClient milatroClient) {
        this.packet = packet;
        this.client = milatroClient;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String convId = packet.json != null ? packet.json.getString("convId") : null;
            int status = packet.getInt("status");
            long lastMsgSeq = packet.json != null ? packet.json.getLong("lastMsgSeq") : 0;

            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            // The message is read before updateMessageState runs, so it still has its earlier state
            // for the comparison further down.
            Message message = db.getMessageBySequence(convId, client.getUserId(), lastMsgSeq);
            db.updateMessageState(status, lastMsgSeq, convId, client.getUserId(), 0);
            String from = packet.json != null ? packet.json.getString("from") : null;

            // status 1 = delivered, 2 = read
            if (db.isParticipant(convId, from)) {
                if (status == 1) {
                    db.updateParticipantReceivedSeq(convId, from, lastMsgSeq);
                } else if (status == 2) {
                    // Written as raw SQL, with lastMsgSeq passed as a string bind argument, for
                    // example "42".
                    String sqlMessageStatus = "UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ";
                    db.writableDb.execSQL(sqlMessageStatus, new String[]{String.valueOf(lastMsgSeq), convId, from});
                }
            }

            // The database has already been updated at this point, so a missing message only skips
            // the event.
            if (message == null) {
                return;
            }
            // Any status other than 1 or 2 stays INITIALIZE, and the guard below then filters it
            // out unless the stored state is lower.
            Message.State statusEnum = Message.State.INITIALIZE;
            switch (status) {
                case 1:
                    statusEnum = Message.State.DELIVERED;
                    break;

                case 2:
                    statusEnum = Message.State.READ;
                    break;
            }

            // Only a state whose getValue is higher than the stored one continues, so a repeated
            // or older receipt emits no event.
            if (statusEnum.getValue() <= message.getState().getValue()) {
                return;
            }

            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
            if (changeEventListenter != null) {
                // The new state is set on the in-memory message only when a listener exists to
                // receive it.
                message.setState(statusEnum);
                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
