/*
 * Applies the server's reply to an add-participants request. On success each added user is
 * upserted into ChatDatabase, recorded as a participant with role "member" and zero sequences,
 * appended to the stored Conversation's participant list, and collected for the callback's
 * onSuccess. A change listener then receives an UPDATE event for that conversation. A non-zero
 * result goes to onError with the reply's message text.
 */
package app.events;

import app.chat.db.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import socket.packet.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddParticipantsTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public AddParticipantsTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            JSONObject json = packet.json;
            String convId = null;
            if (json != null) {
                // convId stays null when the packet has no parsed JSON.
                convId = json.getString("convId");
            }
            CallbackListener callbackListener = client.getCallbacks().get(requestId);
            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                JSONArray added = (JSONArray) packet.get("added");
                ArrayList<User> listUser = new ArrayList<>();
                // The stored conversation is loaded once before the loop; when none exists the
                // users are still saved but not added to it, and the UPDATE event carries a null
                // conversation.
                Conversation conversation = db.getConversation(convId, client.getUserId());
                for (int i = 0; i < added.length(); i++) {
                    JSONObject juser = added.getJSONObject(i);
                    String userId = juser.getString("user");
                    // Name and avatar are read with optString and overwrite whatever the cached
                    // user held before.
                    String displayName = juser.optString("displayName");
                    String avatarUrl = juser.optString("avatarUrl");
                    boolean isUpdated = false;
                    User user = db.getUser(userId);
                    if (user == null) {
                        user = new User(userId);
                    } else {
                        isUpdated = true;
                    }
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    listUser.add(user);
                    if (isUpdated) {
                        db.updateUser(user);
                    } else {
                        db.insertUser(user);
                    }
                    // Unlike the conversations reply, no isParticipant check is made here; every
                    // added user goes through insertParticipant with sequences 0 and 0.
                    db.insertParticipant(convId, userId, 0, 0, "member");
                    if (conversation != null) {
                        conversation.getParticipants().add(user);
                    }
                }
                if (callbackListener != null) {
                    callbackListener.onSuccess(listUser);
                }
                // The change event fires after the callback and only on the success path.
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            } else {
                String msg = null;
                if (json != null) {
                    // getString throws if the error reply lacks "message"; the exception is then
                    // printed and onError is never called.
                    msg = json.getString("message");
                }
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
