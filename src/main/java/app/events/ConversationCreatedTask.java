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
    private final Packet packet;
    private final MilatroClient client;

    public ConversationCreatedTask(Packet packet, MilatroClient milatroClient) {
        this.packet = packet;
        this.client = milatroClient;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            String conversationId = packet.json != null ? packet.json.getString("convId") : null;
            String customerId = packet.json != null ? packet.json.getString("customerId") : null;
            String customerName = packet.json != null ? packet.json.getString("customerName") : null;
            int channelType = packet.getInt("channelType");
            // Upsert by customerId: a new User is inserted, or the existing one is renamed to
            // customerName.
            User user = db.getUser(customerId);
            if (user == null) {
                User newUser = new User(customerId);
                newUser.setName(customerName);
                db.insertUser(newUser);
            } else {
                user.setName(customerName);
                db.updateUser(user);
            }
            // Each participant is checked first, so a repeated packet for the same conversation
            // adds no duplicate rows.
            if (!db.isParticipant(conversationId, customerId)) {
                db.insertParticipant(conversationId, customerId, 0, 0, "admin");
            }
            if (!db.isParticipant(conversationId, client.getUserId())) {
                db.insertParticipant(conversationId, client.getUserId(), 0, 0, "member");
            }
            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
            // Keyed by conversation and current user, so each user keeps at most one request per
            // conversation through this path.
            ChatRequest chatRequest = db.getChatRequest(conversationId, client.getUserId());
            if (chatRequest == null) {
                ChatRequest newChatRequest = new ChatRequest();
                newChatRequest.setConversationId(conversationId);
                // A new request starts in state 1 with request type 0, and its updatedAt equals
                // its createdAt, for example both 1000.
                newChatRequest.setState(ChatRequest.STATE_PENDING);
                newChatRequest.setCreatedAt(System.currentTimeMillis());
                newChatRequest.setUpdatedAt(newChatRequest.getCreatedAt());
                newChatRequest.setCustomerId(customerId);
                newChatRequest.setUserId(client.getUserId());
                newChatRequest.setName(customerName);
                newChatRequest.setChannelType(channelType);
                newChatRequest.setRequestType(ChatRequest.REQUEST_TYPE_NORMAL);
                // The stored participant list holds only the current user and the customer, each
                // as a bare User carrying just its id.
                ArrayList<User> participants = new ArrayList<>();
                participants.add(new User(client.getUserId()));
                participants.add(new User(customerId));
                newChatRequest.setParticipants(participants);
                db.insertChatRequest(newChatRequest);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, newChatRequest));
                }
            } else {
                // An existing request is moved back to state 1 and gets a fresh updatedAt.
                // ChatRequestUpdatedAtComparator would then sort it ahead of requests updated
                // earlier.
                chatRequest.setUpdatedAt(System.currentTimeMillis());
                chatRequest.setState(ChatRequest.STATE_PENDING);
                db.updateChatRequest(chatRequest);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, chatRequest));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
