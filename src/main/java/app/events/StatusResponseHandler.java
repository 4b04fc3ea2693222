/*
 * Settles a pending request by calling the `StatusListener` registered under its request id:
 * `onSuccess` when `r` is 0, otherwise `onError` with `r` and the server's message. Unlike most
 * handlers here, it works directly in `handle` with no executor.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class StatusResponseHandler extends CommandHandler {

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
                // The message defaults to "Error" when the reply has none.
                String message = packet.json != null ? packet.json.optString("message", "Error") : null;
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
