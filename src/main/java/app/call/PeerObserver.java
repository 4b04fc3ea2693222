/*
 * Receives WebRTC peer connection callbacks for one call and forwards the useful ones to the call
 * peer's event listener. Each forwarded callback is re-posted as a task on the client's executor
 * rather than handled inside the callback. When a task runs, it looks up the call's current
 * CallPeer and does nothing if the peer or its listener is null. ICE state changes are translated
 * into the listener's own enum, ICE candidates are repackaged as IceCandidateInfo, and added
 * streams are passed straight through. The remaining callbacks are ignored.
 */
package app.call;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class PeerObserver implements PeerConnection.Observer {

    /**
     * The call whose client, peer and pending-candidate map each callback uses; it is set once by
     * the constructor and read inside the posted tasks.
     */
    public MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        // Captured outside the task so the same client supplies both the executor and the
        // pending-candidate map.
        final MilatroClient client = call.getClient();
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The peer is read when the task runs, not when the callback fires, so a peer
                // replaced or cleared in between is the one seen.
                CallPeer peer = call.getPeerConnection();
                if (peer == null || peer.listener == null) {
                    return;
                }
                // Defaults to NEW, so any WebRTC state not matched below is reported as NEW.
                CallPeer.PeerEventListener.IceConnectionState state = CallPeer.PeerEventListener.IceConnectionState.NEW;
                if (iceConnectionState == PeerConnection.IceConnectionState.NEW) {
                    state = CallPeer.PeerEventListener.IceConnectionState.NEW;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                    state = CallPeer.PeerEventListener.IceConnectionState.CHECKING;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    state = CallPeer.PeerEventListener.IceConnectionState.CONNECTED;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                    state = CallPeer.PeerEventListener.IceConnectionState.COMPLETED;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    state = CallPeer.PeerEventListener.IceConnectionState.FAILED;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    state = CallPeer.PeerEventListener.IceConnectionState.DISCONNECTED;
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                    state = CallPeer.PeerEventListener.IceConnectionState.CLOSED;
                }
                // On CONNECTED the peer is marked ICE-connected and any still-pending remote
                // candidates for the call are discarded, before the listener is told.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    peer.iceConnected = true;
                    // Candidates still queued for this call are no longer needed
                    String key = call.getCallId() + call.getSuffix();
                    LinkedBlockingQueue<TextPair> queue = client.getPendingCandidates().get(key);
                    if (queue != null) {
                        queue.clear();
                    }
                }
                // Runs after the CONNECTED bookkeeping, so by the time the listener is told,
                // iceConnected is already set and the queue is already empty.
                peer.listener.onIceConnectionChange(call.getCallId(), state);
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        call.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CallPeer peer = call.getPeerConnection();
                if (peer == null || peer.listener == null) {
                    return;
                }
                // Only sdpMid, sdpMLineIndex and sdp are copied into IceCandidateInfo.
                peer.listener.onIceCandidate(new IceCandidateInfo(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp));
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        call.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CallPeer peer = call.getPeerConnection();
                if (peer == null || peer.listener == null) {
                    return;
                }
                // The MediaStream object is handed over as received.
                peer.listener.onAddStream(mediaStream);
            }
        });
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

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
