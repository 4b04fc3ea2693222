/*
 * Builds a MilatroCall from an incoming call packet and passes it to the connection listener's
 * onIncomingCall. It reads callId, both numbers, fromInternal, video, the aliases and custom data
 * from the packet. It stores the raw packet in client.getPeerConnections() under callId before announcing the call. A
 * callId already present in client.getCallsByUuid() is dropped at once. A missing required field throws a
 * JSONException, so no call is built.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import socket.packet.Packet;

import org.json.JSONException;

public class IncomingCallTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public IncomingCallTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String callId = packet.json != null ? packet.json.getString("callId") : null;

            // a call already known under this id is not announced again
            MilatroCall milatroCall = client.getCallsByUuid().get(callId);
            if (milatroCall != null) {
                return;
            }
            // The optBoolean and optString reads fall back to false or "" when the key is absent.
            // getString throws instead, which aborts the task.
            boolean pToPCall = packet.json != null ? packet.json.optBoolean("peerToPeerCall") : false;
            String fromNumber = packet.json != null ? packet.json.getString("fromNumber") : null;
            String toNumber = packet.json != null ? packet.json.getString("toNumber") : null;
            boolean fromInternal = packet.json != null ? packet.json.optBoolean("fromInternal") : false;
            boolean isVideo = packet.json != null ? packet.json.optBoolean("video") : false;
            String fromAlias = packet.json != null ? packet.json.optString("fromAlias", "") : null;
            String toAlias = packet.json != null ? packet.json.optString("toAlias", "") : null;
            String customData = packet.json != null ? packet.json.optString("customDataFromYourServer", "") : null;

            // A call counts as phone-to-app whenever fromInternal is false or absent.
            boolean isPhoneToAppCall = !fromInternal;
            MilatroCall call = new MilatroCall(client, callId, fromNumber, toNumber);
            call.setPhoneToAppCall(isPhoneToAppCall);
            call.setVideoCall(isVideo);
            call.setFromAlias(fromAlias);
            call.setToAlias(toAlias);
            call.setOutgoing(false);
            call.setCustomData(customData);
            call.setPeerToPeerCall(pToPCall);
            // The packet is stored under callId before the listener runs, so it is already there
            // if the listener acts on the call right away.
            client.getPeerConnections().put(callId, packet);

            MilatroConnectionListener milatroConnectionListener = client.getConnectionListener();
            // The listener is read once and is called only after every field of the call has been
            // set.
            if (milatroConnectionListener != null) milatroConnectionListener.onIncomingCall(call);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
