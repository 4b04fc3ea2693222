/*
 * Records an incoming chat request for the current user. The customer is upserted as a user, and
 * the customer and the current user are added as participants of the conversation if not yet
 * present. A ChatRequest for the conversation and user is then inserted with an INSERT event, or
 * an existing one is reopened with an UPDATE event.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;

import org.json.JSONException;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

public class ChatRequestTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public ChatRequestTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
            // These fields are null when the packet has no json, and a missing key throws, which
            // ends the task through the catch below.
            String convId = packet.json != null ? packet.json.getString("convId") : null;
            String customerId = packet.json != null ? packet.json.getString("customerId") : null;
            String customerName = packet.json != null ? packet.json.getString("customerName") : null;
            int channelType = packet.getInt("channelType");
            String from = packet.json != null ? packet.json.getString("from") : null;
            // A known customer only has the name refreshed; an unknown one is created with the id
            // and name and inserted.
            User customer = chatDb.getUser(customerId);
            if (customer == null) {
                customer = new User(customerId);
                customer.setName(customerName);
                chatDb.insertUser(customer);
            } else {
                customer.setName(customerName);
                chatDb.updateUser(customer);
            }
            // The customer joins as admin and the current user as member, both with sequences 0,
            // and only when not already participants, so repeated requests add no duplicate rows.
            if (!chatDb.isParticipant(convId, customerId)) {
                chatDb.insertParticipant(convId, customerId, 0, 0, "admin");
            }
            if (!chatDb.isParticipant(convId, client.getUserId())) {
                chatDb.insertParticipant(convId, client.getUserId(), 0, 0, "member");
            }
            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
            // Requests are keyed by conversation and current user, which decides between the
            // insert and the reopen path.
            ChatRequest chatRequest = chatDb.getChatRequest(convId, client.getUserId());
            if (chatRequest == null) {
                chatRequest = new ChatRequest();
                chatRequest.setConversationId(convId);
                // A new request starts in state 1 with request type 1.
                chatRequest.setState(ChatRequest.STATE_PENDING);
                chatRequest.setCreatedAt(System.currentTimeMillis());
                // The update time equals the creation time, so a fresh request looks unchanged
                // since creation.
                chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                chatRequest.setCustomerId(customerId);
                chatRequest.setUserId(client.getUserId());
                chatRequest.setName(customerName);
                chatRequest.setChannelType(channelType);
                chatRequest.setRequestType(ChatRequest.REQUEST_TYPE_TRANSFER);
                // The sender in from is kept as the request's transfer source.
                chatRequest.setTransferFrom(from);
                // The participant list holds id-only User objects for the current user and the
                // customer, not the stored users with names.
                ArrayList<User> participants = new ArrayList<>();
                participants.add(new User(client.getUserId()));
                participants.add(new User(customerId));
                chatRequest.setParticipants(participants);
                // The request is stored before the INSERT event, so listeners can read it back
                // from the database.
                chatDb.insertChatRequest(chatRequest);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, chatRequest));
                }
            } else {
                // Reopening sets state 1 and a new update time only; name, channel type and
                // transfer source keep their stored values.
                chatRequest.setUpdatedAt(System.currentTimeMillis());
                chatRequest.setState(ChatRequest.STATE_PENDING);
                chatDb.updateChatRequest(chatRequest);
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, chatRequest));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
