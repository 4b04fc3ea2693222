/*
 * Processes the server's list of conversations for a pending request and reports the result to the
 * callback registered under the packet's requestId. A nonzero result code ends in onError.
 * Otherwise each entry of "listConvs" becomes a Conversation, and its users, participants and
 * sequence numbers are written to ChatDatabase. Each conversation is then merged with any stored
 * copy, and the merged list is sorted newest first and delivered through onSuccess. The work is a
 * Runnable, so it runs on whatever thread executes it.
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
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListTask implements Runnable {

    private final Packet packet;
    private final MilatroClient client;

    public ConversationListTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        CallbackListener listener = null;

        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The listener is fetched before r is checked so both outcomes can report through it;
            // when it is null the database is still updated but nothing is delivered.
            listener = client.getCallbacks().get(requestId);
            List<Conversation> conversationList = new ArrayList<>();
            // A nonzero r is passed back as the error code, and in that case nothing is written to
            // the database.
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }
                return;
            }

            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            JSONArray listConversationArray = (JSONArray) packet.get("listConvs");
            // Required keys are read with get* calls, which throw JSONException when absent. That
            // aborts the whole loop: conversations already written stay in the database and the
            // listener gets onError.
            for (int i = 0; i < listConversationArray.length(); i++) {
                JSONObject convObject = listConversationArray.getJSONObject(i);

                String convId = convObject.getString("convId");
                // Keys read with opt* are optional and fall back to a default instead of throwing.
                String localId = convObject.optString("localDbId", null);
                long lastTimeNewMsg = convObject.getLong("lastTimeNewMsg");
                int lastMsgType = convObject.getInt("lastMsgType");
                int convUnread = convObject.getInt("unread");
                long updateAt = convObject.getLong("lastUpdate");
                long createAt = convObject.getLong("created");
                JSONObject lastMsgObject = convObject.getJSONObject("lastMsg");
                String creator = convObject.getString("creator");
                String lastMsgContent = lastMsgObject.optString("content", "");
                // For last-message type 100 the whole lastMsg object is kept as the content
                // instead of only its "content" field.
                if (lastMsgType == Message.TYPE_NOTIFICATION) {
                    lastMsgContent = lastMsgObject.toString();
                }
                boolean isGroup = convObject.getBoolean("isGroup");
                // Only group conversations read isDistinct; for non-group conversations it stays
                // true.
                boolean isDistinct = true;
                if (isGroup) {
                    isDistinct = convObject.optBoolean("isDistinct", true);
                }
                String lastMsgSender = convObject.optString("lastMsgSender");
                String name = convObject.getString("convName");
                JSONArray participantArray = convObject.getJSONArray("participants");
                long convLastSeq = convObject.getLong("convLastSeq");
                String lastMsgId = convObject.optString("lastMsgId");
                long lastMsgSeq = convObject.optLong("lastMsgSeqReceived");
                // Starts as SENT and may be raised to DELIVERED or READ after the participant scan
                // below.
                short lastMsgStatus = Message.State.SENT.getValue();
                String pinnedConversation = convObject.optString("pinMsgId", "");
                int channelType = convObject.optInt("channelType");
                boolean isEnd = convObject.optBoolean("ended");

                Conversation convGot = new Conversation();
                convGot.setConversationId(convId);
                convGot.setLocalId(localId);
                convGot.setLastTimeNewMsg(lastTimeNewMsg);
                convGot.setLastMsgType(lastMsgType);
                convGot.setTotalUnread(convUnread);
                convGot.setUpdateAt(updateAt);
                convGot.setText(lastMsgContent);
                convGot.setGroup(isGroup);
                convGot.setDistinct(isDistinct);
                convGot.setLastMsgSender(lastMsgSender);
                convGot.setName(name);
                convGot.setLastMessageSeq(convLastSeq);
                convGot.setLastMsgId(lastMsgId);
                convGot.setLastMsgSeqReceived(lastMsgSeq);
                convGot.setPinnedMsgId(pinnedConversation);
                convGot.setChannelType(channelType);
                convGot.setEnded(isEnd);

                int state = 1;  // set to 0 when the current user is among the participants
                List<User> participantList = new ArrayList<>();
                // Maxima are tracked separately for the current user and for everyone else; they
                // start at 0, so with no other participants the others' maxima stay 0.
                long myMaxSeqReceived = 0;
                long mySeqSeen = 0;
                long othersMaxSeqReceived = 0;
                long othersMaxSeqSeen = 0;
                for (int j = 0; j < participantArray.length(); j++) {
                    JSONObject participantObject = participantArray.getJSONObject(j);

                    String id = participantObject.getString("user");
                    if (id.equals(client.getUserId())) {
                        state = 0;
                    }
                    long participantSeqReceived = participantObject.getLong("lastMsgSeqReceived");
                    long participantSeqSeen = participantObject.getLong("lastMsgSeqSeen");
                    String role = participantObject.optString("role");

                    if (!id.equals(client.getUserId())) {
                        if (participantSeqReceived > othersMaxSeqReceived) {
                            othersMaxSeqReceived = participantSeqReceived;
                        }
                        if (participantSeqSeen > othersMaxSeqSeen) {
                            othersMaxSeqSeen = participantSeqSeen;
                        }
                    } else {
                        if (participantSeqReceived > myMaxSeqReceived) {
                            myMaxSeqReceived = participantSeqReceived;
                        }
                        if (participantSeqSeen > mySeqSeen) {
                            mySeqSeen = participantSeqSeen;
                        }
                    }

                    String participantName = participantObject.optString("displayName", "");
                    String participantAvatarUrl = participantObject.optString("avatarUrl", "");
                    // Users are upserted: an existing row is updated, otherwise a new User is
                    // inserted. Name, avatar and role are overwritten from the server each time,
                    // even with their defaults.
                    User user = db.getUser(id);
                    boolean isExistUser = true;
                    if (user == null) {
                        user = new User(id);
                        isExistUser = false;
                    }
                    user.setName(participantName);
                    user.setAvatarUrl(participantAvatarUrl);
                    user.setRole(role);

                    if (isExistUser) {
                        db.updateUser(user);
                    } else {
                        db.insertUser(user);
                    }
                    // check conv participant
                    if (db.isParticipant(convId, id)) {
                        db.updateParticipantSeqs(convId, id, participantSeqReceived, participantSeqSeen);
                    } else {
                        db.insertParticipant(convId, id, participantSeqReceived, participantSeqSeen, role);
                    }

                    participantList.add(user);

                }

                // Example for the else branch: with convLastSeq 10, others' received max 10 and
                // others' seen max 8, the status is DELIVERED; a seen max of 12 makes it READ, and
                // a received max of 9 with seen 8 leaves it SENT.
                if (lastMsgType == 1) {
                    lastMsgStatus = Message.State.DELIVERED.getValue();
                    if (convLastSeq <= mySeqSeen) {
                        lastMsgStatus = Message.State.READ.getValue();
                    }
                } else {
                    if (convLastSeq <= othersMaxSeqReceived) {
                        lastMsgStatus = Message.State.DELIVERED.getValue();
                    }
                    if (convLastSeq <= othersMaxSeqSeen) {
                        lastMsgStatus = Message.State.READ.getValue();
                    }
                }

                // update message states
                db.updateMessageState(1, othersMaxSeqReceived, convId, client.getUserId(), 0);
                // Both updates use the maxima over other participants only, so the current user's
                // own sequence numbers never feed them.
                db.updateMessageState(2, othersMaxSeqSeen, convId, client.getUserId(), 0);

                convGot.setParticipants(participantList);
                convGot.setCreator(creator);
                convGot.setCreateAt(createAt);
                convGot.setClientId(client.getUserId());
                convGot.setLastMsg(lastMsgObject.toString());
                convGot.setLastMsgState(lastMsgStatus);
                convGot.setState(state);

                // The stored copy is looked up per convId and current user to decide between an
                // insert and a merge.
                Conversation existConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                if (existConv == null) {
                    // The long returned by insertConversation is narrowed to int and passed to setDbId()
                    // on the new conversation.
                    int dbId = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(convGot);
                    convGot.setDbId(dbId);
                    conversationList.add(convGot);
                } else {
                    // The stored conversation's getDbId() value is carried over to convGot so the server
                    // copy keeps it whether or not it is saved.
                    convGot.setDbId(existConv.getDbId());
                    // Ties go to the server copy. Example: stored updateAt 500 and server 600
                    // saves and returns the server copy; stored 700 returns the stored copy and
                    // leaves the database unchanged.
                    if (existConv.getUpdateAt() <= convGot.getUpdateAt()) {
                        ChatDatabase.getInstance(client.getContext()).updateConversation(convGot);
                        conversationList.add(convGot);
                    } else {
                        conversationList.add(existConv);
                    }
                    String existLocalId = existConv.getLocalId();
                    // check and update newest local Id with server local Id
                    if (localId != null && existLocalId != null && !localId.equals(existLocalId)) {
                        ChatDatabase.getInstance(client.getContext()).updateConvLocalId(existLocalId, localId);
                    }
                }
            }

            // Sorting happens after every entry has been merged, so the order reflects whichever
            // copy was kept for each conversation.
            Collections.sort(conversationList, new UpdateTimeComparator());
            if (listener != null) {
                listener.onSuccess(conversationList);
            }

        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to load conversations"));
            }
        }
    }
}
