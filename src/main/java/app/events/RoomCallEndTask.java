package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

import socket.packet.Packet;

/**
 * Ends a call at the server's request: marks it ENDED with status 487, tells the listener and
 * releases it.
 */
public class RoomCallEndTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public RoomCallEndTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String roomId = packet.json != null ? packet.json.optString("roomId") : null;
            String callId = packet.json != null ? packet.json.getString("callId") : null;
            MilatroCall2 call = client.getCalls2ByUuid().get(callId);
            // An unknown callId, such as a call already released, is ignored.
            if (call == null)
                return;
            call.setCallStatus(487);
            call.setState(MilatroCall2.SignalingState.ENDED);
            MilatroCall2.MilatroCallListener callListener = call.getCallListener();
            if (callListener != null) {
                // Calls the listener before release, so the listener still sees a live call
                // object.
                callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
            }
            call.release();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
