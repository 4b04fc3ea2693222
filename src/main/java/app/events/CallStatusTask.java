/*
 * Handles the server's reply to a call request. Success completes the status listener stored under
 * the requestId, while codes 1 and 2 are reported to the listener of the call found by callId. Any
 * other code is ignored.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class CallStatusTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public CallStatusTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            // callId is read before the branch because only the error path uses it; it is null
            // when there is no json and empty when the reply has none.
            String callId = packet.json != null ? packet.json.optString("callId") : null;
            if (r == 0) {
                // requestId is read only on success, so an error reply does not need to carry it.
                int requestId = packet.getInt("requestId");
                StatusListener listener = SdkState.statusListeners.get(requestId);
                // answer() and reject() register no listener for their request.
                if (listener != null)
                    listener.onSuccess();
            } else if (r == 2 || r == 1) {
                // The call is looked up by callId through client.getCallsByUuid(); an unknown call means the
                // error is not reported.
                MilatroCall call = client.getCallsByUuid().get(callId);
                if (call != null) {
                    String error = "";
                    if (r == 1) {
                        error = "This call does not exist on Milatro server.";
                    } else if (r == 2) {
                        error = "This call is answered from another device.";
                    }
                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                    if (listener != null) {
                        // The code is passed negated, so r 2 arrives as -2 with the message for a
                        // call answered on another device.
                        listener.onError(call, -r, error);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
