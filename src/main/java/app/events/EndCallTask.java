/*
 * Ends the MilatroCall2 named by the packet's callId. It looks the call up through d(), sets its
 * signaling state to ENDED, passes 487 to a(int), and notifies the call's listener with "Ended"
 * and -1 before calling f(). Unknown call ids are ignored.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class EndCallTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public EndCallTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            JSONObject json1 = packet.json;
            String callId = null;
            if (json1 != null) {
                callId = json1.getString("callId");
            }
            MilatroCall2 call = (MilatroCall2) client.d().get(callId);
            if (call != null) {
                call.a(MilatroCall2.SignalingState.ENDED);
                call.a(487);
                MilatroCall2.MilatroCallListener listener = call.a();
                if (listener != null) {
                    listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                }
                // f() runs after the listener callback, whether or not a listener is set.
                call.f();
            }
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }
}
