/*
 * Turns the server's reply to a create-conversation request into a stored Conversation and reports
 * it. The reply's r field picks the path: 0 and 2 are success shapes with different layouts, and
 * any other value becomes a MilatroError for the callback waiting under requestId. On success it
 * upserts each participant into ChatDatabase and, for r 2, derives the last message's state from
 * participants' sequence numbers. It then inserts or updates the conversation row and calls the
 * request's CallbackListener and the client's change listener, in that order.
 */
package app.events;

import app.chat.db.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import socket.packet.Packet;

/**
 * Holds the packet and client for one reply; a new task is built per packet, so its fields are not
 * shared between replies.
 */
public class CreateConversationTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public CreateConversationTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        // parseData must run first, because the getInt, get and json reads below rely on it.
        packet.parseData();
        try {
            long lastSeq = 0;

            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The callback may be null. In that case the results are still stored and the change
            // listener still fires.
            CallbackListener listener = client.getCallbacks().get(requestId);

            // r 0 and r 2 both count as success but carry different layouts. r 0 puts the id under
            // convId and the participants at the top level; r 2 puts the id under group and most
            // other data inside info.
            if (r == 0 || r == 2) {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                String convId = null;
                if (r == 0) {
                    convId = packet.json == null ? null : packet.json.getString("convId");
                } else {
                    convId = packet.json == null ? null : packet.json.getString("group");
                }
                // localDbId ties the reply to a Conversation the client already holds in memory.
                // When one is found, that same object is filled in and returned; otherwise a fresh
                // one gets the id. optString turns a missing key into the empty string.
                String localDbId = packet.json != null ? packet.json.optString("localDbId", "") : null;
                Conversation conversation = client.getConversations().get(localDbId);
                if (conversation == null){
                    conversation = new Conversation();
                    conversation.setLocalId(localDbId);
                }

                String name = "", lastMsg = "", creator = "", text = "";
                long createAt = 0, updateAt = 0;
                String lastMsgId = null;

                int lastMsgType = packet.getIntOrDefault("lastMsgType", 0);
                String lastMsgSender = packet.json != null ? packet.json.optString("lastMsgSender", null) : null;
                boolean group = false;
                boolean distinct = false;
                List<User> participants = new ArrayList<>();
                short status = Message.State.SENT.getValue();

                group = packet.json != null ? packet.json.optBoolean("isGroup") : false;
                // getBoolean throws when distinct is absent, which ends the task in the catch with
                // no callback. isGroup uses optBoolean and defaults to false.
                distinct = packet.json != null ? packet.json.getBoolean("distinct") : false;
                JSONObject jsonLastMsg = (JSONObject) packet.get("lastMsg");

                long lastUpdate = 0L;
                // In the r 0 layout, lastMsg's content object gives the creator and group name,
                // and lastUpdate serves as both creation and update time.
                if (r == 0) {
                    text = jsonLastMsg.optString("content");
                    lastMsg = jsonLastMsg.getJSONObject("content").toString();
                    lastSeq = jsonLastMsg.optLong("seq");
                    lastMsgId = jsonLastMsg.optString("id");
                    JSONArray array = (JSONArray) packet.get("participants");
                    lastUpdate = packet.json != null ? packet.json.getLong("lastUpdate") : 0;
                    lastMsgType = jsonLastMsg.getInt("type");

                    JSONObject jsonLastMsgContent = jsonLastMsg.getJSONObject("content");
                    creator = jsonLastMsgContent.getString("creator");
                    name = jsonLastMsgContent.getString("groupName");

                    // Each participant is written as a User: inserted when getUser finds none and
                    // updated otherwise. A repeated reply therefore overwrites names and avatars
                    // rather than duplicating rows.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject partObj = array.getJSONObject(i);
                        String id = partObj.getString("user");
                        String displayName = partObj.optString("displayName");
                        String avatarUrl = partObj.optString("avatarUrl");
                        User user = new User(id);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        participants.add(user);
                        User userInDb = db.getUser(id);
                        if (userInDb == null) {
                            db.insertUser(user);
                        } else {
                            db.updateUser(user);
                        }
                    }

                    // The whole participant array goes to insertParticipants in one call. This
                    // path reads no sequence numbers, so status stays SENT.
                    db.insertParticipants(convId, array);
                    createAt = lastUpdate;
                    updateAt = lastUpdate;
                }

                // These track the highest received and seen positions, kept separately for the
                // current user and for everyone else. They start at 0, so participants that report
                // nothing higher leave them at 0.
                long maxSeqReceived = 0;
                long maxSeqSeen = 0;
                long maxSeqReceivedByOthers = 0;
                long maxSeqSeenByOthers = 0;
                // In the r 2 layout, the last message id and seq are top-level, while timestamps,
                // name, creator and participants come from info. isGroup from info replaces the
                // value read earlier.
                if (r == 2) {
                    lastMsg = jsonLastMsg.toString();
                    lastMsgId = packet.json != null ? packet.json.optString("lastMsgId", null) : null;
                    lastSeq = packet.json != null ? packet.json.getLong("seq") : 0;
                    JSONObject jsonInfo = (JSONObject) packet.get("info");
                    updateAt = jsonInfo.getLong("lastUpdate");
                    creator = jsonInfo.getString("creator");
                    createAt = jsonInfo.getLong("created");
                    name = jsonInfo.getString("name");
                    JSONArray array = jsonInfo.getJSONArray("participants");
                    group = jsonInfo.optBoolean("isGroup");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject partObj = array.getJSONObject(i);
                        String id = partObj.getString("user");
                        String displayName = partObj.optString("displayName");
                        String avatarUrl = partObj.optString("avatarUrl");
                        long lastMsgSeqReceived = partObj.getLong("lastMsgSeqReceived");
                        long lastMsgSeqSeen = partObj.getLong("lastMsgSeqSeen");
                        String role = partObj.optString("role");
                        // Rows are upserted through isParticipant. Existing rows only get their
                        // two seq values updated, so the role in the reply is written only for new
                        // participants.
                        if (db.isParticipant(convId, id)) {
                            db.updateParticipantSeqs(convId, id, lastMsgSeqReceived, lastMsgSeqSeen);
                        } else {
                            db.insertParticipant(convId, id, lastMsgSeqReceived, lastMsgSeqSeen, role);
                        }
                        User user = new User(id);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        participants.add(user);
                        User userInDb = db.getUser(id);
                        if (userInDb == null) {
                            db.insertUser(user);
                        } else {
                            db.updateUser(user);
                        }
                        // The maxima are split by comparing against client.getUserId(); an equal
                        // id counts as the current user.
                        if (!id.equals(client.getUserId())) {
                            if (lastMsgSeqReceived > maxSeqReceivedByOthers) {
                                maxSeqReceivedByOthers = lastMsgSeqReceived;
                            }
                            if (lastMsgSeqSeen > maxSeqSeenByOthers) {
                                maxSeqSeenByOthers = lastMsgSeqSeen;
                            }
                        } else {
                            if (lastMsgSeqReceived > maxSeqReceived) {
                                maxSeqReceived = lastMsgSeqReceived;
                            }
                            if (lastMsgSeqSeen > maxSeqSeen) {
                                maxSeqSeen = lastMsgSeqSeen;
                            }
                        }
                    }

                    // for message type 1 the state follows the current user's seen position
                    if (lastMsgType == 1) {
                        status = lastSeq <= maxSeqSeen ? Message.State.READ.getValue() : Message.State.DELIVERED.getValue();
                    } else {
                        // Otherwise status starts from SENT, rises to DELIVERED when another
                        // participant has received up to lastSeq, and then to READ when another
                        // has seen it; the READ check runs last so it wins. Example: lastSeq 5,
                        // others received 7 and saw 4 gives DELIVERED. If others saw 6, the result
                        // is READ. If others received only 3, it stays SENT.
                        status = lastSeq <= maxSeqReceivedByOthers ? Message.State.DELIVERED.getValue() : status;
                        status = lastSeq <= maxSeqSeenByOthers ? Message.State.READ.getValue() : status;
                    }
                }
                conversation.setConversationId(convId);
                conversation.setClientId(client.getUserId());
                conversation.setLastMsgType(lastMsgType);
                conversation.setCreator(creator);
                conversation.setCreateAt(createAt);
                conversation.setText(text);
                conversation.setUpdateAt(updateAt);
                conversation.setLastMsgSender(lastMsgSender);
                conversation.setName(name);
                conversation.setGroup(group);
                conversation.setDistinct(distinct);
                conversation.setParticipants(participants);
                conversation.setLastMessageSeq(lastSeq);
                conversation.setLastMsgId(lastMsgId);
                conversation.setLastMsg(lastMsg);
                // lastMsgSeqReceived is given lastSeq, the same value as the last message seq.
                conversation.setLastMsgSeqReceived(lastSeq);
                conversation.setLastMsgState(status);
                // The row is keyed by convId and the current user. An existing row keeps its db id
                // and category, since the freshly built object carries neither.
                Conversation conversationInDb = db.getConversation(convId, client.getUserId());
                if (conversationInDb == null) {
                    long id = db.insertConversation(conversation);
                    // insertConversation returns a long, which is narrowed to int here.
                    conversation.setDbId((int) id);
                } else {
                    conversation.setDbId(conversationInDb.getDbId());
                    conversation.setCategory(conversationInDb.getCategory());
                    db.updateConversation(conversation);
                }
                if (listener != null) {
                    // The callback receives the same object that was written to the database.
                    listener.onSuccess(conversation);
                }
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                if (changeEventListenter != null) {
                    // The change is reported as INSERT on both the insert branch and the update
                    // branch.
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                }
            } else {
                if (listener != null) {
                    // Any r other than 0 or 2 is passed through as the error code.
                    listener.onError(new MilatroError(r, "Failed to create a conversation"));
                }
            }
        } catch (JSONException e) {
            // A missing required field lands here, possibly after some user and participant writes
            // are already done; neither listener is called.
            e.printStackTrace();
        }
    }
}
