/*
 * Passes the server's hold/unhold reply to the status listener registered under the packet's
 * request id: onSuccess for r 0, otherwise onError carrying r.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class HoldCallHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        StatusListener listener;

        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The listener is only read from the map; if none is registered for the id, the reply
            // is dropped.
            listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null)
                    listener.onSuccess();
            } else if (listener != null) {
                listener.onError(new MilatroError(r, "Failed to hold/unhold the call."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
