/*
 * Builds a MilatroCall from an incoming call packet and passes it to the connection listener's
 * onIncomingCall. It reads callId, both numbers, fromInternal, video, the aliases and custom data
 * from the packet. It stores the raw packet in c.getPeerConnections() under callId before announcing the call. A
 * callId already present in c.getCallsByUuid() is dropped at once. A missing required field throws a
 * JSONException, so no call is built.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import socket.packet.Packet;

import org.json.JSONException;

public class IncomingCallTask implements Runnable {
    private final Packet p;
    private final MilatroClient c;

    public IncomingCallTask(Packet packet, MilatroClient client) {
        p = packet;
        c = client;
    }

    @Override
    public void run() {
        p.parseData();
        try {
            String callId = p.json != null ? p.json.getString("callId") : null;

            // a call already known under this id is not announced again
            MilatroCall milatroCall = (MilatroCall) c.getCallsByUuid().get(callId);
            if (milatroCall != null) {
                return;
            }
            // The optBoolean and optString reads fall back to false or "" when the key is absent.
            // getString throws instead, which aborts the task.
            boolean pToPCall = p.json != null ? p.json.optBoolean("peerToPeerCall") : false;
            String fromNumber = p.json != null ? p.json.getString("fromNumber") : null;
            String toNumber = p.json != null ? p.json.getString("toNumber") : null;
            boolean fromInternal = p.json != null ? p.json.optBoolean("fromInternal") : false;
            boolean isVideo = p.json != null ? p.json.optBoolean("video") : false;
            String fromAlias = p.json != null ? p.json.optString("fromAlias", "") : null;
            String toAlias = p.json != null ? p.json.optString("toAlias", "") : null;
            String customData = p.json != null ? p.json.optString("customDataFromYourServer", "") : null;

            // A call counts as phone-to-app whenever fromInternal is false or absent.
            boolean isPhoneToAppCall = !fromInternal;
            MilatroCall call = new MilatroCall(c, callId, fromNumber, toNumber);
            call.setPhoneToAppCall(isPhoneToAppCall);
            call.setVideoCall(isVideo);
            call.setFromAlias(fromAlias);
            call.setToAlias(toAlias);
            call.setOutgoing(false);
            call.setCustomData(customData);
            call.setPeerToPeerCall(pToPCall);
            // The packet is stored under callId before the listener runs, so it is already there
            // if the listener acts on the call right away.
            c.getPeerConnections().put(callId, p);

            MilatroConnectionListener milatroConnectionListener = c.getConnectionListener();
            // The listener is read once and is called only after every field of the call has been
            // set.
            if (milatroConnectionListener != null) milatroConnectionListener.onIncomingCall(call);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
