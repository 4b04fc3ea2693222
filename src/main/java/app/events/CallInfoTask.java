/*
 * Forwards a call-info payload to the listener of the matching MilatroCall, passing the info
 * object unchanged to onCallInfo.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;

import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public CallInfoTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            String callId = packet.json != null ? packet.json.getString("callId") : null;
            JSONObject info = (JSONObject) packet.get("info");
            MilatroCall call = client.getCallsByUuid().get(callId);

            // Info for a callId not found in client.getCallsByUuid(), or for a call with no listener, is
            // dropped without any callback.
            if (call == null)
                return;

            MilatroCallListener callListener = call.getCallListener();
            if (callListener != null)
                callListener.onCallInfo(call, info);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
