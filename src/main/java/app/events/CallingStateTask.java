/*
 * Applies a call-progress code from the server to the MilatroCall2 found by callId. The code is
 * mapped to a SignalingState, stored on the call together with the raw code, and reported to the
 * call listener. When an outgoing call gets 200, every non-player remote video track of its room
 * gets a VideoTrackListener and is subscribed, so media events reach the call. Codes of 400 and
 * above release the call, as the server has ended it.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import socket.packet.Packet;

import java.util.List;

import org.json.JSONException;

public class CallingStateTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public CallingStateTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String callId = null;

            if (packet.json != null) {
                callId = packet.json.getString("callId");
            }

            int code = packet.getInt("code");
            // CALLING is the fallback for unmatched codes below 400. For example, 101 or 202 stays
            // CALLING.
            MilatroCall2.SignalingState state = MilatroCall2.SignalingState.CALLING;

            switch (code) {
                case 100:
                    state = MilatroCall2.SignalingState.CALLING;
                    break;
                case 180:
                case 183:
                    state = MilatroCall2.SignalingState.RINGING;
                    break;
                case 200:
                    state = MilatroCall2.SignalingState.ANSWERED;
                    break;
                case 486:
                case 603:
                    state = MilatroCall2.SignalingState.BUSY;
                    break;
                // Any other code from 400 up maps to ENDED, for example 404 or 500. 486 and 603
                // map to BUSY instead.
                default:
                    if (code >= 400) {
                        state = MilatroCall2.SignalingState.ENDED;
                    }
                    break;
            }

            MilatroCall2 call = client.getCalls2ByUuid().get(callId);

            // The state is computed before the lookup, but an unknown callId returns without
            // changing anything.
            if (call == null) {
                return;
            }

            // The code and state are stored before the listener is called, so the listener reads
            // the new values from the call.
            call.setCallStatus(code);
            call.setState(state);

            MilatroCall2.MilatroCallListener listener = call.getCallListener();
            if (listener != null) {
                // The remaining arguments are always empty strings and -1 here.
                listener.onSignalingStateChange(call, state, "", -1, "");
            }

            if (code == 200 && call.isOutgoing()) {
                MilatroRoom room = call.getRoom();

                if (room != null) {
                    List<MilatroVideoTrack> trackList = room.getRemoteVideoTracks();
                    for (int i = 0; i < trackList.size(); i++) {
                        MilatroVideoTrack track = trackList.get(i);
                        // Player tracks are skipped and never subscribed.
                        if (track.isPlayer()) {
                            continue;
                        }
                        // Each track gets its own listener holding this task, the call, the track
                        // and the listener captured above. Later media events use that captured
                        // listener even if the call's listener changes.
                        VideoTrackListener videoTrackListener = new VideoTrackListener(this, call, track, listener);
                        track.setListener(videoTrackListener);
                        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                        // The subscription asks for audio and video exactly as the track currently
                        // reports them enabled.
                        options.audio(track.audioEnabled());
                        options.video(track.videoEnabled());
                        // The subscribe result is discarded, because EmptyStatusListener does
                        // nothing on success.
                        room.subscribe(track, options, new EmptyStatusListener());
                    }
                }
            }

            // 486, 603 and every other code from 400 up release the call and its room, after the
            // new state and the listener notification.
            if (code == 486 || code == 603 || code >= 400) {
                call.release();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
