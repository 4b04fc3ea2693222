/*
 * Runs one half of SDP negotiation for a video track as a WebRTC SdpObserver. A created local
 * description is recorded and applied back to the track. Once a description is applied, the local
 * path sends it to the signaling channel and the remote path applies queued ICE candidates. Each
 * callback defers its work to the client's executor before touching the track. The isLocal flag
 * fixed at construction picks the branch, and on the local path onCreateSuccess must fill
 * localDescription before onSetSuccess reads it.
 */
package app.video.webrtc;

import app.call.IceCandidateInfo;
import app.call.SessionDescriptionInfo;
import app.core.SdkState;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpNegotiator implements SdpObserver {
    public MilatroVideoTrack track;
    /**
     * Chooses the branch in both success callbacks; when false, onCreateSuccess does nothing and
     * onSetSuccess treats the applied description as the remote one.
     */
    public boolean isLocal;
    /**
     * Filled by onCreateSuccess on the local path and read by onSetSuccess to build the outgoing
     * packet.
     */
    public SessionDescriptionInfo localDescription;

    public SdpNegotiator(MilatroVideoTrack track, boolean isLocal) {
        this.track = track;
        this.isLocal = isLocal;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (isLocal) {
                    // Starts as OFFER, so any description type other than the three matched below
                    // is recorded as an offer.
                    SessionDescriptionInfo.SdpType type = SessionDescriptionInfo.SdpType.OFFER;
                    if (sessionDescription.type == SessionDescription.Type.OFFER) {
                        type = SessionDescriptionInfo.SdpType.OFFER;
                    } else if (sessionDescription.type == SessionDescription.Type.PRANSWER) {
                        type = SessionDescriptionInfo.SdpType.PRANSWER;
                    } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                        type = SessionDescriptionInfo.SdpType.ANSWER;
                    }
                    localDescription = new SessionDescriptionInfo(type, sessionDescription.description);
                    // Passes this negotiator as the observer, so the result of applying the
                    // description returns to onSetSuccess with isLocal still true.
                    track.setLocalDescription(sessionDescription, SdpNegotiator.this);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (isLocal) {
                    track.setLocalSDPSet(true);

                    int requestId;
                    synchronized (SdkState.lock) {
                        // Takes the next request id by incrementing the shared counter under the
                        // shared lock, so callers that take ids this way get distinct values; a
                        // counter at 41 yields 42.
                        requestId = ++SdkState.startTime;
                    }

                    MilatroClient client = track.getClient();

                    Packet requestPacket = new Packet(ChatRequestType.VIDEO_ENDPOINT_SDP);
                    requestPacket.put("requestId", requestId);
                    requestPacket.put("serverTrackId", track.getId());
                    requestPacket.put("serverPcId", track.getPcId());
                    requestPacket.put("roomId", track.getRoomId());
                    requestPacket.put("isLocal", Boolean.TRUE);

                    JSONObject dataObject = new JSONObject();
                    try {
                        dataObject.put("sdp", localDescription.sdp);
                        dataObject.put("type", "offer");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    requestPacket.put("data", dataObject);

                    // With no signaling channel the packet is not sent or kept, though the
                    // description has already been applied and marked as set.
                    if (client.getSignaling() != null) {
                        client.getSignaling().enqueue(requestPacket);
                    }
                } else {
                    track.setRemoteSDPSet(true);
                    LinkedBlockingQueue<IceCandidateInfo> queue = track.getCandidatesQueue();
                    if (queue != null) {
                        // Now that the remote description is set, applies every queued candidate
                        // in queue order; a queue holding 3 candidates is empty after 3 calls to
                        // setIceCandidate.
                        while (!queue.isEmpty()) {
                            IceCandidateInfo candidate = queue.poll();
                            track.setIceCandidate(candidate);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
