/*
 * Completes a pending request that needs only success or failure. It reads r and requestId from
 * the packet and tells the matching status listener from SdkState.statusListeners.
 */
package app.events;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class SimpleStatusTask implements Runnable {
    public final Packet packet;

    public SimpleStatusTask(Packet packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // A null listener means the result is not reported.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server message is used when present, and Error otherwise.
                    String message = packet.json != null ? packet.json.optString("message", "Error") : null;
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
