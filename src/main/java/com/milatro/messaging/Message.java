/*
 * Represents one chat message as a serializable bean whose public fields mirror its accessors,
 * plus three operations that send requests through a MilatroClient: edit, markAsRead and
 * pinOrUnpin. Each operation takes the next request id by incrementing SdkState.startTime under
 * SdkState.lock, stores the StatusListener in SdkState.statusListeners and this message in
 * client.getMessages() under that id, then sends a request carrying the id. edit and pinOrUnpin
 * build a Packet and enqueue it on the caller's thread, while markAsRead hands the work to the
 * client's executor and sends through ChatUtils. The nested State enum gives each delivery stage a
 * short code.
 */
package com.milatro.messaging;

import app.chat.util.ChatUtils;
import socket.packet.ChatRequestType;
import socket.packet.Packet;
import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable, MilatroObject {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_FILE = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_CREATE_CONVERSATION = 7;
    public static final int TYPE_RENAME_CONVERSATION = 8;
    public static final int TYPE_LOCATION = 9;
    public static final int TYPE_CONTACT = 10;
    public static final int TYPE_STICKER = 11;
    public static final int TYPE_NOTIFICATION = 100;
    public static final int TYPE_TEMP_DATE = 1000;
    public static final int MESSAGE_TYPE_SEND = 0;
    public static final int MESSAGE_TYPE_RECEIVE = 1;
    /**
     * Delivery stage; every constructor starts it at INITIALIZE.
     */
    public State state;
    /**
     * Every constructor sets this to 0, the value of MESSAGE_TYPE_SEND; MESSAGE_TYPE_RECEIVE is 1.
     */
    public int msgType;
    public String localId;
    public String id;
    public String clientId;
    public String conversationLocalId;
    public String conversationId;
    /**
     * Filled with the current time in milliseconds only by the int and String constructors; the
     * no-argument constructor leaves it at 0.
     */
    public long timestamp;
    /**
     * markAsRead treats 0 as undefined and refuses to send.
     */
    public long sequence;
    public long createdAt;
    public long updateAt;
    public String senderId;
    /**
     * One of the TYPE_ constants, e.g. TYPE_TEXT (1) for a message built from a String.
     */
    public int type;
    public String text;
    /**
     * Kept as JSON text rather than a JSONObject; getCustomData parses it again on each call.
     */
    public String customData;
    public String thumbnail;
    public float imageRatio;
    public int duration;
    public String filePath;
    public long fileLength;
    public String fileName;
    public boolean deleted;
    public String fileUrl;
    public String thumbnailUrl;
    public double longitude;
    public double latitude;
    public String address;
    public String contact;
    public String stickerName;
    public String stickerCategory;

    /**
     * Leaves timestamp and type at 0, and 0 matches none of the TYPE_ constants.
     */
    public Message() {
        this.state = State.INITIALIZE;
        this.msgType = 0;
    }

    public Message(int type) {
        this.state = State.INITIALIZE;
        this.msgType = 0;
        this.timestamp = System.currentTimeMillis();
        this.type = type;
    }

    /**
     * Delegates to the int constructor, so a text message also gets the current timestamp before
     * its text is set.
     */
    public Message(String text) {
        this(TYPE_TEXT);
        this.text = text;
    }

    // Intentionally does nothing.
    public void placeholder(int placeholderId) {
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getMsgType() {
        return this.msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getSequence() {
        return this.sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getConversationLocalId() {
        return this.conversationLocalId;
    }

    public void setConversationLocalId(String conversationLocalId) {
        this.conversationLocalId = conversationLocalId;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpdateAt() {
        return this.updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public String getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return this.localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Sends a CHAT_EDIT_MESSAGE packet with convId, msgId and the new text wrapped as an object
     * under the key "content". A null content only reports error -1 to the callback, when one is
     * given, and changes nothing. Otherwise text is overwritten locally before anything is sent.
     */
    public void edit(MilatroClient client, String content, StatusListener callback) {
        if (content == null) {
            if (callback != null) {
                callback.onError(new MilatroError(-1, "Content can not be null."));
            }
        } else {
            this.text = content;
            int requestId;
            synchronized (SdkState.lock) {
                requestId = ++SdkState.startTime;
            }
            // The same requestId keys the listener, this message and the packet, e.g. a counter at
            // 41 becomes id 42 for all three.
            SdkState.statusListeners.put(requestId, callback);
            client.getMessages().put(requestId, this);
            Packet packet = new Packet(ChatRequestType.CHAT_EDIT_MESSAGE);
            packet.put("requestId", requestId);
            packet.put("convId", this.getConversationId());
            packet.put("msgId", this.getId());
            JSONObject newContent = new JSONObject();

            // If put fails, the stack trace is printed and newContent is sent without the content
            // key.
            try {
                newContent.put("content", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            packet.put("newContent", newContent);
            // Without a signaling object the packet is not sent, while the listener and message
            // stay registered under the id.
            if (client.getSignaling() != null) {
                client.getSignaling().enqueue(packet);
            }
        }
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Builds a new JSONObject from the stored text on each call, so changes to the returned object
     * do not reach this message until passed back to setCustomData; returns null when unset or
     * when parsing fails.
     */
    public JSONObject getCustomData() {
        if (this.customData != null) {
            try {
                return new JSONObject(this.customData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * A null argument leaves any existing custom data in place rather than clearing it.
     */
    public void setCustomData(JSONObject customData) {
        if (customData != null) {
            this.customData = customData.toString();
        }
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public float getImageRatio() {
        return this.imageRatio;
    }

    public void setImageRatio(float ratio) {
        this.imageRatio = ratio;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return this.fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public State getState() {
        return this.state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContact() {
        return this.contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Throws MilatroException for a null client. Requires both a conversationId and a nonzero
     * sequence; otherwise the listener gets error -1 at once on the caller's thread. When both are
     * present, id allocation, registration and ChatUtils.sendReportMessage with the constant 2 run
     * later on the client's executor.
     */
    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        if (this.conversationId != null && this.sequence != 0) {
            client.getExecutor().execute(new Runnable() {
                public void run() {
                    int requestId;
                    synchronized (SdkState.lock) {
                        requestId = ++SdkState.startTime;
                    }

                    SdkState.statusListeners.put(requestId, listener);
                    // Message.this names the enclosing message; a plain this here would be the
                    // Runnable.
                    client.getMessages().put(requestId, Message.this);
                    ChatUtils.sendReportMessage(client, requestId, Message.this, 2);
                }
            });
        } else {
            listener.onError(new MilatroError(-1, "Conversation's id is null or message sequence is undefined."));
        }
    }

    /**
     * Same registration as edit, then enqueues a CHAT_PIN_MESSAGE packet whose isPin flag selects
     * pin when true and unpin when false, all on the caller's thread.
     */
    public void pinOrUnpin(MilatroClient client, boolean isPin, StatusListener listener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        client.getMessages().put(requestId, this);

        Packet packet = new Packet(ChatRequestType.CHAT_PIN_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", this.getConversationId());
        packet.put("msgId", this.getId());
        packet.put("isPin", isPin);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }
    }

    public String getStickerName() {
        return this.stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getStickerCategory() {
        return this.stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    /**
     * Delivery stages in increasing order, each with a short code from 0 for INITIALIZE to 4 for
     * READ; getValue returns that stored code, which here equals the ordinal.
     */
    public enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        public final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }
}
