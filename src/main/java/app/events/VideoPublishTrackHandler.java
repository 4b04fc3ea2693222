/*
 * Completes publishing a local video track once the server accepts it. The track waiting in
 * client.getVideoTracks() under the same requestId is taken out and given the current user plus
 * the server's track, room and peer-connection ids, then published. The StatusListener for that
 * request is then told of success, or given the server's error message. It runs on the calling
 * thread.
 */
package app.events;

import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

import socket.packet.Packet;

public class VideoPublishTrackHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet data) {
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                MilatroVideoTrack track = client.getVideoTracks().get(requestId);
                // The entry is removed only on r 0, so it is consumed by a successful reply.
                client.getVideoTracks().remove(requestId);
                String serverId = data.json != null ? data.json.getString("serverTrackId") : null;
                String roomId = data.json != null ? data.json.getString("roomId") : null;
                String serverPcId = data.json != null ? data.json.getString("serverPcId") : null;

                if (track != null) {
                    track.setUserId(client.getUserId());
                    track.setRoomId(roomId);
                    track.setId(serverId);
                    track.setPcId(serverPcId);
                    // publish is called before onSuccess, so the listener fires only after publish
                    // has returned.
                    track.publish(client.getContext());
                }

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's message is used when present, otherwise the default text.
                    String message = data.json != null ? data.json.optString("message", "Failed to publish the video track") : null;
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
