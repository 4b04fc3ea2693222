/*
 * Applies a server reply about participants removed from a conversation, running on the executor
 * thread. The requestId selects a CallbackListener from the client's callbacks. When r is 0, it
 * deletes the removed users' participant rows and prunes them from the stored conversation's
 * participant list. It marks the conversation as left if the local user is among them, saves it,
 * hands the removed users to the listener and emits an UPDATE change. Otherwise the listener gets
 * a MilatroError with the server's message.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import socket.packet.Packet;

public class ParticipantsRemovedTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;
    
    public ParticipantsRemovedTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }
    
    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            CallbackListener listener = client.getCallbacks().get(requestId);
            String convId = packet.json != null ? packet.json.getString("convId") : null;

            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                JSONArray removeds = (JSONArray) packet.get("removed");

                // removedIds has one slot per array entry and is filled at the same index i, so
                // its order matches the packet.
                String[] removedIds = new String[removeds.length()];
                final List<User> removedUsers = new ArrayList<>();

                boolean isRemoved = false;
                Conversation conversation = db.getConversation(convId, client.getUserId());
                // The participant list is edited in place below. When the conversation is not
                // stored it stays null, and only the participant rows get deleted.
                List<User> participantsUpdated = conversation != null ? conversation.getParticipants() : null;
                for (int i = 0; i < removeds.length(); i++) {
                    JSONObject removed = removeds.getJSONObject(i);
                    String removedId = removed.getString("user");
                    // Any entry equal to the local user id sets isRemoved, so the local user's
                    // removal is caught even among several removals.
                    if (removedId.equals(client.getUserId())) {
                        isRemoved = true;
                    }
                    removedIds[i] = removedId;
                    String name = removed.optString("displayName");
                    String avatarUrl = removed.optString("avatarUrl");
                    User user = new User(removedId);
                    user.setName(name);
                    user.setAvatarUrl(avatarUrl);
                    removedUsers.add(user);

                    if (participantsUpdated != null) {
                        // The inner loop removes the first matching participant and breaks, which
                        // avoids index shifts after remove. A user listed twice would keep one
                        // copy. For example, removing b from [a, b, c] leaves [a, c].
                        for (int j = 0; j < participantsUpdated.size(); j++) {
                            if (removedId.equals(participantsUpdated.get(j).getUserId())) {
                                participantsUpdated.remove(j);
                                break;
                            }
                        }
                    }
                }
                // Rows are deleted in one call after the loop, so a JSONException partway through
                // the array leaves the database unchanged.
                db.deleteParticipants(convId, removedIds);
                if (isRemoved && conversation != null) {
                    conversation.setState(Conversation.STATE_LEFT);
                }
                if (conversation != null) {
                    conversation.setParticipants(participantsUpdated);
                    db.updateConversation(conversation);
                }

                if (listener != null) {
                    listener.onSuccess(removedUsers);
                }

                ChangeEventListenter changeListener = client.getChangeEventListener();
                if (changeListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    changeListener.onChangeEvent(change);
                }
            } else {
                String message = packet.json != null ? packet.json.getString("message") : null;
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
