/*
 * Reacts to WebRTC peer-connection events for one video track. Each locally gathered ICE candidate
 * is wrapped in a candidate packet tagged with the track, peer-connection and room ids, then
 * queued on the client's signaling channel. That packet's request id comes from the same shared
 * counter the SDP packets use. ICE connect and disconnect changes and an added media stream are
 * passed to the track's listener when one is set. Unlike the SDP callbacks, these handlers do
 * their work directly in the callback rather than through the client's executor.
 */
package app.video.webrtc;

import app.core.SdkState;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class VideoTrackObserver implements PeerConnection.Observer {
    public MilatroVideoTrack track;

    public VideoTrackObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        // message is built but never logged
        String message = "onSignalingChange: " + signalingState.toString();

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // message is built but never logged
        String message = "onIceConnectionChange: " + iceConnectionState.toString();
        // Only CONNECTED and DISCONNECTED reach the listener; other states such as CHECKING or
        // FAILED produce no call, and a missing listener skips the mapping entirely.
        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener != null) {
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        // message is built but never logged
        String message = "onIceGatheringChange: " + iceGatheringState.toString();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The candidate's fields are read first and copied into the data object below, with
        // sdpMLineIndex stored as a number rather than a string.
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;
        int requestId;
        synchronized (SdkState.lock) {
            // Uses the same locked increment as the SDP sender, so candidate and SDP packets draw
            // from one id sequence and never repeat each other's ids.
            requestId = ++SdkState.startTime;
        }

        MilatroClient client = track.getClient();

        Packet requestPacket = new Packet(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE);
        requestPacket.put("requestId", requestId);
        requestPacket.put("serverTrackId", track.getId());
        requestPacket.put("serverPcId", track.getPcId());
        requestPacket.put("roomId", track.getRoomId());
        // Marks the candidate as gathered on this side, in the same way as the local SDP packet.
        requestPacket.put("isLocal", Boolean.TRUE);

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("sdpMid", sdpMid);
            dataObject.put("sdpMLineIndex", sdpMLineIndex);
            dataObject.put("candidate", sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestPacket.put("data", dataObject);

        // Candidates produced while there is no signaling channel are neither sent nor stored for
        // later.
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(requestPacket);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Stores the stream on the track before notifying, so the track already holds it when the
        // listener is told media is available.
        track.setMediaStream(mediaStream);
        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }
}
