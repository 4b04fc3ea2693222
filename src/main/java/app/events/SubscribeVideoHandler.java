/*
 * Handles the server's answer to a video-track subscribe request. On result code 0, the track stored in
 * the room's map under serverTrackId is re-keyed under its local id, given serverPcId and
 * subscribed. The status listener registered for the request id is then told of success, or of the
 * error for any other code.
 */
package app.events;

import app.core.SdkState;
import socket.packet.Packet;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import org.json.JSONException;

public class SubscribeVideoHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet body) {
        body.parseData();
        try {
            int r = body.getInt("r");
            int requestId = body.getInt("requestId");

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                String serverTrackId =
                        body.json != null ? body.json.getString("serverTrackId") : null;
                String serverPcId = body.json != null ? body.json.getString("serverPcId") : null;

                String roomId = body.json != null ? body.json.getString("roomId") : null;
                MilatroRoom room = client.getRooms().get(roomId);
                // An unknown room returns here, so the listener is never called.
                if (room == null) return;

                MilatroVideoTrack videoTrack =
                        room.getVideoTrackMap().get(serverTrackId);

                if (videoTrack != null) {
                    // The track is moved from its server-id key to its local-id key, and its pc id
                    // is set before subscribe runs.
                    room.getVideoTrackMap().remove(serverTrackId);
                    videoTrack.setPcId(serverPcId);
                    room.getVideoTrackMap().put(videoTrack.getLocalId(), videoTrack);
                    videoTrack.subscribe(client.getContext());
                }

                // Success is reported even when no track matched serverTrackId.
                if (listener != null) listener.onSuccess();
            } else {
                if (listener != null) {
                    // Takes the server's "message" when present, otherwise the fixed default text.
                    String errorMessage = body.json != null ? body.json.optString(
                            "message",
                            "Failed to subscribe the video track"
                    ) : null;
                    listener.onError(new MilatroError(r, errorMessage));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
