/*
 * Handles the server's reply to a conversation-info request and completes the pending callback
 * registered under its requestId. The first conversation in the reply is turned into a
 * Conversation, and each participant is upserted as a user and as a participant row. The highest
 * received and seen sequence numbers are collected along the way and used to derive the last
 * message's state and to update stored message states. The conversation row is then inserted or
 * merged with the stored one before the callback gets the result.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.db.ChatDatabase;
import socket.packet.Packet;

public class ConversationInfoTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public ConversationInfoTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        // The packet is parsed first so that getInt, get and json below read the decoded fields.
        packet.parseData();
        CallbackListener<Conversation> listener = null;
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The pending callback is fetched by requestId through client.getCallbacks(); it can be null, so
            // every call on it below is guarded.
            listener = (CallbackListener<Conversation>) client.getCallbacks().get(requestId);
            // A non-zero r is passed to the callback as the error code with a fixed message, and
            // the method returns before any database work.
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Fail to get the conversation info."));
                }
                return;
            }
            ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
            JSONArray convs = (JSONArray) packet.get("listConvs");
            // When listConvs is missing or empty, nothing is stored and the callback is never
            // called.
            if (convs != null && convs.length() > 0) {
                // Only the first entry is used; any further conversations in the array are
                // ignored.
                JSONObject conv = convs.getJSONObject(0);
                String convId = conv.getString("convId");
                String localId = conv.optString("localDbId", null);
                long updatedTime = conv.getLong("lastTimeNewMsg");
                int lastMsgType = conv.getInt("lastMsgType");
                int unread = conv.getInt("unread");
                long lastUpdated = conv.getLong("lastUpdate");
                JSONObject lastMsgObj = conv.getJSONObject("lastMsg");
                String lastMsg = lastMsgObj.optString("content", "");
                String creator = conv.getString("creator");
                long createAt = conv.getLong("created");
                boolean isGroup = conv.getBoolean("isGroup");
                // A one-to-one conversation is always distinct; a group reads isDistinct, which
                // defaults to true when absent.
                boolean isDistinct = !isGroup || conv.optBoolean("isDistinct", true);
                String lastMsgSender = conv.optString("lastMsgSender");
                String name = conv.getString("convName");
                JSONArray participants = conv.getJSONArray("participants");
                long convLastSeq = conv.getLong("convLastSeq");
                String lastMsgId = conv.optString("lastMsgId");
                long lastMsgSeq = conv.optLong("lastMsgSeqReceived");
                // Starts at SENT and is raised below only when the participants' sequence numbers
                // show the last message reached further.
                short lastMessageState = Message.State.SENT.getValue();
                String pinMsgId = conv.optString("pinMsgId", "");
                int channelType = conv.optInt("channelType");
                boolean ended = conv.optBoolean("ended");
                Conversation conversation = new Conversation();
                conversation.setConversationId(convId);
                conversation.setLocalId(localId);
                conversation.setLastTimeNewMsg(updatedTime);
                conversation.setLastMsgType(lastMsgType);
                conversation.setTotalUnread(unread);
                conversation.setUpdateAt(lastUpdated);
                conversation.setText(lastMsg);
                conversation.setGroup(isGroup);
                conversation.setDistinct(isDistinct);
                conversation.setLastMsgSender(lastMsgSender);
                conversation.setName(name);
                conversation.setLastMessageSeq(convLastSeq);
                conversation.setLastMsgId(lastMsgId);
                conversation.setLastMsgSeqReceived(lastMsgSeq);
                conversation.setPinnedMsgId(pinMsgId);
                conversation.setChannelType(channelType);
                conversation.setEnded(ended);

                ArrayList<User> participantlist = new ArrayList<>();
                // All four maxima start at 0, so a participant with negative or zero sequences
                // never changes them.
                long ownSeen = 0;
                long ownReceived = 0;
                long otherReceived = 0;
                long otherSeen = 0;
                // Track the highest received/seen sequences of the current user and of the other participants
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject participantJson = participants.getJSONObject(i);
                    String userId = participantJson.getString("user");
                    long lastReceived = participantJson.getLong("lastMsgSeqReceived");
                    long lastSeen = participantJson.getLong("lastMsgSeqSeen");
                    // Rows for the current user feed the own maxima and all other rows feed the
                    // other maxima; with two other users who received up to 5 and 7, otherReceived
                    // ends at 7.
                    if (!userId.equals(client.getUserId())) {
                        if (lastReceived > otherReceived) {
                            otherReceived = lastReceived;
                        }
                        if (lastSeen > otherSeen) {
                            otherSeen = lastSeen;
                        }
                    } else {
                        if (lastReceived > ownReceived) {
                            ownReceived = lastReceived;
                        }
                        if (lastSeen > ownSeen) {
                            ownSeen = lastSeen;
                        }
                    }
                    String displayName = participantJson.optString("displayName", "");
                    String avatarUrl = participantJson.optString("avatarUrl", "");
                    String role = participantJson.optString("role");
                    // The user is updated if already stored and inserted otherwise; because
                    // displayName and avatarUrl default to empty strings, a missing field
                    // overwrites the stored value with an empty one.
                    boolean existed = true;
                    User user = chatDb.getUser(userId);
                    if (user == null) {
                        existed = false;
                        user = new User(userId);
                    }
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    if (existed) {
                        chatDb.updateUser(user);
                    } else {
                        chatDb.insertUser(user);
                    }
                    // An existing participant only has its sequences updated; role is written only
                    // when the participant row is first inserted.
                    if (chatDb.isParticipant(convId, userId)) {
                        chatDb.updateParticipantSeqs(convId, userId, lastReceived, lastSeen);
                    } else {
                        chatDb.insertParticipant(convId, userId, lastReceived, lastSeen, role);
                    }
                    participantlist.add(user);
                }

                // For type 1 the state depends on the current user's seen sequence; with
                // convLastSeq 10, ownSeen 10 gives READ and ownSeen 9 gives DELIVERED.
                if (lastMsgType == 1) {
                    lastMessageState = Message.State.DELIVERED.getValue();
                    if (convLastSeq <= ownSeen) {
                        lastMessageState = Message.State.READ.getValue();
                    }
                } else {
                    // Otherwise the other participants' maxima decide; with convLastSeq 10,
                    // otherReceived 10 and otherSeen 8 the state is DELIVERED, otherSeen 12 makes
                    // it READ, and both below 10 leave SENT.
                    if (convLastSeq <= otherReceived) {
                        lastMessageState = Message.State.DELIVERED.getValue();
                    }
                    if (convLastSeq <= otherSeen) {
                        lastMessageState = Message.State.READ.getValue();
                    }
                }
                // The other participants' highest received and then highest seen sequences are
                // passed to the database with codes 1 and 2 for this conversation and user.
                chatDb.updateMessageState(1, otherReceived, convId, client.getUserId(), 0);
                chatDb.updateMessageState(2, otherSeen, convId, client.getUserId(), 0);

                conversation.setParticipants(participantlist);
                conversation.setCreator(creator);
                conversation.setCreateAt(createAt);
                conversation.setClientId(client.getUserId());
                conversation.setLastMsg(lastMsgObj.toString());
                conversation.setLastMsgState(lastMessageState);

                // The stored row is looked up by convId and current user; without one, the
                // conversation is inserted and the returned row id is cast to int and passed to setDbId.
                Conversation localConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                if (localConv == null) {
                    int id = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                    conversation.setDbId(id);
                } else {
                    // With an existing row, localConv.getDbId() goes to the same setter that receives
                    // the insert result in the other branch.
                    conversation.setDbId(localConv.getDbId());

                    // If the stored update time is newer than the server's, the stored update
                    // time, last message type and last new-message time replace the server values,
                    // so an older snapshot does not roll them back.
                    if (localConv.getUpdateAt() > conversation.getUpdateAt()) {
                        conversation.setUpdateAt(localConv.getUpdateAt());
                        conversation.setLastMsgType(localConv.getLastMsgType());
                        conversation.setLastTimeNewMsg(localConv.getLastTimeNewMsg());
                    }
                    ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);

                    // When the server's localDbId differs from the stored local id, the stored id
                    // is renamed to the server's value.
                    String oldLocalId = localConv.getLocalId();
                    if (localId != null && oldLocalId != null && !localId.equals(oldLocalId)) {
                        ChatDatabase.getInstance(client.getContext()).updateConvLocalId(oldLocalId, localId);
                    }
                }
                // The callback receives the conversation only after all database writes above have
                // finished.
                if (listener != null) {
                    listener.onSuccess(conversation);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Fail to get the conversation info."));
            }
        }
    }
}
