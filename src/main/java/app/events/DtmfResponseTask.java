/*
 * Resolves the StatusListener waiting on a DTMF send, looked up in SdkState by the reply's
 * requestId. An r of 0 reports success. Any other value reports a MilatroError carrying that code.
 */
package app.events;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.core.SdkState;
import org.json.JSONException;
import socket.packet.Packet;

public class DtmfResponseTask implements Runnable {
    public final Packet packet;

    public DtmfResponseTask(Packet packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int requestId = packet.getInt("requestId");
            int r = packet.getInt("r");

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                }
                // The entry is removed only after notifying. A later reply with the same requestId
                // then finds no listener and does nothing.
                SdkState.statusListeners.remove(Integer.valueOf(requestId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
