/*
 * Static helpers for a chat and calling client. Most methods build a Packet of one request type,
 * fill in its fields and put it on the client's signaling queue. If the client has no signaling
 * object, the packet is silently dropped. Callers supply the request id, except sendCallStop,
 * which takes it from a counter in SdkState under its lock. The other helpers read image sizes,
 * write thumbnails beside a media file, make a TLS socket factory, and POST call statistics over
 * HTTP through Volley.
 */
package app.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import app.core.AuthJsonRequest;
import app.core.ErrorIgnoringListener;
import app.core.SdkState;
import app.core.StatsCleaner;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;

public class ChatUtils {
    public ChatUtils() {
    }

    /**
     * Decodes only the file header, so no pixel memory is allocated. The result is width divided
     * by height as floats, for example 1920 by 1080 gives about 1.78, and below 1 means portrait.
     */
    public static float getImageAspectRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return (float) options.outWidth / (float) options.outHeight;
    }

    // Writes a PNG thumbnail of a video (type 3) or an image (type 2) into a ".Thumbnail" folder beside the file
    public static String saveThumbnail(String path, int type) {
        // A null or blank path skips all file work and returns an empty string.
        if (path != null && path.trim().length() != 0) {
            // The name carries the current time to the second. Two thumbnails saved in the same
            // second in the same folder therefore get the same name, and the later write replaces
            // the earlier one.
            String fileName = appendTo(newStringBuilder("thumbnail_"),
                    (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()), ".jpeg");
            int slashIndex = 0;

            // Scans backwards for the last slash to find the folder that holds the file. With no
            // slash, slashIndex stays 0 and the folder becomes "/.Thumbnail".
            for (int index = path.length() - 1; index >= 0; --index) {
                if (path.charAt(index) == '/') {
                    slashIndex = index;
                    break;
                }
            }

            String folderPath = path.substring(0, slashIndex) + "/.Thumbnail";
            File folder = new File(folderPath);
            if (!folder.exists()) {
                // Creates only the last directory level, and its result is not checked. A failure
                // shows up later as a FileNotFoundException when the stream opens.
                folder.mkdir();
            }

            File thumbnailFile = new File(folderPath, fileName);
            FileOutputStream stream = null;
            // Any type other than video or photo writes nothing, yet the method still returns the
            // path below.
            if (type == Message.TYPE_VIDEO) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

                try {
                    // A video with no frame to extract gives no bitmap, and no file is written.
                    if (bitmap != null) {
                        stream = new FileOutputStream(thumbnailFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (type == Message.TYPE_PHOTO) {
                float ratio = getImageAspectRatio(path);
                int width;
                int height;
                // Fits the longer side to 96 pixels and scales the other side by the ratio. For
                // example, 1.5 gives 96 by 64, and 0.5 gives 48 by 96. A ratio of exactly 1 takes
                // the else branch and gives 96 by 96.
                if (ratio > 1.0F) {
                    width = 96;
                    height = (int) (96.0F / ratio);
                } else {
                    height = 96;
                    width = (int) (ratio * 96.0F);
                }

                // The full image is decoded into memory here before extractThumbnail scales and
                // crops it to width by height.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), width, height);

                try {
                    stream = new FileOutputStream(thumbnailFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            // Returns the intended path whether or not a file was written, so callers cannot tell
            // success from this value.
            return thumbnailFile.getAbsolutePath();
        } else {
            return "";
        }
    }

    public static SSLSocketFactory createTrustedSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Returns a factory that uses the platform's default TLS setup, for code that needs its
        // own socket factory.
        SSLContext context = SSLContext.getInstance("TLS");
        // Default key and trust managers, so the platform's certificate checks apply
        context.init(null, null, new SecureRandom());
        return context.getSocketFactory();
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String appendTo(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * The two timestamps bound the conversations' last-update time, and limit caps how many come
     * back. Each call sends its own requestId so replies can be matched.
     */
    public static void sendLoadConversations(int requestId, MilatroClient client, long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAll, boolean unreadOnly) {
        Packet packet = new Packet(ChatRequestType.CHAT_CONVERSATION_LOAD);
        packet.put("lastUpdateGreater", lastUpdateGreater);
        packet.put("lastUpdateSmaller", lastUpdateSmaller);
        packet.put("limit", limit);
        packet.put("requestId", requestId);
        // The two flags are added only when true. A false flag leaves the key out of the packet
        // entirely rather than sending false.
        if (loadAll) {
            packet.put("loadAllConversations", Boolean.TRUE);
        }

        if (unreadOnly) {
            packet.put("unread", Boolean.TRUE);
        }

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * conversationIds is passed through as one string, so any joining of several ids must already
     * be done by the caller.
     */
    public static void sendGetConversation(int requestId, MilatroClient client, String conversationIds) {
        Packet packet = new Packet(ChatRequestType.GET_CONVERSATION);
        packet.put("convIds", conversationIds);
        packet.put("requestId", requestId);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * The sequence bounds, sort order and limit page through a conversation's messages. The two
     * deleted-message settings go as ints, unchanged.
     */
    public static void sendLoadMessages(int requestId, MilatroClient client, String conversationId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
        Packet packet = new Packet(ChatRequestType.CHAT_MESSAGE_LOAD);
        packet.put("requestId", requestId);
        packet.put("seqGreater", seqGreater);
        packet.put("seqSmaller", seqSmaller);
        packet.put("convId", conversationId);
        packet.put("sort", sort);
        packet.put("limit", limit);
        packet.put("loadDeletedMessage", loadDeletedMessage);
        packet.put("loadDeletedMessageContent", loadDeletedMessageContent);
        // The history flag is sent only when true, and is left out otherwise.
        if (allowToLoadHistory) {
            packet.put("allowToLoadHistory", allowToLoadHistory);
        }

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Sends only the ids of the given messages, in list order, under a single requestId. An empty
     * list sends an empty array.
     */
    public static void sendDeleteMessages(int requestId, MilatroClient client, String conversationId, List<Message> messages) {
        Packet packet = new Packet(ChatRequestType.DELETE_MESSAGES);
        packet.put("requestId", requestId);
        packet.put("convId", conversationId);
        JSONArray messageIds = new JSONArray();

        for (int index = 0; index < messages.size(); ++index) {
            messageIds.put(messages.get(index).getId());
        }

        packet.put("messageIds", messageIds);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Uploads one call's stats over HTTP rather than the signaling queue, creating a new Volley
     * request queue on each call. The request carries the access token.
     */
    public static void sendCallTraceLog(Context context, String accessToken, String callId, String deviceId, JSONArray stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("stats", stats);
            content.put("callId", callId);
            content.put("platform", 2);
            // Keys of the first and last stats entries, handed to the success listener
            long firstKey = Long.parseLong(stats.getJSONObject(0).keys().next());
            long lastKey = Long.valueOf(stats.getJSONObject(stats.length() - 1).keys().next());
            JSONObject body = new JSONObject();

            try {
                body.put("content", content);
                body.put("call_id", callId);
                body.put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // StatsCleaner receives the last key before the first key and runs on success. Errors
            // go to a listener that does nothing with them.
            Volley.newRequestQueue(context).add(new AuthJsonRequest(Request.Method.POST, "https://api.milatro.com/v1/calltracelog", body, new StatsCleaner(context, callId, lastKey, firstKey), new ErrorIgnoringListener(), accessToken));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the message body as JSON with the text under both "content" and "text", plus one
     * attachment object chosen by type. The packet also carries the conversation id and the local
     * database id so the reply can be matched to the stored row.
     */
    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        Packet packet = new Packet(ChatRequestType.CHAT_MESSAGE);
        packet.put("requestId", requestId);
        JSONObject messageJson = new JSONObject();
        int type = message.getType();

        try {
            messageJson.put("content", message.getText());
            messageJson.put("text", message.getText());
            messageJson.put("messageType", type);

            JSONObject attachment;
            String key;
            if (type == Message.TYPE_PHOTO) {
                attachment = new JSONObject();
                attachment.put("filePath", message.getFileUrl());
                attachment.put("thumbnail", message.getThumbnailUrl());
                // The photo's ratio is measured from the local file when a path is set, and
                // otherwise falls back to the ratio stored on the message.
                attachment.put("ratio", message.getFilePath() != null && message.getFilePath().length() > 0
                        ? (double) getImageAspectRatio(message.getFilePath()) : message.getImageRatio());
                key = "photo";
                messageJson.put(key, attachment);
            } else if (type == Message.TYPE_VIDEO) {
                attachment = new JSONObject();
                attachment.put("filePath", message.getFileUrl());
                attachment.put("thumbnail", message.getThumbnailUrl());
                // For video, the ratio is measured from the local thumbnail image when one is set,
                // since the video file itself is not decoded here.
                attachment.put("ratio", message.getThumbnail() != null && message.getThumbnail().length() > 0
                        ? (double) getImageAspectRatio(message.getThumbnail()) : message.getImageRatio());
                attachment.put("duration", message.getDuration());
                key = "video";
                messageJson.put(key, attachment);
            } else if (type == Message.TYPE_AUDIO) {
                attachment = new JSONObject();
                attachment.put("filePath", message.getFileUrl());
                attachment.put("duration", message.getDuration());
                key = "audio";
                messageJson.put(key, attachment);
            } else if (type == Message.TYPE_FILE) {
                attachment = new JSONObject();
                attachment.put("filePath", message.getFileUrl());
                attachment.put("filename", message.getFileName());
                attachment.put("length", message.getFileLength());
                key = "file";
                messageJson.put(key, attachment);
            } else {
                switch (type) {
                    case Message.TYPE_LOCATION:
                        attachment = new JSONObject();
                        attachment.put("lat", message.getLatitude());
                        attachment.put("lon", message.getLongitude());
                        key = "location";
                        messageJson.put(key, attachment);
                        break;
                    case Message.TYPE_CONTACT:
                        attachment = new JSONObject();
                        attachment.put("vcard", message.getContact());
                        key = "contact";
                        messageJson.put(key, attachment);
                        break;
                    case Message.TYPE_STICKER:
                        attachment = new JSONObject();
                        attachment.put("category", message.getStickerCategory());
                        attachment.put("name", message.getStickerName());
                        key = "sticker";
                        messageJson.put(key, attachment);
                        break;
                    default:
                        break;
                }
            }

            JSONObject customData = message.getCustomData();
            if (customData != null) {
                messageJson.put("metadata", customData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        packet.put("message", messageJson);
        packet.put("type", type);
        packet.put("convId", message.getConversationId());
        packet.put("localDbId", message.getLocalId());

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Reports a status for the conversation up to this message, using its sequence number and
     * creation time as the marker.
     */
    public static void sendReportMessage(MilatroClient client, int requestId, Message message, int status) {
        Packet packet = new Packet(ChatRequestType.CHAT_MESSAGE_REPORT);
        packet.put("lastMsgSeq", message.getSequence());
        packet.put("lastMsgTimestamp", message.getCreatedAt());
        packet.put("status", status);
        packet.put("convId", message.getConversationId());
        packet.put("requestId", requestId);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Sends the conversation id under "convId" to close the chat, and nothing else besides the
     * request id.
     */
    public static void sendEndChat(MilatroClient client, int requestId, String conversationId) {
        Packet packet = new Packet(ChatRequestType.END_CHAT);
        packet.put("requestId", requestId);
        packet.put("convId", conversationId);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Sends a numeric call-state code for one call. The meaning of each code is not defined in
     * this class.
     */
    public static void sendCallState(MilatroClient client, int requestId, String callId, int code) {
        Packet packet = new Packet(ChatRequestType.CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", callId);
        packet.put("code", code);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Either value may be null and is then left out, so passing both as null sends a packet with
     * only the request id.
     */
    public static void sendBlockUser(MilatroClient client, int requestId, String blockUser, String blockGroupInvite) {
        Packet packet = new Packet(ChatRequestType.CHAT_BLOCK_USER);
        packet.put("requestId", requestId);
        if (blockUser != null) {
            packet.put("blockUser", blockUser);
        }

        if (blockGroupInvite != null) {
            packet.put("block_group_invite", blockGroupInvite);
        }

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Role is sent as the given string for one user in one conversation.
     */
    public static void sendSetRole(MilatroClient client, int requestId, String conversationId, String userId, String role) {
        Packet packet = new Packet(ChatRequestType.CHAT_SET_ROLE);
        packet.put("requestId", requestId);
        packet.put("convId", conversationId);
        packet.put("userId", userId);
        packet.put("role", role);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Passes the caller's JSONArray of ids straight through under "msgIds". The delete flag is an
     * int, not a boolean.
     */
    public static void sendRevokeMessage(MilatroClient client, int requestId, String conversationId, JSONArray messageIds, int delete) {
        Packet packet = new Packet(ChatRequestType.CHAT_REVOKE_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", conversationId);
        packet.put("msgIds", messageIds);
        packet.put("delete", delete);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * The same packet type both holds and resumes a call, depending on the hold flag.
     */
    public static void sendHold(MilatroClient client, int requestId, String callId, boolean hold) {
        Packet packet = new Packet(ChatRequestType.HOLD);
        packet.put("requestId", requestId);
        packet.put("callId", callId);
        packet.put("hold", hold);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Sends the agent's accept or decline for a conversation, along with the channel type it
     * applies to.
     */
    public static void sendAgentResponse(MilatroClient client, int requestId, String conversationId, boolean answer, int channelType) {
        Packet packet = new Packet(ChatRequestType.CHAT_AGENT_RESPONSE);
        packet.put("requestId", requestId);
        packet.put("convId", conversationId);
        packet.put("answer", answer);
        packet.put("channelType", channelType);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    public static void sendCallStop(MilatroClient client, String callId) {
        Packet packet = new Packet(ChatRequestType.CALL_STOP);
        // Increments the shared counter under SdkState.lock, so concurrent stops never read the
        // same value. The incremented value becomes this packet's requestId.
        synchronized (SdkState.lock) {
            packet.put("requestId", ++SdkState.startTime);
        }

        packet.put("callId", callId);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Registers the token with device type 2, and always marks it as production and VoIP.
     */
    public static void sendRegisterPushToken(MilatroClient client, String deviceToken, String packageName, int requestId) {
        Packet packet = new Packet(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("production", Boolean.TRUE);
        packet.put("voip", Boolean.TRUE);
        packet.put("packageName", packageName);
        packet.put("deviceToken", deviceToken);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Unlike registration, this also sends the project and user ids and leaves out the production
     * and VoIP flags.
     */
    public static void sendUnregisterPushToken(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
        Packet packet = new Packet(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("packageName", packageName);
        packet.put("deviceToken", deviceToken);
        packet.put("projectId", projectId);
        packet.put("userId", userId);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * The list is a raw type. It receives a MediaConstraints key-value pair, so it is meant for
     * WebRTC constraint lists.
     */
    public static void addKeyValuePair(String key, String value, List list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }

    /**
     * Built the same way as sendCallState, but with the video-room request type.
     */
    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int code) {
        Packet packet = new Packet(ChatRequestType.VIDEO_ROOM_CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", callId);
        packet.put("code", code);

        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }
}
