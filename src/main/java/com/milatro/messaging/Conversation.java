/*
 * Holds one chat conversation's state in public fields with getters and setters, and issues
 * requests about it. Most server calls follow the same steps. They take the next id from the
 * shared counter SdkState.startTime under SdkState.lock. They register the listener under that id,
 * in the client's callback map for list results or in SdkState.statusListeners for status-only
 * calls. Then they build a Packet or hand off to a ChatUtils sender. Local reads and deletes run
 * on the client's executor against ChatDatabase, filtered by conversation_id and by clientId as
 * user_id. sendMessage prepares and stores the message, updates this object and its conversations
 * row, then uploads or sends.
 */
package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import app.core.FileUploadTask;
import app.core.SdkState;
import app.chat.db.ChatDatabase;
import app.chat.db.MessageComparator;
import socket.packet.ChatRequestType;
import socket.packet.Packet;
import app.chat.util.ChatUtils;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sendMessage's runnable writes text, lastMsgType, lastMsgSender, updateAt, lastTimeNewMsg and
 * lastMsgState on the executor thread, so these fields can change after sendMessage has returned.
 */
public class Conversation implements Serializable, MilatroObject {
    public static final int STATE_LEFT = 1;
    public int dbId;
    /**
     * Sent as convId in every packet built here and bound as conversation_id in the local queries;
     * getId returns it.
     */
    public String conversationId;
    /**
     * Copied onto each sent message as its conversation local id.
     */
    public String localId;
    public int category;
    public String name;
    public int channelType;
    public int state;
    public boolean distinct;
    public boolean ended;
    /**
     * Bound as user_id in the messages and conversations queries in this class, so local rows are
     * scoped per account; sendMessage also copies it onto the message.
     */
    public String clientId;
    public String creator;
    public long createAt;
    public long updateAt;
    /**
     * Last-message preview: sendMessage replaces it with the new message's text, a type label or a
     * file name, and writes it to last_message_text.
     */
    public String text;
    public int totalUnread;
    /**
     * delete compares this with the highest locally stored sequence and sends the larger of the
     * two.
     */
    public long lastMessageSeq;
    public boolean group;
    public long lastMsgSeqReceived;
    public String lastMsgId;
    /**
     * Holds a Message.State as its int value; sendMessage stores SENDING's value here.
     */
    public int lastMsgState;
    public long lastTimeNewMsg;
    /**
     * May be null; addParticipant creates it on first use and getParticipants never returns null.
     */
    public List<User> participants;
    public String lastMsg;
    public String lastMsgSender;
    public int lastMsgType;
    public String pinnedMsgId;

    public int memberRole;

    /**
     * Asks for specific messages by id; the result list is delivered to callbackListener, which is
     * registered in the client's callback map under the new request id.
     */
    public void getMessages(MilatroClient milatroClient, String[] ids, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        // The counter is shared by every request in the SDK; incrementing it under the lock gives
        // concurrent callers distinct ids, and that id keys the listener maps so a reply can be
        // routed back.
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        // Registered before the packet is queued, so a reply that arrives quickly still finds its
        // listener.
        milatroClient.getCallbacks().put(requestId, callbackListener);
        String convId = this.conversationId;
        Packet packet = new Packet(ChatRequestType.GET_MESSAGES_INFO);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        String msgIds = "";
        // Each pass rebuilds a builder from the current string and appends the next id with a
        // comma separator.
        for (int i = 0; i < ids.length; i++) {
            msgIds = ChatUtils.appendTo(ChatUtils.newStringBuilder(msgIds), ids[i], ",");
        }
        // Drops the final character of a non-empty result; an empty ids array sends an empty
        // msgIds string.
        msgIds = msgIds.length() > 0 ? msgIds.substring(0, msgIds.length() - 1) : msgIds;

        packet.put("msgIds", msgIds);
        // Without a signaling connection nothing is queued, and the callback stays in the map.
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().enqueue(packet);
        }
    }

    public int getCategory() {
        return category;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    /**
     * Creates the list lazily, so a conversation built without participants can still collect
     * them; duplicates are not checked.
     */
    public void addParticipant(User participant) {
        if (participants == null) participants = new ArrayList<>();
        participants.add(participant);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getParticipants;
     * null is accepted.
     */
    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * Sends only each user's id, taken from getUserId, as a JSON array; an empty list sends an
     * empty array. The result goes to callbackListener, and the local participants list is not
     * changed here.
     */
    public void addParticipants(MilatroClient milatroClient, List<User> users, CallbackListener<List<User>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        String convId = this.conversationId;
        Packet packet = new Packet(ChatRequestType.ADD_PARTICIPANTS);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            userIds.put(users.get(i).getUserId());
        }
        packet.put("userIds", userIds);
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().enqueue(packet);
        }
    }

    public long getLastMessageSeq() {
        return lastMessageSeq;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public int getMemberRole() {
        return memberRole;
    }

    public void setLastMsgState(int lastMsgState) {
        this.lastMsgState = lastMsgState;
    }

    public void setLastMessageSeq(long lastMessageSeq) {
        this.lastMessageSeq = lastMessageSeq;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public void setLastTimeNewMsg(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    /**
     * Group conversations are removed only from the local database and reported successful at once
     * without any packet. Other conversations are deleted on the server up to a sequence number
     * computed below.
     */
    public void delete(MilatroClient milatroClient, StatusListener statusListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (group) {
                    ChatDatabase.getInstance(milatroClient.getContext()).deleteConversation(conversationId, milatroClient.getUserId());
                    // Runs on the executor thread right after the local delete.
                    statusListener.onSuccess();
                } else {
                    ChatDatabase database = ChatDatabase.getInstance(milatroClient.getContext());
                    // Finds the highest sequence stored locally for this conversation and account;
                    // with no rows seq stays 0.
                    Cursor cursor = database.readableDb.rawQuery("SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1",
                            new String[]{conversationId, clientId});
                    long seq = 0L;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            seq = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Sends the larger of the local maximum and lastMessageSeq, so messages known
                    // only from the conversation record are covered too. Example: local 40 and
                    // field 42 give 42; local 45 and field 42 give 45.
                    long latestSeq = seq < lastMessageSeq ? lastMessageSeq : seq;
                    int requestId;
                    synchronized (SdkState.lock) {
                        requestId = ++SdkState.startTime;
                    }
                    // Status-only calls register in SdkState.statusListeners, not in the client's
                    // callback map.
                    SdkState.statusListeners.put(requestId, statusListener);
                    String convId = conversationId;
                    Packet packet = new Packet(ChatRequestType.CHAT_DELETE_CONVERSATION);
                    packet.put("requestId", requestId);
                    packet.put("seq", latestSeq);
                    packet.put("convId", convId);
                    if (milatroClient.getSignaling() != null) {
                        milatroClient.getSignaling().enqueue(packet);
                    }
                }
            }
        });
    }

    /**
     * Allocates the id and registers the listener on the executor thread, then passes the list to
     * ChatUtils.sendDeleteMessages; no local rows are touched in this method.
     */
    public void deleteMessages(final MilatroClient milatroClient, final List<Message> messages, final StatusListener statusListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (SdkState.lock) {
                    requestId = ++SdkState.startTime;
                }
                SdkState.statusListeners.put(requestId, statusListener);
                ChatUtils.sendDeleteMessages(requestId, milatroClient, conversationId, messages);
            }
        });
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    /**
     * Registers the listener and asks ChatUtils to send the end request for this conversation; the
     * ended field is not set here.
     */
    public void endChat(MilatroClient milatroClient, StatusListener statusListener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendEndChat(milatroClient, requestId, conversationId);
    }

    public void setTotalUnread(int totalUnread) {
        this.totalUnread = totalUnread;
    }

    public void setLastMsgSender(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public void setMemberRole(int memberRole) {
        this.memberRole = memberRole;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getClientId() {
        return clientId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public String getCreator() {
        return creator;
    }

    public String getId() {
        return conversationId;
    }

    /**
     * Reads synchronously on the calling thread, scoped to this conversation and clientId.
     */
    public Message getLastMessage(Context context) {
        return ChatDatabase.getInstance(context).getLatestMessage(conversationId, clientId);
    }

    /**
     * Passes 0 and Long.MAX_VALUE as the two range arguments with DESC order and limit, and all
     * three filter flags off.
     */
    public void getLastMessages(MilatroClient milatroClient, int limit, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, 0, Long.MAX_VALUE, limit, "DESC", 0, 0, false);
    }

    /**
     * Same request as the overload above, with the first two booleans sent as 1 or 0 and the third
     * passed through unchanged.
     */
    public void getLastMessages(MilatroClient milatroClient, int limit, boolean loadMsgSent, boolean loadMsgReceived, boolean loadRemoteSentMsg, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, 0, Long.MAX_VALUE, limit, "DESC", loadMsgSent ? 1 : 0, loadMsgReceived ? 1 : 0, loadRemoteSentMsg);
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public int getLastMsgState() {
        return lastMsgState;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Reads only the local database on the executor. The listener gets the newest limit rows by
     * server_created_at, re-sorted, or an empty list when nothing matches.
     */
    public void getLocalMessages(MilatroClient milatroClient, int limit, CallbackListener<List<Message>> listener) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (milatroClient == null) {
                    throw new MilatroException("MilatroClient is not initialized");
                }
                ChatDatabase database = ChatDatabase.getInstance(milatroClient.getContext());
                List<Message> messages = new ArrayList<>();
                // limit is bound as a string for LIMIT ?; SQLite treats a negative limit as no
                // upper bound.
                Cursor cursor = database.readableDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?",
                        new String[]{conversationId, clientId, String.valueOf(limit)});
                // SELECT * makes the indexes below follow the table's column order, so adding or
                // reordering columns in messages shifts every index here.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        message.placeholder(cursor.getInt(0));
                        message.setId(cursor.getString(1));
                        message.setLocalId(cursor.getString(2));
                        message.setConversationLocalId(cursor.getString(3));
                        message.setConversationId(cursor.getString(4));
                        message.setSenderId(cursor.getString(5));
                        message.setTimestamp(cursor.getLong(6));
                        message.setCreatedAt(cursor.getLong(7));
                        message.setUpdateAt(cursor.getLong(8));
                        // The state column holds the numeric state value
                        int stateValue = cursor.getInt(9);
                        // Values other than 1 to 4, including 0, fall back to INITIALIZE.
                        Message.State messageState = Message.State.INITIALIZE;
                        if (stateValue == 1) {
                            messageState = Message.State.SENDING;
                        } else if (stateValue == 2) {
                            messageState = Message.State.SENT;
                        } else if (stateValue == 3) {
                            messageState = Message.State.DELIVERED;
                        } else if (stateValue == 4) {
                            messageState = Message.State.READ;
                        }
                        message.setState(messageState);
                        message.setType(cursor.getInt(10));
                        message.setFilePath(cursor.getString(11));
                        message.setThumbnail(cursor.getString(12));
                        message.setLatitude(cursor.getDouble(13));
                        message.setLongitude(cursor.getDouble(14));
                        message.setAddress(cursor.getString(15));
                        message.setSequence(cursor.getLong(16));
                        message.setMsgType(cursor.getInt(17));
                        message.setText(cursor.getString(18));
                        message.setFileUrl(cursor.getString(19));
                        message.setThumbnailUrl(cursor.getString(20));
                        message.setDuration(cursor.getInt(21));
                        message.setImageRatio(cursor.getFloat(22));
                        message.setContact(cursor.getString(23));
                        message.setFileName(cursor.getString(24));
                        message.setFileLength(cursor.getLong(25));
                        message.setClientId(cursor.getString(26));
                        message.setStickerCategory(cursor.getString(27));
                        message.setStickerName(cursor.getString(28));
                        // A stored string that is not valid JSON is logged; the message then has
                        // no custom data but is still returned.
                        String customData = cursor.getString(29);
                        if (customData != null) {
                            try {
                                message.setCustomData(new JSONObject(customData));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Any non-zero value counts as deleted.
                        message.setDeleted(cursor.getInt(30) != 0);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
                // Closed whether or not any rows were read.
                if (cursor != null) {
                    cursor.close();
                }
                // The DESC query only picks which rows are kept; the order the caller sees is
                // MessageComparator's.
                Collections.sort(messages, new MessageComparator());
                // Called on the executor thread.
                listener.onSuccess(messages);
            }
        });
    }

    /**
     * Passes startSeq and Long.MAX_VALUE as the range arguments with ASC order, the counterpart of
     * getMessagesBefore.
     */
    public void getMessagesAfter(MilatroClient milatroClient, long startSeq, int limit, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, startSeq, Long.MAX_VALUE, limit, "ASC", 0, 0, false);
    }

    /**
     * Same as the overload above, with the first two booleans sent as 1 or 0.
     */
    public void getMessagesAfter(MilatroClient milatroClient, long startSeq, int limit, boolean loadMsgSent, boolean loadMsgReceived, boolean loadRemoteSentMsg, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, startSeq, Long.MAX_VALUE, limit, "ASC", loadMsgSent ? 1 : 0, loadMsgReceived ? 1 : 0, loadRemoteSentMsg);
    }

    /**
     * Passes 0 and endSeq as the range arguments with DESC order.
     */
    public void getMessagesBefore(MilatroClient milatroClient, long endSeq, int limit, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, 0, endSeq, limit, "DESC", 0, 0, false);
    }

    /**
     * Same as the overload above, with the first two booleans sent as 1 or 0.
     */
    public void getMessagesBefore(MilatroClient milatroClient, long endSeq, int limit, boolean loadMsgSent, boolean loadMsgReceived, boolean loadRemoteSentMsg, CallbackListener<List<Message>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        ChatUtils.sendLoadMessages(requestId, milatroClient, conversationId, 0, endSeq, limit, "DESC", loadMsgSent ? 1 : 0, loadMsgReceived ? 1 : 0, loadRemoteSentMsg);
    }

    public String getName() {
        return name;
    }

    /**
     * The empty list returned for a null field is not stored, so adding to it does not change the
     * conversation; use addParticipant instead.
     */
    public List<User> getParticipants() {
        return participants == null ? new ArrayList<User>() : participants;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public int getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setPinnedMsgId(String pinnedMsgId) {
        this.pinnedMsgId = pinnedMsgId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * Same packet layout as addParticipants but with REMOVE_PARTICIPANTS; the local participants
     * list is left as is.
     */
    public void removeParticipants(MilatroClient milatroClient, List<User> users, CallbackListener<List<User>> callbackListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        milatroClient.getCallbacks().put(requestId, callbackListener);
        String convId = this.conversationId;
        Packet packet = new Packet(ChatRequestType.REMOVE_PARTICIPANTS);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            userIds.put(users.get(i).getUserId());
        }
        packet.put("userIds", userIds);
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().enqueue(packet);
        }
    }

    /**
     * All work runs on the executor. If a photo cannot be decoded, the method returns before
     * anything is stored, registered or sent.
     */
    public void sendMessage(final MilatroClient milatroClient, final Message message, StatusListener statusListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // These fields are filled in here, and any values the caller set beforehand are
                // overwritten.
                message.setClientId(clientId);
                message.setConversationId(conversationId);
                message.setConversationLocalId(localId);
                message.setState(Message.State.SENDING);
                // The local id joins the device id, a fixed infix and the current millis; for
                // device d1 at time 1000 it is d1-message-1000.
                message.setLocalId(milatroClient.getDeviceId() + "-message-" + System.currentTimeMillis());
                message.setSenderId(milatroClient.getUserId());
                message.setTimestamp(System.currentTimeMillis());
                // createdAt copies timestamp, so both hold the same instant.
                message.setCreatedAt(message.getTimestamp());
                // This assigns the conversation's text field, not a local variable; it becomes the
                // preview and is later copied back onto the message.
                text = message.getText();

                int type = message.getType();
                switch (type) {
                    case Message.TYPE_PHOTO:
                        // Photos, audio, video, stickers, locations and contacts get a fixed
                        // label; files get their name; any other type keeps the message's own
                        // text.
                        text = "Photo";
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            String path = message.getFilePath();

                            // Limit for the longer side after scaling.
                            final int IMAGE_MAX_SIZE = 1280;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode reads only the dimensions, without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            int inHeight = options.outHeight;
                            int inWidth = options.outWidth;
                            int scaledWidth = inWidth;
                            int scaledHeight = inHeight;
                            // Only images with a side over 1280 are shrunk; smaller ones keep
                            // their size but are still re-encoded below.
                            if (inWidth > IMAGE_MAX_SIZE || inHeight > IMAGE_MAX_SIZE) {

                                // Keeps the aspect ratio. 4000 by 3000 gives 1.333, so 1280 by
                                // 960; 3000 by 4000 takes the else branch, giving 960 by 1280.
                                // Square images also take the else branch, giving 1280 by 1280.
                                float ratio = (float) inWidth / inHeight;
                                if (inWidth > inHeight) {
                                    scaledWidth = IMAGE_MAX_SIZE;
                                    scaledHeight = (int) (scaledWidth / ratio);
                                } else {
                                    scaledHeight = IMAGE_MAX_SIZE;
                                    scaledWidth = (int) (scaledHeight * ratio);
                                }
                                // Decodes at the largest power-of-two subsampling that still
                                // covers the scaled size, not at full size.
                                options.inSampleSize = 1;
                                // For 4000 by 3000 with target 1280 by 960, halving once gives
                                // 2000 by 1500, still large enough, so the size becomes 2. Halving
                                // again gives 1000, below 1280, so the loop stops at 2.
                                while (inWidth / (options.inSampleSize * 2) >= scaledWidth && inHeight / (options.inSampleSize * 2) >= scaledHeight) {
                                    options.inSampleSize *= 2;
                                }
                            }

                            options.inJustDecodeBounds = false;
                            // The second decode reads pixels, subsampled if the branch above set
                            // inSampleSize.
                            Bitmap scaledBitmap = BitmapFactory.decodeFile(path, options);
                            // A file that does not decode as an image is reported, not stored or
                            // sent.
                            if (scaledBitmap == null) {
                                if (statusListener != null) {
                                    statusListener.onError(new MilatroError(-1, "Failed to read the photo."));
                                }
                                return;
                            }
                            // Resizes to the exact target, for example from 2000 by 1500 down to
                            // 1280 by 960; for small images the target equals the source size.
                            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth, scaledHeight, true);

                            try {
                                ExifInterface exif = new ExifInterface(path);
                                // Returns 0 when the orientation tag is absent.
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                                Matrix matrix = new Matrix();
                                // Each case builds the transform for that EXIF orientation; flips
                                // use a scale of -1 on the x axis.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        matrix.setScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        break;
                                    default:
                                        break;
                                }
                                // Only the orientations handled above need a transformed copy
                                if (orientation >= 2 && orientation <= 8) {
                                    // recycle frees the unrotated pixels, so only bmRotated is
                                    // used from here on.
                                    Bitmap bmRotated = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                                    scaledBitmap.recycle();
                                    scaledBitmap = bmRotated;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FileOutputStream out = null;
                            try {
                                // Overwrites the caller's file at path with the resized JPEG at
                                // quality 75, so later steps read the new file and the original is
                                // replaced.
                                out = new FileOutputStream(path);
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Ratio and thumbnail are computed from the rewritten file.
                            message.setImageRatio(ChatUtils.getImageAspectRatio(message.getFilePath()));
                            message.setThumbnail(ChatUtils.saveThumbnail(message.getFilePath(), Message.TYPE_PHOTO));
                        }
                        break;
                    case Message.TYPE_AUDIO:
                        text = "Audio";
                        break;
                    case Message.TYPE_VIDEO:
                        text = "Video";
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            message.setThumbnail(ChatUtils.saveThumbnail(message.getFilePath(), Message.TYPE_VIDEO));
                            // For video the ratio comes from the saved thumbnail, not from the
                            // video file.
                            message.setImageRatio(ChatUtils.getImageAspectRatio(message.getThumbnail()));
                        }
                        break;
                    case Message.TYPE_FILE:
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            String filePath = message.getFilePath();
                            // The name is the last path segment; for /sdcard/docs/report.pdf it is
                            // report.pdf. Without a file path the message's own text is kept.
                            String[] localPaths = filePath.split("/");
                            text = localPaths[localPaths.length - 1];
                            message.setFileName(text);
                            // File.length returns 0 for a file that does not exist.
                            message.setFileLength(new File(message.getFilePath()).length());
                        }
                        break;
                    case Message.TYPE_STICKER:
                        text = "Sticker";
                        break;
                    case Message.TYPE_LOCATION:
                        text = "Location";
                        break;
                    case Message.TYPE_CONTACT:
                        text = "Contact";
                        break;
                    default:
                        break;
                }

                // The message now carries the same preview text as the conversation.
                message.setText(text);
                // Stored locally before any network step, so the message exists in SENDING state
                // even if a later upload or send fails.
                ChatDatabase.getInstance(milatroClient.getContext()).insertMessage(message);
                ChangeEventListenter listenter = milatroClient.getChangeEventListener();
                if (listenter != null) {
                    // Change listeners are notified on the executor thread.
                    listenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }

                // Updates the last-message fields in memory first, and the conversations row below
                // is written from them.
                lastMsgType = message.getType();
                lastMsgSender = message.getSenderId();
                updateAt = message.getCreatedAt();
                lastTimeNewMsg = updateAt;
                lastMsgState = Message.State.SENDING.getValue();

                ChatDatabase database = ChatDatabase.getInstance(milatroClient.getContext());
                Conversation conversation = Conversation.this;
                ContentValues values = new ContentValues();
                values.put("last_update_time", conversation.getUpdateAt());
                values.put("last_message_text", conversation.getText());
                values.put("last_sender_id", conversation.getLastMsgSender());
                values.put("last_message_type", conversation.getLastMsgType());
                values.put("last_message_state", conversation.getLastMsgState());
                values.put("last_time_new_message", conversation.getLastTimeNewMsg());
                values.put("last_message", conversation.getLastMsg());
                values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
                values.put("pinned_msg_id", conversation.getPinnedMsgId());
                // Only the row for this conversation and account is updated; lastMsgSeqReceived,
                // lastMsg and pinnedMsgId are written with their current values.
                database.writableDb.update("conversations", values, "conversation_id = ? AND user_id = ?",
                        new String[]{String.valueOf(conversation.getId()), clientId});

                // The request id is taken only after the local writes have finished.
                int requestId;
                synchronized (SdkState.lock) {
                    requestId = ++SdkState.startTime;
                }
                SdkState.statusListeners.put(requestId, statusListener);
                // Media types without a fileUrl are uploaded first by FileUploadTask on the shared
                // AsyncTask pool. Those with a non-blank URL go straight to sendChatMessage, and a
                // whitespace-only URL counts as missing.
                if (type == Message.TYPE_PHOTO || type == Message.TYPE_AUDIO || type == Message.TYPE_VIDEO || type == Message.TYPE_FILE) {
                    if (message.getFileUrl() == null || message.getFileUrl().trim().length() <= 0) {
                        FileUploadTask task = new FileUploadTask(milatroClient, requestId, message);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Message[]{});
                    } else {
                        ChatUtils.sendChatMessage(milatroClient, requestId, message);
                    }
                } else {
                    ChatUtils.sendChatMessage(milatroClient, requestId, message);
                }
            }
        });
    }

    /**
     * Registers the listener under the new id, then sends a role change for userId with role
     * admin.
     */
    public void setAsAdmin(MilatroClient milatroClient, String userId, StatusListener statusListener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        ChatUtils.sendSetRole(milatroClient, requestId, conversationId, userId, "admin");
    }

    /**
     * Same as setAsAdmin, with role member.
     */
    public void setAsMember(MilatroClient milatroClient, String userId, StatusListener statusListener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        ChatUtils.sendSetRole(milatroClient, requestId, conversationId, userId, "member");
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A given name is set locally before the server answers. The conversation is stored under the
     * request id so the reply handler can reach it.
     */
    public void updateConversation(MilatroClient milatroClient, String name, String avatarUrl, StatusListener statusListener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        if (name != null) {
            setName(name);
        }
        SdkState.milatroObjects.put(requestId, this);
        String convId = this.conversationId;
        Packet packet = new Packet(ChatRequestType.UPDATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        // Each optional field is added only when non-null; with both null the packet carries only
        // requestId and convId.
        if (name != null) {
            packet.put("groupName", name);
        }
        if (avatarUrl != null) {
            packet.put("imageUrl", avatarUrl);
        }
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().enqueue(packet);
        }
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }
}
