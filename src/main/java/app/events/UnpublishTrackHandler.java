/*
 * Reports the result of an unpublish request to the StatusListener that SdkState holds under the
 * reply's requestId: r of 0 calls onSuccess, any other value calls onError with r as the code.
 */
package app.events;

import app.core.SdkState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import socket.packet.Packet;

import org.json.JSONException;

public class UnpublishTrackHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                // The error text is the reply's "message" field with a fixed fallback when that
                // field is absent, and null when the packet has no parsed JSON.
                statusListener.onError(new MilatroError(r, packet.json != null ? packet.json.optString("message", "Failed to unpublish the video track") : null));
            }
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }
}
