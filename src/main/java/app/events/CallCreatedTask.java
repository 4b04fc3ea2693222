/*
 * Finishes creating an outgoing MilatroCall2 once the server answers the create request. The call
 * waits in the client's by-id map under the request id. On success it gets callId, roomId and
 * roomToken, its local video is published, and it is registered in the by-uuid map, where later
 * signalling and state tasks look it up.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;
import socket.packet.Packet;

import org.json.JSONException;

public class CallCreatedTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public CallCreatedTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // Replies whose request id has no pending call are dropped.
            MilatroCall2 call2 = client.getCalls2ById().get(requestId);
            if (call2 == null) {
                return;
            }
            MilatroCall2.MilatroCallListener listener = call2.getCallListener();
            if (r == 0) {
                String callId = null, roomId = null, roomToken = null;
                if (packet.json != null) {
                    callId = packet.json.getString("callId");
                }
                if (packet.json != null) {
                    roomId = packet.json.getString("roomId");
                }
                if (packet.json != null) {
                    roomToken = packet.json.getString("roomToken");
                }
                call2.setCallId(callId);
                call2.setRoomId(roomId);
                call2.setRoomToken(roomToken);
                // Local video is published before the call is registered by callId and before the
                // listener hears CALLING.
                MilatroVideo.publishLocalVideo(client, call2);
                client.getCalls2ByUuid().put(callId, call2);

                if (listener != null) {
                    listener.onSignalingStateChange(call2, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                }
            } else {
                if (listener != null) {
                    // Failure passes the server's r value and its message, which is empty if
                    // absent.
                    listener.onError(call2, r, packet.json != null ? packet.json.optString("message", "") : null);
                }
            }
            // This runs after both success and failure, so the pending entry is cleared once. A
            // JSONException above skips it and leaves the entry in place.
            client.getCalls2ById().remove(Integer.valueOf(requestId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
