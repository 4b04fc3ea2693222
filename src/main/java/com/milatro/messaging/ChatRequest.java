/*
 * Models a chat request as a serializable bean: constants for channel type, state and request
 * type, public fields with accessors, a growable participant list, and two conversation calls.
 * getLastMessages and deleteMessages both throw MilatroException for a null client, draw a request
 * id by incrementing SdkState.startTime under SdkState.lock, register a callback under that id and
 * send through ChatUtils using this request's conversationId. They differ in where the callback is
 * kept and on which thread the send happens.
 */
package com.milatro.messaging;

import app.chat.util.ChatUtils;
import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatRequest implements Serializable, MilatroObject {

    public static final int CHANNEL_TYPE_SUPPORT = 1;
    public static final int CHANNEL_TYPE_FACEBOOK = 2;
    public static final int CHANNEL_TYPE_ZALO = 3;

    public static final int STATE_PENDING = 1;
    public static final int STATE_SERVING = 2;
    public static final int STATE_SERVED = 3;
    public static final int STATE_REJECTED = 4;

    public static final int REQUEST_TYPE_NORMAL = 0;
    public static final int REQUEST_TYPE_TRANSFER = 1;

    public String id;
    public String conversationId;
    public int channelType;
    public String customerId;
    public String userId;
    /**
     * Holds one of the STATE_ constants, 1 to 4; the default 0 matches none of them.
     */
    public int state;
    /**
     * Holds REQUEST_TYPE_NORMAL (0) or REQUEST_TYPE_TRANSFER (1).
     */
    public int requestType;
    public String transferFrom;
    public long createdAt;
    public long updatedAt;
    /**
     * Null until set or until an addParticipants call creates it.
     */
    public List<User> participants;
    public String name;

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUserId() {
        return userId;
    }

    public int getState() {
        return state;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getTransferFrom() {
        return transferFrom;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setTransferFrom(String transferFrom) {
        this.transferFrom = transferFrom;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Appends every given user, keeping duplicates; a null argument is treated as an empty list,
     * so calling with null on a request that has no list still leaves an empty list rather than
     * null.
     */
    public void addParticipants(List<User> participants) {
        if (participants == null) {
            participants = new ArrayList();
        }

        if (this.participants == null) {
            this.participants = new ArrayList<>();
        }

        this.participants.addAll(participants);
    }

    /**
     * Creates the list on first use and appends the user, null included.
     */
    public void addParticipants(User participant) {
        if (participants == null) {
            participants = new ArrayList<>();
        }

        participants.add(participant);
    }

    /**
     * Registers the callback in client.getCallbacks() rather than SdkState.statusListeners, then
     * sends the load on the caller's thread over the whole time range 0 to Long.MAX_VALUE, passing
     * count and "DESC" as the order.
     */
    public void getLastMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        // Incrementing under the shared lock gives each call a distinct id, e.g. a counter at 41
        // yields 42 here and the next caller gets 43.
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        // Stored before sending, so the id already has a callback when the request leaves.
        client.getCallbacks().put(requestId, callback);
        ChatUtils.sendLoadMessages(requestId, client, conversationId, 0L, Long.MAX_VALUE, count, "DESC", 0, 0, false);
    }

    /**
     * Unlike getLastMessages, the id, the StatusListener registration and the send all happen
     * later on the client's executor, so this method returns before the request is sent.
     */
    public void deleteMessages(MilatroClient client, final List<Message> messages, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (SdkState.lock) {
                    requestId = ++SdkState.startTime;
                }
                SdkState.statusListeners.put(requestId, listener);
                ChatUtils.sendDeleteMessages(requestId, client, conversationId, messages);
            }
        });
    }
}
