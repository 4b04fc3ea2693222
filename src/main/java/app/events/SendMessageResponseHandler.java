/*
 * Settles a send-message request through the `StatusListener` stored under its request id:
 * `onSuccess` when `r` is 0, else `onError` with `r`. The work runs directly in `handle`. The
 * listener stays in `SdkState.statusListeners` after the callback.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class SendMessageResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The error text is read only when a listener exists. A missing message
                    // becomes "Failed to send message", and it is null only when the packet has no
                    // parsed json body.
                    String message = packet.json != null ? packet.json.optString("message", "Failed to send message") : null;
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
