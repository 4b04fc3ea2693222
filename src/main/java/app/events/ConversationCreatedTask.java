/*
 * Records a customer-started conversation locally. It creates the customer user or updates its
 * name. It adds the customer as "admin" and the current user as "member" participant when either
 * is missing. It then creates or refreshes the current user's chat request for the conversation
 * and emits INSERT or UPDATE. The database writes come before the event, so a listener that reads
 * the database sees the finished state. A JSONException from a missing convId, customerId or
 * customerName stops the run before any write.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

import java.util.ArrayList;

import org.json.JSONException;

public class ConversationCreatedTask implements Runnable {
    private final Packet p;
    private final MilatroClient c;

    public ConversationCreatedTask(Packet packet, MilatroClient milatroClient) {
        p = packet;
        c = milatroClient;
    }

    @Override
    public void run() {
        p.parseData();
        try {
            ChatDatabase db = ChatDatabase.getInstance(c.getContext());
            String conversationId = p.json != null ? p.json.getString("convId") : null;
            String customerId = p.json != null ? p.json.getString("customerId") : null;
            String customerName = p.json != null ? p.json.getString("customerName") : null;
            int channelType = p.getInt("channelType");
            // Upsert by customerId: a new User is inserted, or the existing one is renamed to
            // customerName.
            User user = db.getUser(customerId);
            if (user == null) {
                User u = new User(customerId);
                u.setName(customerName);
                db.insertUser(u);
            } else {
                user.setName(customerName);
                db.updateUser(user);
            }
            // Each participant is checked first, so a repeated packet for the same conversation
            // adds no duplicate rows.
            if (!db.isParticipant(conversationId, customerId)) {
                db.insertParticipant(conversationId, customerId, 0, 0, "admin");
            }
            if (!db.isParticipant(conversationId, c.getUserId())) {
                db.insertParticipant(conversationId, c.getUserId(), 0, 0, "member");
            }
            ChangeEventListenter changeEventListenter = c.getChangeEventListener();
            // Keyed by conversation and current user, so each user keeps at most one request per
            // conversation through this path.
            ChatRequest cr1 = db.getChatRequest(conversationId, c.getUserId());
            if (cr1 == null) {
                ChatRequest cr1New = new ChatRequest();
                cr1New.setConversationId(conversationId);
                // A new request starts in state 1 with request type 0, and its updatedAt equals
                // its createdAt, for example both 1000.
                cr1New.setState(1);
                cr1New.setCreatedAt(System.currentTimeMillis());
                cr1New.setUpdatedAt(cr1New.getCreatedAt());
                cr1New.setCustomerId(customerId);
                cr1New.setUserId(c.getUserId());
                cr1New.setName(customerName);
                cr1New.setChannelType(channelType);
                cr1New.setRequestType(0);
                // The stored participant list holds only the current user and the customer, each
                // as a bare User carrying just its id.
                ArrayList<User> participants = new ArrayList<>();
                participants.add(new User(c.getUserId()));
                participants.add(new User(customerId));
                cr1New.setParticipants(participants);
                db.insertChatRequest(cr1New);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, cr1New));
                }
            } else {
                // An existing request is moved back to state 1 and gets a fresh updatedAt.
                // ChatRequestUpdatedAtComparator would then sort it ahead of requests updated
                // earlier.
                cr1.setUpdatedAt(System.currentTimeMillis());
                cr1.setState(1);
                db.updateChatRequest(cr1);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, cr1));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
