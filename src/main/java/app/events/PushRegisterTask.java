/*
 * Handles the server's answer to a push token registration. The result code decides between
 * success and failure, and the status listener for the request id is told which. The stored
 * registration record for this package is then saved again with the same token and the new status.
 * ConnectTask reads that status on the next successful connect to decide whether to resend the
 * token.
 */
package app.events;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PrefsStore;
import app.core.SdkState;
import socket.packet.Packet;

public class PushRegisterTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public PushRegisterTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            Context context = client.getContext();
            String packageName = context.getPackageName();
            String key = "push_register_" + packageName;

            boolean isSuccess;
            String message;
            String status;
            // Codes 0 and 2 both count as registered; any other code is a failure with the fixed
            // package-name message.
            if (r == 0 || r == 2) {
                isSuccess = true;
                status = "registered";
                message = "Push token is registered successfully.";
            } else {
                isSuccess = false;
                status = "fail";
                message = "Fail to register push token. Package name is not configured.";
            }

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (isSuccess) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, message));
                }
            }

            // Only a record that already exists is updated; with none stored, the status is not
            // saved at all.
            String data = PrefsStore.getInstance(context).getString(key);
            if (data != null) {
                JSONObject dataObj = new JSONObject(data);
                String token = dataObj.getString("token");
                PrefsStore.getInstance(context).saveStatus(key, token, status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
