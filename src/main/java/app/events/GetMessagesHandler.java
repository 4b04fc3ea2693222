/*
 * Turns a successful messages reply into a list of Message objects and hands it to the callback
 * registered under requestId; a non-zero result code and the reply's message text go to onError
 * instead. Each entry's content object is read according to its numeric type: some types keep the
 * raw content JSON as text, and others fill media, location, contact or sticker fields. Sender
 * direction, initial state and optional metadata are then set on each message. Nothing is written
 * to the database here, and a JSONException from any single entry abandons the whole list and is
 * only printed.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import socket.packet.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            CallbackListener callbackListener = milatroClient.getCallbacks().get(requestId);
            if (r == 0) {
                JSONArray listMsgs = (JSONArray) packet.get("listMsgs");
                ArrayList<Message> listMessages = new ArrayList<>();
                for (int i = 0; i < listMsgs.length(); i++) {
                    JSONObject jMessage = listMsgs.getJSONObject(i);
                    String convId = jMessage.getString("convId");
                    String localId = jMessage.optString("localDbId");
                    String id = jMessage.getString("id");
                    long createAt = jMessage.getLong("created");
                    String sender = jMessage.getString("user");
                    long seq = jMessage.getLong("seq");
                    int type = jMessage.getInt("type");
                    // Per-message defaults: fields that a type does not use stay at zero or empty,
                    // so every Message still gets every setter below called.
                    ArrayList<User> readBy = new ArrayList<>();
                    double lat = 0.0d;
                    double lng = 0.0d;
                    String filePath = "";
                    String fullfilePath = "";
                    int duration = 0;
                    float imageRatio = 0.0f;
                    String fileName = "";
                    String vcard = "";
                    long fileLength = 0;
                    String stickerCategory = "";
                    String stickerName = "";
                    JSONObject contentObject = jMessage.getJSONObject("content");
                    // The "content" text is the default; types 100 and 7 replace it with the whole
                    // content object serialized as JSON text.
                    String content = contentObject.optString("content", "");
                    if (type == Message.TYPE_NOTIFICATION) {
                        content = contentObject.toString();
                    } else if (type == Message.TYPE_CREATE_CONVERSATION) {
                        // Type 7 also turns each user id in content.participants into a User in
                        // readBy.
                        JSONArray jParticipants = contentObject.getJSONArray("participants");
                        for (int j = 0; j < jParticipants.length(); j++) {
                            String userId = jParticipants.getString(j);
                            User user = new User(userId);
                            readBy.add(user);
                        }
                        content = contentObject.toString();
                    } else if (type == Message.TYPE_LOCATION) {
                        // The location object uses the keys lat and lon, and lon is stored as the
                        // longitude.
                        JSONObject jLocation = contentObject.getJSONObject("location");
                        lat = jLocation.getDouble("lat");
                        lng = jLocation.getDouble("lon");
                    } else if (type == Message.TYPE_CONTACT) {
                        vcard = contentObject.getJSONObject("contact").getString("vcard");
                    } else {
                        // The nested checks read a "photo" object for type 2, "video" for 3,
                        // "audio" for 4, "file" for 5 and "sticker" for 11; any other type keeps
                        // only the plain content text. Only audio yields a duration, which is
                        // carried out through tmpDuration.
                        int tmpDuration = 0;
                        if (type != Message.TYPE_PHOTO) {
                            if (type != Message.TYPE_VIDEO) {
                                if (type == Message.TYPE_AUDIO) {
                                    JSONObject audioJson = contentObject.getJSONObject("audio");
                                    filePath = audioJson.getString("filePath");
                                    tmpDuration = audioJson.optInt("duration");
                                } else if (type == Message.TYPE_FILE) {
                                    JSONObject fileJson = contentObject.getJSONObject("file");
                                    filePath = fileJson.getString("filePath");
                                    fileName = fileJson.getString("filename");
                                    fileLength = fileJson.getLong("length");
                                } else if (type == Message.TYPE_STICKER) {
                                    JSONObject stickerJson = contentObject.getJSONObject("sticker");
                                    stickerCategory = stickerJson.getString("category");
                                    stickerName = stickerJson.getString("name");
                                }
                            } else {
                                JSONObject videoJson = contentObject.getJSONObject("video");
                                // The ratio is optional; optDouble gives NaN when it is absent,
                                // and the float cast keeps NaN.
                                imageRatio = (float) videoJson.optDouble("ratio");
                                filePath = videoJson.getString("filePath");
                                // The video thumbnail goes into fullfilePath, which is later set
                                // as the thumbnail URL.
                                fullfilePath = videoJson.getString("thumbnail");
                            }
                        } else {
                            JSONObject photoJson = contentObject.getJSONObject("photo");
                            imageRatio = (float) photoJson.optDouble("ratio");
                            filePath = photoJson.getString("filePath");
                        }
                        duration = tmpDuration;
                    }
                    boolean isRecalled = jMessage.optInt("deletedStatus", 0) != 0;

                    Message milatroMessage = new Message();
                    milatroMessage.setConversationId(convId);
                    milatroMessage.setLocalId(localId);
                    milatroMessage.setId(id);
                    milatroMessage.setCreatedAt(createAt);
                    milatroMessage.setSenderId(sender);
                    milatroMessage.setSequence(seq);
                    milatroMessage.setText(content);
                    milatroMessage.setType(type);
                    milatroMessage.setLatitude(lat);
                    milatroMessage.setLongitude(lng);
                    milatroMessage.setFileUrl(filePath);
                    milatroMessage.setThumbnailUrl(fullfilePath);
                    milatroMessage.setDuration(duration);
                    milatroMessage.setImageRatio(imageRatio);
                    milatroMessage.setContact(vcard);
                    milatroMessage.setFileName(fileName);
                    milatroMessage.setFileLength(fileLength);
                    milatroMessage.setClientId(milatroClient.getUserId());
                    milatroMessage.setStickerCategory(stickerCategory);
                    milatroMessage.setStickerName(stickerName);

                    Message.State state = Message.State.SENT;
                    // Messages from the current user keep state SENT and get setMsgType(0); messages from
                    // anyone else get setMsgType(1) and state DELIVERED. No read state is derived here.
                    if (sender.equals(milatroClient.getUserId())) {
                        milatroMessage.setMsgType(Message.MESSAGE_TYPE_SEND);
                    } else {
                        milatroMessage.setMsgType(Message.MESSAGE_TYPE_RECEIVE);
                        state = Message.State.DELIVERED;
                    }
                    milatroMessage.setState(state);

                    // Metadata is optional, and without it setCustomData is not called.
                    JSONObject metadata = contentObject.optJSONObject("metadata");
                    if (metadata != null)
                        milatroMessage.setCustomData(metadata);

                    milatroMessage.setDeleted(isRecalled);

                    listMessages.add(milatroMessage);
                }
                if (callbackListener != null) {
                    // The list is delivered even when it is empty.
                    callbackListener.onSuccess(listMessages);
                }
            } else if (callbackListener != null) {
                // The error text is the reply's "message" field or "Error" when that field is
                // missing, and null when no JSON was parsed.
                callbackListener.onError(new MilatroError(r, packet.json != null ? packet.json.optString("message", "Error") : null));
            }
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }
}
