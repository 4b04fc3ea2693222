/*
 * Loads a page of conversation history from a server reply, writes every message into the local
 * chat database and returns the messages to the caller's CallbackListener. `handle` only queues a
 * `MessageHistoryTask`, and `run` does all the parsing and database work. `run` first reads the
 * other participants' and the current user's received and seen sequence numbers from the
 * participants table. It then inserts or updates each message, giving it a delivery state from
 * those numbers. Finally it sorts the batch by time, may send a report for the newest qualifying
 * message, and calls the listener once with the whole list.
 */
package app.events;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import app.chat.db.ChatDatabase;
import app.chat.util.ChatUtils;
import socket.packet.Packet;

public class MessageHistoryHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // No parsing or database access happens here; the task handed to execute does it all in
        // its own run.
        client.getExecutor().execute(new MessageHistoryTask(packet, client));
    }

    /**
     * Holds the raw packet and the client so that run can parse the packet and reach the database,
     * listener table and user id later.
     */
    private static class MessageHistoryTask implements Runnable {
        private final Packet packet;
        private final MilatroClient client;

        private MessageHistoryTask(Packet packet, MilatroClient client) {
            this.packet = packet;
            this.client = client;
        }

        @Override
        public void run() {
            // parseData must run before any getInteger, get or json access, since those read the
            // parsed form of the packet.
            packet.parseData();
            CallbackListener listener = null;
            try {
                int r = packet.getInt("r");
                int requestId = packet.getInt("requestId");
                // The listener is looked up by the request id echoed in the reply and cast to
                // CallbackListener; a null result just means no callback is made.
                listener = client.getCallbacks().get(requestId);
                if (r == 0) {
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());

                    ArrayList<Message> messages = new ArrayList<>();
                    // convId is null when the packet has no parsed json body, and the conversation
                    // lookup below then gets a null id.
                    String convId = packet.json != null ? packet.json.getString("convId") : null;

                    // All four sequence marks stay 0 when the conversation is not stored locally,
                    // so own messages remain SENT and incoming ones DELIVERED.
                    long otherLastReceivedSeq = 0;
                    long otherLastSeenSeq = 0;
                    long userLastReceivedSeq = 0;
                    long userLastSeenSeq = 0;
                    if (db.getConversation(convId, client.getUserId()) != null) {
                        // Ordering DESC and reading only the first row gives the highest received
                        // sequence across all other participants, for example 9 when two others
                        // hold 4 and 9.
                        Cursor cursor = db.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            otherLastReceivedSeq = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        cursor = db.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            otherLastSeenSeq = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // The same queries filtered on user_id = current user read the user's own
                        // received and seen marks.
                        cursor = db.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            userLastReceivedSeq = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        cursor = db.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            userLastSeenSeq = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Each entry must carry id, created, user, seq, type and content; a missing
                    // one makes getString, getLong or getJSONObject throw and ends the whole
                    // batch with onError.
                    JSONArray msgs = (JSONArray) packet.get("msgs");
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject jsonMsg = msgs.getJSONObject(i);
                        String localDbId = jsonMsg.optString("localDbId");
                        String id = jsonMsg.getString("id");
                        long created = jsonMsg.getLong("created");
                        String sender = jsonMsg.getString("user");
                        long sequence = jsonMsg.getLong("seq");
                        int type = jsonMsg.getInt("type");
                        ArrayList<String> mentions = new ArrayList<>();
                        JSONObject jContent = jsonMsg.getJSONObject("content");
                        // The text comes from content.content, and an empty or whitespace-only
                        // value falls back to content.text, which is "" when absent.
                        String content = jContent.optString("content", "");
                        if (content.equals("") || content.trim().length() == 0) {
                            content = jContent.optString("text");
                        }
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String filePath = "";
                        String fileName = "";
                        String thumbnail = "";
                        long length = 0;
                        int duration = 0;
                        float ratio = 0.0f;
                        String contact = "";
                        String stickerCategory = "";
                        String stickerName = "";
                        // Each case pulls its extra fields from a nested object inside content; a
                        // type not listed keeps the empty or zero defaults above.
                        switch (type) {
                            case Message.TYPE_NOTIFICATION:
                                // For these types the stored text is the entire content object
                                // serialised as JSON, replacing any text read earlier.
                                content = jContent.toString();
                                jContent.getInt("type");
                                break;
                            case Message.TYPE_PHOTO:
                                JSONObject jPht = jContent.getJSONObject("photo");
                                ratio = (float) jPht.optDouble("ratio");
                                filePath = jPht.getString("filePath");
                                break;
                            case Message.TYPE_VIDEO:
                                JSONObject jVideo = jContent.getJSONObject("video");
                                ratio = (float) jVideo.optDouble("ratio");
                                duration = jVideo.optInt("duration");
                                filePath = jVideo.getString("filePath");
                                thumbnail = jVideo.getString("thumbnail");
                                break;
                            case Message.TYPE_AUDIO:
                                JSONObject jAudio = jContent.getJSONObject("audio");
                                filePath = jAudio.getString("filePath");
                                duration = jAudio.optInt("duration");
                                break;
                            case Message.TYPE_FILE:
                                JSONObject jFile = jContent.getJSONObject("file");
                                filePath = jFile.getString("filePath");
                                fileName = jFile.getString("filename");
                                length = jFile.getLong("length");
                                break;
                            case Message.TYPE_CREATE_CONVERSATION:
                            case Message.TYPE_RENAME_CONVERSATION:
                                content = jContent.toString();
                                break;
                            case Message.TYPE_LOCATION:
                                JSONObject jLocation = jContent.getJSONObject("location");
                                latitude = jLocation.getDouble("lat");
                                longitude = jLocation.getDouble("lon");
                                break;
                            case Message.TYPE_CONTACT:
                                JSONObject jContact = jContent.getJSONObject("contact");
                                contact = jContact.getString("vcard");
                                break;
                            case Message.TYPE_STICKER:
                                JSONObject jSticker = jContent.getJSONObject("sticker");
                                stickerCategory = jSticker.getString("category");
                                stickerName = jSticker.getString("name");
                                break;
                        }

                        boolean isDeleted = jsonMsg.optInt("deletedStatus", 0) != 0;
                        // An existing row is matched by conversation and server id, so replaying
                        // the same history updates rows instead of duplicating them.
                        Message message = db.getMessageByIds(convId, id, client.getUserId(), false);
                        boolean messageExists = true;
                        if (message == null) {
                            message = new Message();
                            messageExists = false;
                        }

                        // Every field is overwritten from the packet, including on a message
                        // already in the database.
                        message.setConversationId(convId);
                        message.setLocalId(localDbId);
                        message.setId(id);
                        message.setCreatedAt(created);
                        message.setSenderId(sender);
                        message.setSequence(sequence);
                        message.setText(content);
                        message.setType(type);
                        message.setLatitude(latitude);
                        message.setLongitude(longitude);
                        message.setFileUrl(filePath);
                        message.setThumbnailUrl(thumbnail);
                        message.setDuration(duration);
                        message.setImageRatio(ratio);
                        message.setContact(contact);
                        message.setFileName(fileName);
                        message.setFileLength(length);
                        message.setClientId(client.getUserId());
                        message.setStickerCategory(stickerCategory);
                        message.setStickerName(stickerName);

                        // Own message with seq 7, other received 9, other seen 5: it starts SENT,
                        // becomes DELIVERED because 7 <= 9, and stays DELIVERED because 7 > 5. The
                        // later check wins, so READ overrides DELIVERED.
                        if (sender.equals(client.getUserId())) {
                            message.setMsgType(Message.MESSAGE_TYPE_SEND);
                            message.setState(Message.State.SENT);

                            if (sequence <= otherLastReceivedSeq) {
                                message.setState(Message.State.DELIVERED);
                            }

                            if (sequence <= otherLastSeenSeq) {
                                message.setState(Message.State.READ);
                            }
                        } else {
                            // A message from someone else is at least DELIVERED and becomes READ
                            // once its seq is at or below the current user's own seen mark.
                            message.setMsgType(Message.MESSAGE_TYPE_RECEIVE);
                            message.setState(Message.State.DELIVERED);

                            if (sequence <= userLastSeenSeq) {
                                message.setState(Message.State.READ);
                            }
                        }

                        // Without a metadata object setCustomData is not called, so a message
                        // loaded from the database keeps its earlier custom data.
                        JSONObject customData = jContent.optJSONObject("metadata");
                        if (customData != null) {
                            message.setCustomData(customData);
                        }

                        message.setDeleted(isDeleted);

                        // Each message is written as soon as it is built, so messages already
                        // saved stay saved if a later entry throws.
                        if (messageExists) {
                            db.updateMessageContent(message);
                        } else {
                            db.insertMessage(message);
                        }

                        messages.add(message);
                    }

                    // Sorting happens after all writes and only affects the list order handed to
                    // the listener and the search below.
                    Collections.sort(messages, new MessageTimeComparator());

                    Message lastMsg = null;
                    // Scanning from the end of the ascending list finds the newest message whose
                    // getMsgType() is 1.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).getMsgType() == Message.MESSAGE_TYPE_RECEIVE) {
                            lastMsg = messages.get(i);
                            break;
                        }
                    }

                    // A report goes out only when that message is newer than the user's stored
                    // received mark. With mark 0 (for example a conversation not stored locally)
                    // any positive sequence triggers it.
                    if (lastMsg != null && lastMsg.getSequence() > userLastReceivedSeq) {
                        ChatUtils.sendReportMessage(client, requestId, lastMsg, 1);
                    }

                    // The listener receives the sorted list even when it is empty.
                    if (listener != null) {
                        listener.onSuccess(messages);
                    }
                } else {
                    if (listener != null) {
                        // The server's r value becomes the error code.
                        listener.onError(new MilatroError(r, "Failed to load messages"));
                    }
                }
            } catch (JSONException e) {
                // A JSONException anywhere stops processing, and the listener then gets onError.
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(new MilatroError(-1, "Failed to load messages"));
                }
            }
        }

        /**
         * Orders messages ascending by getCreatedAt, using getTimestamp() in place of a zero creation time.
         * Equal times return 0.
         */
        private static class MessageTimeComparator implements java.util.Comparator<Message> {
            @Override
            public int compare(Message a, Message b) {
                long aTime = a.getCreatedAt();
                if (aTime == 0) {
                    aTime = a.getTimestamp();
                }

                long bTime = b.getCreatedAt();
                if (bTime == 0) {
                    bTime = b.getTimestamp();
                }

                if (aTime > bTime) {
                    return 1;
                } else if (aTime < bTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
