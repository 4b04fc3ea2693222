/*
 * Stores user profiles from a server reply and then replays socket packets that were waiting for
 * those users. For each entry the user is inserted or updated in the chat database. After that,
 * any packets queued under that user id in `PendingEvents.pendingEvents` are dispatched again
 * through the client's socket manager and the queue is dropped. All of this runs in a task that
 * `handle` passes to execute.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Queue;

import app.chat.db.ChatDatabase;
import app.core.PendingEvents;
import socket.ConnectionThread;
import socket.packet.Packet;

public class UserSyncHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Parsing, database writes and replays all happen inside the task's run.
        client.getExecutor().execute(new UserSyncTask(packet, client));
    }

    private static class UserSyncTask implements Runnable {
        private final Packet packet;
        private final MilatroClient client;

        private UserSyncTask(Packet packet, MilatroClient client) {
            this.packet = packet;
            this.client = client;
        }

        @Override
        public void run() {
            packet.parseData();
            try {
                int r = packet.getInt("r");
                // A non-zero r does nothing: no users are stored and no pending packets are
                // replayed.
                if (r == 0) {
                    JSONArray jUsers = (JSONArray) packet.get("users");
                    if (jUsers != null && jUsers.length() > 0) {
                        for (int i = 0; i < jUsers.length(); i++) {
                            JSONObject jUser = jUsers.getJSONObject(i);
                            // userId is required and a missing one aborts the rest of the list;
                            // missing displayName or avatarUrl become "" through optString.
                            String userId = jUser.getString("userId");
                            String userName = jUser.optString("displayName");
                            String userAvatar = jUser.optString("avatarUrl");

                            boolean userExists = true;
                            // Upsert by userId: an unknown id becomes a new User that is inserted,
                            // and a known one is updated in place.
                            User user = ChatDatabase.getInstance(client.getContext()).getUser(userId);
                            if (user == null) {
                                user = new User(userId);
                                userExists = false;
                            }
                            user.setName(userName);
                            user.setAvatarUrl(userAvatar);
                            if (userExists) {
                                ChatDatabase.getInstance(client.getContext()).updateUser(user);
                            } else {
                                ChatDatabase.getInstance(client.getContext()).insertUser(user);
                            }

                            // Replay the events that were waiting for this user's data
                            Queue<Packet> pendingEvents = PendingEvents.pendingEvents.get(userId);
                            // Replay comes after the user is written, so dispatched packets see
                            // the stored profile. The queue is drained one packet at a time, then
                            // the map entry is removed.
                            if (pendingEvents != null) {
                                while (!pendingEvents.isEmpty()) {
                                    Packet pendingEvent = pendingEvents.remove();
                                    ConnectionThread socket = client.getSocket();
                                    socket.manager.dispatch(pendingEvent, socket);
                                }
                                PendingEvents.pendingEvents.remove(userId);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
