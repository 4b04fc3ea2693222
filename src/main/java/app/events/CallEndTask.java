/*
 * Ends a MilatroCall that the server reports as finished. The call is found by callId, and ENDED
 * and the code 487 are passed to setState and setCallStatus. Its listener is told through
 * onSignalingStateChange, and finally releaseResources(true) is applied to the call.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.call.MilatroCall.MilatroCallListener;

import socket.packet.Packet;

import org.json.JSONException;

public class CallEndTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public CallEndTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            String callId = packet.json != null ? packet.json.getString("callId") : null;
            MilatroCall call = client.getCallsByUuid().get(callId);

            // An id not found in client.getCallsByUuid() ends the task with no callback.
            if (call == null)
                return;

            SignalingState state = SignalingState.ENDED;
            call.setState(state);
            call.setCallStatus(487);
            MilatroCallListener callListener = call.getCallListener();
            if (callListener != null) {
                // The reason text is always Ended, with -1 as the code. The last argument is Bye
                // for app-to-phone calls and an empty string otherwise.
                callListener.onSignalingStateChange(
                        call,
                        state,
                        "Ended",
                        -1,
                        call.isAppToPhoneCall() ? "Bye" : ""
                );
            }

            call.releaseResources(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
