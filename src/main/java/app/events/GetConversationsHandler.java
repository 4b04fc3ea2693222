/*
 * Handles the server's reply to a conversations request. On success it takes the first non-group
 * conversation in the reply and caches its participants as users and participant rows in
 * ChatDatabase. It then derives the last message's delivery state from per-participant sequence
 * numbers, merges the conversation with any stored row, and reports it to the callback registered
 * under the reply's requestId. A non-zero result code goes to that callback's onError instead. A
 * missing required JSON field throws JSONException, which is printed and ends the handler with the
 * callback's onError.
 */
package app.events;

import app.chat.db.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import socket.packet.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationsHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        packet.parseData();
        CallbackListener callbackListener = null;
        try {
            int requestId = packet.getInt("requestId");
            // r is the result code: 0 takes the success path, and any other value is passed to
            // onError as the error code.
            int r = packet.getInt("r");
            // The callback may be absent, and every use below checks it for null, so a successful
            // reply with no waiting caller still updates the database.
            callbackListener = milatroClient.getCallbacks().get(requestId);
            if (r == 0) {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.getContext());
                JSONArray conversations = (JSONArray) packet.get("conversations");
                // A missing or empty array is reported as error -100 rather than as a success with
                // nothing in it; with no callback the reply is dropped.
                if (conversations == null || conversations.length() <= 0) {
                    if (callbackListener == null) {
                        return;
                    } else {
                        callbackListener.onError(new MilatroError(-100, "No conversation found."));
                        return;
                    }
                }
                // Only the first non-group conversation is handled; group conversations are skipped
                for (int index = 0; index < conversations.length(); index++) {
                    JSONObject jObject = conversations.getJSONObject(index);
                    boolean isGroup = jObject.getBoolean("isGroup");
                    if (isGroup) {
                        continue;
                    }
                    String convId = jObject.getString("convId");
                    // localDbId, lastMsgSender, lastMsgId and lastMsgSeqReceived are read with opt
                    // methods and may be absent; every other field uses a get method, so one
                    // missing field throws JSONException and abandons the whole reply.
                    String localId = jObject.optString("localDbId", null);
                    long timestamp = jObject.getLong("lastTimeNewMsg");
                    int lastMsgType = jObject.getInt("lastMsgType");
                    int totalUnread = jObject.getInt("unread");
                    long updateAt = jObject.getLong("lastUpdate");
                    JSONObject lastMsgObject = jObject.getJSONObject("lastMsg");
                    String lastMsg = lastMsgObject.optString("content", "");
                    String creator = jObject.getString("creator");
                    long createAt = jObject.getLong("created");
                    String lastMsgSender = jObject.optString("lastMsgSender");
                    String name = jObject.getString("convName");
                    JSONArray participants = jObject.getJSONArray("participants");
                    long lastMsgSeq = jObject.getLong("convLastSeq");
                    String lastMsgId = jObject.optString("lastMsgId");
                    long lastMsgSeqReceived = jObject.optLong("lastMsgSeqReceived");
                    // Starts as SENT and is only raised below, once the participants' sequence
                    // numbers are known.
                    short stateValue = Message.State.SENT.getValue();
                    Conversation conversation = new Conversation();
                    conversation.setConversationId(convId);
                    conversation.setLocalId(localId);
                    conversation.setLastTimeNewMsg(timestamp);
                    conversation.setLastMsgType(lastMsgType);
                    conversation.setTotalUnread(totalUnread);
                    conversation.setUpdateAt(updateAt);
                    conversation.setText(lastMsg);
                    conversation.setGroup(isGroup);
                    conversation.setDistinct(true);
                    conversation.setLastMsgSender(lastMsgSender);
                    conversation.setName(name);
                    conversation.setLastMessageSeq(lastMsgSeq);
                    conversation.setLastMsgId(lastMsgId);
                    conversation.setLastMsgSeqReceived(lastMsgSeqReceived);
                    ArrayList<User> participantList = new ArrayList<>();
                    // Four running maxima, split by whether a participant is the current user;
                    // starting at 0 means negative sequences never raise them. Example: two other
                    // participants with received 5 and 8 give otherSeqReceived 8.
                    long mySeqSeen = 0;
                    long mySeqReceived = 0;
                    long otherSeqReceived = 0;
                    long otherSeqSeen = 0;
                    for (int i = 0; i < participants.length(); i++) {
                        JSONObject participant = participants.getJSONObject(i);
                        String userId = participant.getString("user");
                        long participantLastMsgSeqReceived = participant.getLong("lastMsgSeqReceived");
                        long participantLastMsgSeqSeen = participant.getLong("lastMsgSeqSeen");
                        // Rows whose user id equals the client's own id feed the "my" maxima, and
                        // all others feed the "other" maxima.
                        if (!userId.equals(milatroClient.getUserId())) {
                            otherSeqReceived = participantLastMsgSeqReceived > otherSeqReceived ? participantLastMsgSeqReceived : otherSeqReceived;
                            otherSeqSeen = participantLastMsgSeqSeen > otherSeqSeen ? participantLastMsgSeqSeen : otherSeqSeen;
                        } else {
                            mySeqReceived = participantLastMsgSeqReceived > mySeqReceived ? participantLastMsgSeqReceived : mySeqReceived;
                            mySeqSeen = participantLastMsgSeqSeen > mySeqSeen ? participantLastMsgSeqSeen : mySeqSeen;
                        }
                        String displayName = participant.optString("displayName", "");
                        String avatarUrl = participant.optString("avatarUrl", "");
                        String role = participant.optString("role");
                        boolean isUpdated = false;
                        // Upsert of the cached user: a known user is updated and an unknown one
                        // inserted, and both paths write the name and avatar taken from this
                        // reply.
                        User user = chatDatabase.getUser(userId);
                        if (user == null) {
                            user = new User(userId);
                        } else {
                            isUpdated = true;
                        }
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        if (isUpdated) {
                            chatDatabase.updateUser(user);
                        } else {
                            chatDatabase.insertUser(user);
                        }
                        // Participant rows are keyed by conversation and user; an existing row
                        // only gets its two sequence numbers refreshed, so its stored role is left
                        // as it was.
                        if (chatDatabase.isParticipant(convId, userId)) {
                            chatDatabase.updateParticipantSeqs(convId, userId, participantLastMsgSeqReceived, participantLastMsgSeqSeen);
                        } else {
                            chatDatabase.insertParticipant(convId, userId, participantLastMsgSeqReceived, participantLastMsgSeqSeen, role);
                        }
                        participantList.add(user);
                    }
                    // Derive the last message's state from the participants' sequence numbers
                    if (lastMsgType == 1) {
                        stateValue = Message.State.DELIVERED.getValue();
                        if (lastMsgSeq <= mySeqSeen) {
                            stateValue = Message.State.READ.getValue();
                        }
                    } else {
                        if (lastMsgSeq <= otherSeqReceived) {
                            stateValue = Message.State.DELIVERED.getValue();
                        }
                        if (lastMsgSeq <= otherSeqSeen) {
                            stateValue = Message.State.READ.getValue();
                        }
                    }
                    // Writes the other participants' highest received and seen sequences into
                    // stored message state for this conversation and the current user, passing 1
                    // with the received value and 2 with the seen value.
                    chatDatabase.updateMessageState(1, otherSeqReceived, convId, milatroClient.getUserId(), 0);
                    chatDatabase.updateMessageState(2, otherSeqSeen, convId, milatroClient.getUserId(), 0);
                    conversation.setParticipants(participantList);
                    conversation.setCreator(creator);
                    conversation.setCreateAt(createAt);
                    conversation.setClientId(milatroClient.getUserId());
                    conversation.setLastMsg(lastMsgObject.toString());
                    conversation.setLastMsgState(stateValue);
                    // Merges with the stored row for this conversation and user: a new
                    // conversation is inserted, and the value returned by insertConversation,
                    // narrowed to int, is set through setDbId; an existing row passes its getDbId() value to setDbId
                    // instead.
                    Conversation conversationFromDB = ChatDatabase.getInstance(milatroClient.getContext()).getConversation(convId, milatroClient.getUserId());
                    if (conversationFromDB == null) {
                        conversation.setDbId((int) ChatDatabase.getInstance(milatroClient.getContext()).insertConversation(conversation));
                    } else {
                        conversation.setDbId(conversationFromDB.getDbId());
                        // If the stored row was updated later than the reply says, its update
                        // time, last message type and last message time are kept. Example: stored
                        // updateAt 2000 against reply 1500 keeps 2000, so an older server snapshot
                        // does not roll them back.
                        if (conversationFromDB.getUpdateAt() > conversation.getUpdateAt()) {
                            conversation.setUpdateAt(conversationFromDB.getUpdateAt());
                            conversation.setLastMsgType(conversationFromDB.getLastMsgType());
                            conversation.setLastTimeNewMsg(conversationFromDB.getLastTimeNewMsg());
                        }
                        ChatDatabase.getInstance(milatroClient.getContext()).updateConversation(conversation);
                        String localIdFromDB = conversationFromDB.getLocalId();
                        // When both local ids are present and differ, the stored local id is
                        // rewritten to the one from the reply.
                        if (localId != null && localIdFromDB != null && !localId.equals(localIdFromDB)) {
                            ChatDatabase.getInstance(milatroClient.getContext()).updateConvLocalId(localIdFromDB, localId);
                        }
                    }
                    if (callbackListener != null) {
                        // onSuccess receives a single Conversation, not a list.
                        callbackListener.onSuccess(conversation);
                    }
                    return;
                }
                // Only group conversations in the reply: none to report, as for an empty one.
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(-100, "No conversation found."));
                }
            } else if (callbackListener != null) {
                callbackListener.onError(new MilatroError(r, "Failed to get conversations."));
            }
        } catch (JSONException jException) {
            jException.printStackTrace();
            if (callbackListener != null) {
                callbackListener.onError(new MilatroError(-1, "Failed to get conversations."));
            }
        }
    }
}
