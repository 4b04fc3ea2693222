/*
 * Passes the server's unsubscribe reply to the status listener registered under the request id:
 * onSuccess for r 0, otherwise onError carrying r.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

/**
 * Handles the unsubscribe reply. The error message comes from the server when present, otherwise a
 * default text is used.
 */
public class UnsubscribeVideoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // If no listener is registered for the request id, the reply is not reported to
            // anyone.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null)
                    listener.onSuccess();

            } else {
                // With no JSON in the packet the error message is null; the default text is the
                // same one SubscribeVideoHandler uses.
                if (listener != null)
                    listener.onError(new MilatroError(r, packet.json != null ? packet.json.optString("message", "Failed to subscribe the video track") : null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
