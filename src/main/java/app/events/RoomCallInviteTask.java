/*
 * Builds the MilatroCall2 of an incoming room call invite and passes it to the connection
 * listener's onIncomingCall2.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import socket.packet.Packet;

/**
 * Announces an incoming room call only when the client has no call under the packet's callId yet.
 * The packet is parsed once, its JSON fields fill a new MilatroCall2, and the connection listener,
 * if one is set, receives that call.
 */
public class RoomCallInviteTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public RoomCallInviteTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String uuid = packet.json != null ? packet.json.getString("callId") : null;
            MilatroCall2 call2 = client.getCalls2ByUuid().get(uuid);

            // the call is already known, nothing to announce
            if (call2 != null) {
                return;
            }

            // getString throws JSONException when its key is missing, so fromNumber, toNumber,
            // roomId and roomToken are required. The opt reads fall back to false or an empty
            // string.
            String fromNumber = packet.json != null ? packet.json.getString("fromNumber") : null;
            String toNumber = packet.json != null ? packet.json.getString("toNumber") : null;
            boolean isVideoCall = packet.json != null ? packet.json.optBoolean("video") : false;
            String fromAlias = packet.json != null ? packet.json.optString("fromAlias", "") : null;
            String toAlias = packet.json != null ? packet.json.optString("toAlias", "") : null;
            String customDataFromServer = packet.json != null ? packet.json.optString("customDataFromYourServer", "") : null;
            String roomId = packet.json != null ? packet.json.getString("roomId") : null;
            String roomToken = packet.json != null ? packet.json.getString("roomToken") : null;

            call2 = new MilatroCall2(client, uuid, fromNumber, toNumber);
            call2.setVideoCall(isVideoCall);
            call2.setFromAlias(fromAlias);
            call2.setToAlias(toAlias);
            call2.setRoomId(roomId);
            call2.setRoomToken(roomToken);
            call2.setCustomDataFromYourServer(customDataFromServer);

            // With no listener set, the call built above is dropped here.
            MilatroConnectionListener listener = client.getConnectionListener();
            if (listener != null) {
                listener.onIncomingCall2(call2);
            }
        } catch (JSONException e) {
            // A missing required field ends the task here, before any call is built or announced.
            e.printStackTrace();
        }
    }
}
