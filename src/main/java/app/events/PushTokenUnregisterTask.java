/*
 * Handles the server's answer to a push-token unregister request. On r 0 it prunes the
 * pending-unregistration list stored under the push_unregister preference, dropping entries for
 * the current package, project and user. r 1 and r 2 map to fixed error texts. The StatusListener
 * registered under requestId is notified only when the reply's projectId and userId match this
 * client.
 */
package app.events;

import android.content.Context;

import app.core.PrefsStore;
import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import socket.packet.Packet;

public class PushTokenUnregisterTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public PushTokenUnregisterTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        int r;
        String message;
        // finish becomes true only on r 0, and it alone decides between onSuccess and onError.
        boolean finish = false;
        try {
            r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            if (r == 0) {
                Context context = client.getContext();
                String tokens = PrefsStore.getInstance(context).getString("push_unregister");
                if (tokens != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(tokens);
                        JSONArray newJsonArray = new JSONArray();
                        // Entries are matched on package name, project id and user id joined with
                        // dots; for example, project 12 and user u1 give the package name followed
                        // by .12.u1.
                        String userName = context.getPackageName() + "." + client.getProjectId() + "." + client.getUserId();
                        // Walking backwards writes the kept entries in reverse order: [A, B, C]
                        // with B matching becomes [C, A].
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String entryUserName = jsonObject.getString("user_name");
                            if (entryUserName != null) {
                                if (!entryUserName.equals(userName)) {
                                    newJsonArray.put(jsonObject);
                                }
                            } else {
                                newJsonArray.put(jsonObject);
                            }
                        }
                        // When the list ends up empty, the key is removed instead of storing an
                        // empty array.
                        if (newJsonArray.length() > 0) {
                            PrefsStore.getInstance(context).putString("push_unregister", newJsonArray.toString());
                        } else {
                            PrefsStore.getInstance(context).remove("push_unregister");
                        }
                    } catch (JSONException e) {

                    }
                }
                // A malformed stored value, or an entry without user_name, aborts the pruning and
                // leaves the preference unchanged. r 0 is still reported as success.
                message = "Push token is unregistered successfully.";
                finish = true;
            } else if (r == 1) {
                message = "Fail to unregister push token. Package name is not configured.";
            } else if (r == 2) {
                message = "Fail to unregister push token. Device token does not exist.";
            } else {
                // Other codes fall through with an empty message.
                message = "";
            }

            int projectId = packet.getInt("projectId");
            String userId = packet.json != null ? packet.json.getString("userId") : null;
            // A reply for another project or user is ignored, so its listener is never called.
            if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
                StatusListener listener = SdkState.statusListeners.get(requestId);
                if (listener != null) {
                    if (finish) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new MilatroError(r, message));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
