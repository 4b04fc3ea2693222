/*
 * Completes a user-info update request by looking up the StatusListener stored under the
 * reply's requestId. It calls onSuccess for result code 0 and onError with the code otherwise. The
 * work runs inline in handle rather than as a separate task.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.core.SdkState;
import socket.packet.Packet;

import org.json.JSONException;

public class UserInfoUpdateHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();

        try {
            int code = packet.getInt("r");
            int requestId = packet.getInt("requestId");

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (code == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(code, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
