/*
 * Turns an incoming chat-message packet into a stored Message and notifies the app, running on the
 * executor thread. The steps run in order: upsert the sender as a User, make sure both sender and
 * local user are participants, decode the type-specific payload, and build the Message. If the
 * message comes from someone else, a delivery report is sent. The message is then inserted, the
 * conversation is refetched from the server, and an INSERT change is emitted. A JSONException at
 * any step aborts the rest, so earlier database writes stay and later ones never happen.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatDatabase;
import app.chat.util.ChatUtils;
import app.core.SdkState;
import org.json.JSONException;
import org.json.JSONObject;
import socket.packet.Packet;

public class MessageReceivedTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;
    
    public MessageReceivedTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            String from = packet.json != null ? packet.json.getString("from") : null;
            String displayName = packet.json != null ? packet.json.optString("displayName", "") : null;
            String avatarUrl = packet.json != null ? packet.json.optString("avatarUrl", "") : null;
            boolean isUserExisted;
            // Whether the sender is already stored decides how the profile fields below are
            // merged. A new user takes whatever the packet sent, even empty strings.
            User user = db.getUser(from);
            if (user == null) {
                isUserExisted = false;
                user = new User(from);
            } else {
                isUserExisted = true;
            }
            // For a known user, a blank displayName or avatarUrl keeps the stored value, so a
            // packet without profile data never wipes it. For example, a stored name with an
            // incoming displayName of "  " stays unchanged.
            user.setName(isUserExisted && displayName.trim().length() == 0 ? user.getName() : displayName);
            user.setAvatarUrl(isUserExisted && avatarUrl.trim().length() == 0 ? user.getAvatarUrl() : avatarUrl);
            if (isUserExisted) {
                // An existing user row is rewritten only when at least one of the two fields is
                // non-blank, which skips the write when the packet carries no profile data.
                if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                    db.updateUser(user);
                }
            } else {
                db.insertUser(user);
            }

            String convId = packet.json != null ? packet.json.getString("convId") : null;
            String id = packet.json != null ? packet.json.getString("msgId") : null;
            long createdAt = packet.json != null ? packet.json.getLong("createdTime") : 0;
            long sequence = packet.json != null ? packet.json.getLong("seq") : 0;
            int type = packet.getInt("type");
            JSONObject jobjMessage = (JSONObject) packet.get("message");
            // 1 when the message comes from another user, 0 when it is our own
            int msgType = from.equals(client.getUserId()) ? Message.MESSAGE_TYPE_SEND : Message.MESSAGE_TYPE_RECEIVE;

            // A sender not yet in the conversation is added as a member, with this message's
            // sequence in both sequence arguments.
            if (!db.isParticipant(convId, from)) {
                db.insertParticipant(convId, from, sequence, sequence, "member");
            }
            // When absent, the local user is added with 0 as the second sequence argument. When
            // already present, updateParticipantReceivedSeq runs only for MESSAGE_TYPE_RECEIVE, so
            // the user's own messages leave that sequence as it was.
            if (!db.isParticipant(convId, client.getUserId())) {
                db.insertParticipant(convId, client.getUserId(), sequence, 0, "member");
            } else if (msgType == Message.MESSAGE_TYPE_RECEIVE) {
                db.updateParticipantReceivedSeq(convId, client.getUserId(), sequence);
            }

            String convName = packet.json != null ? packet.json.optString("convName", "") : null;
            List<User> participants = new ArrayList<>();
            double latitude = 0D;
            double longitude = 0D;
            String thumbnailUrl = "";
            String contact = "";
            String filename = "";
            long length = 0;
            int duration = 0;
            float ratio = 0;
            String fileUrl = "";
            String stickerCategory = "";
            String stickerName = "";
            // Plain content is the default text. Notification and conversation create or rename
            // types overwrite it with the whole message JSON as a string. The other typed cases
            // keep it and fill their own fields.
            String content = jobjMessage.optString("content", "");
            // Each typed case reads a nested object named after the type using getString, getInt,
            // getDouble or getLong, so any missing field throws and drops the message. Types
            // outside these cases keep only content.
            switch (type) {
                case Message.TYPE_NOTIFICATION:
                    content = jobjMessage.toString();
                    break;
                case Message.TYPE_PHOTO: {
                    JSONObject jobjDetail = jobjMessage.getJSONObject("photo");
                    ratio = (float) jobjDetail.getDouble("ratio");
                    fileUrl = jobjDetail.getString("filePath");
                    thumbnailUrl = jobjDetail.getString("thumbnail");
                }
                break;
                case Message.TYPE_VIDEO: {
                    JSONObject jobjDetail = jobjMessage.getJSONObject("video");
                    ratio = (float) jobjDetail.getDouble("ratio");
                    fileUrl = jobjDetail.getString("filePath");
                    duration = jobjDetail.getInt("duration");
                    thumbnailUrl = jobjDetail.getString("thumbnail");
                }
                break;
                case Message.TYPE_AUDIO: {
                    JSONObject jobjDetail = jobjMessage.getJSONObject("audio");
                    fileUrl = jobjDetail.getString("filePath");
                    duration = jobjDetail.getInt("duration");
                }
                break;
                case Message.TYPE_FILE: {
                    JSONObject jobjDetail = jobjMessage.getJSONObject("file");
                    fileUrl = jobjDetail.getString("filePath");
                    filename = jobjDetail.getString("filename");
                    length = jobjDetail.getLong("length");
                }
                break;
                case Message.TYPE_CREATE_CONVERSATION:
                case Message.TYPE_RENAME_CONVERSATION:
                    content = jobjMessage.toString();
                    break;
                case Message.TYPE_LOCATION: {
                    JSONObject jobjDetail = jobjMessage.getJSONObject("location");
                    latitude = jobjDetail.getDouble("lat");
                    longitude = jobjDetail.getDouble("lon");
                }
                break;
                // jobjDetail is declared in this case without braces, so its scope reaches the
                // sticker case, which reassigns it rather than declaring a new variable.
                case Message.TYPE_CONTACT:
                    JSONObject jobjDetail = jobjMessage.getJSONObject("contact");
                    contact = jobjDetail.getString("vcard");
                    break;
                case Message.TYPE_STICKER:
                    jobjDetail = jobjMessage.getJSONObject("sticker");
                    stickerCategory = jobjDetail.getString("category");
                    stickerName = jobjDetail.getString("name");
                    break;
                default:
                    break;
            }
            final Message message = new Message();
            message.setConversationId(convId);
            message.setId(id);
            message.setCreatedAt(createdAt);
            message.setSenderId(from);
            message.setSequence(sequence);
            message.setText(content);
            message.setType(type);
            message.setMsgType(msgType);
            // Messages with MESSAGE_TYPE_RECEIVE start as DELIVERED, and the user's own messages
            // start as SENT.
            message.setState(msgType == Message.MESSAGE_TYPE_RECEIVE ? Message.State.DELIVERED : Message.State.SENT);
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFileUrl(fileUrl);
            message.setThumbnailUrl(thumbnailUrl);
            message.setDuration(duration);
            message.setImageRatio(ratio);
            message.setContact(contact);
            message.setFileName(filename);
            message.setFileLength(length);
            message.setClientId(client.getUserId());
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);

            // metadata is optional. Without it, setCustomData is never called and the Message
            // keeps its default custom data.
            JSONObject metadata = jobjMessage.optJSONObject("metadata");
            if (metadata != null) {
                message.setCustomData(metadata);
            }

            if (msgType == Message.MESSAGE_TYPE_RECEIVE) {
                int requestId;
                // Incrementing under SdkState.lock gives each report a distinct requestId when
                // tasks run concurrently, provided every increment of startTime takes the same
                // lock.
                synchronized (SdkState.lock) {
                    requestId = ++SdkState.startTime;
                }
                ChatUtils.sendReportMessage(client, requestId, message, 1);
            }

            ChatDatabase.getInstance(client.getContext()).insertMessage(message);

            ChangeEventListenter changeListener = client.getChangeEventListener();
            // This lookup runs after the insert and only chooses the callback. A stored
            // conversation leads to an UPDATE event and a new one to an INSERT event, both emitted
            // from the server's answer.
            Conversation conversation = db.getConversation(convId, client.getUserId());
            CallbackListener callback;
            if (conversation != null) {
                callback = new ConversationUpdateCallback(changeListener);
            } else {
                callback = new ConversationInsertCallback(changeListener);
            }
            // The change listener is read once above and shared by the callback and the message
            // event below. If it is null, neither emits anything.
            client.getConversationFromServer(convId, callback);
            if (changeListener != null) {
                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, message);
                changeListener.onChangeEvent(change);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
