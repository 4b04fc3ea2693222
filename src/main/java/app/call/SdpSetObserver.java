/*
 * Reacts to a successful setLocalDescription or setRemoteDescription for one call by posting work
 * to the client's executor. A local set reports the description to the peer's listener. Each side
 * raises its own call flag, and once both flags are up and the call status is 200 or 1000, the
 * call's queued remote candidates are drained into the peer. A successful remote offer also starts
 * creating an answer on CallPeer's executor. Create and failure callbacks are ignored.
 */
package app.call;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observer for a description that was just set locally or remotely. isLocal picks which flag is
 * raised, and isOffer (a remote offer) decides whether an answer follows.
 */
public class SdpSetObserver implements SdpObserver {

    public boolean isLocal;
    public boolean isOffer;
    public MilatroCall call;

    public SdpSetObserver(boolean isLocal, boolean isOffer, MilatroCall call) {
        this.isLocal = isLocal;
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {
        MilatroClient client = call.getClient();
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // With no peer there is nothing to report to or feed candidates into, so the whole
                // task is skipped, including the answer.
                CallPeer peer = call.getPeerConnection();
                if (peer == null) {
                    return;
                }
                if (isLocal) {
                    // The description is read from the CallPeer, so it must already be stored
                    // there before this task runs; the type mapping below defaults to OFFER.
                    SessionDescription localDescription = peer.localDescription;
                    if (peer.listener != null) {
                        SessionDescriptionInfo.SdpType sdpType = SessionDescriptionInfo.SdpType.OFFER;
                        if (localDescription.type == SessionDescription.Type.OFFER) {
                            sdpType = SessionDescriptionInfo.SdpType.OFFER;
                        } else if (localDescription.type == SessionDescription.Type.PRANSWER) {
                            sdpType = SessionDescriptionInfo.SdpType.PRANSWER;
                        } else if (localDescription.type == SessionDescription.Type.ANSWER) {
                            sdpType = SessionDescriptionInfo.SdpType.ANSWER;
                        }
                        peer.listener.onSessionDescription(new SessionDescriptionInfo(sdpType, localDescription.description));
                    }
                    // Set even when there is no listener, so candidate draining does not depend on
                    // reporting.
                    call.setRemoteDescriptionSet(true);
                    // Whichever of the two set-success tasks finds both flags up drains the queue;
                    // with a status other than 200 or 1000 the candidates stay queued.
                    if (call.isPeerClosed() && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                        // Apply the queued remote candidates
                        String key = call.getCallId() + call.getSuffix();
                        LinkedBlockingQueue<TextPair> queue = client.getPendingCandidates().get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                // Each entry is removed as it is applied, so the queue is empty
                                // afterwards; the entry's second field holds one candidate as JSON
                                // text.
                                TextPair pair = queue.poll();
                                try {
                                    JSONObject candidate = new JSONObject(pair.second);
                                    peer.addRemoteIceCandidate(candidate);
                                } catch (JSONException e) {
                                    // A malformed candidate is logged and skipped, and the loop
                                    // continues with the rest.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // Mirror of the local branch: this raises the flag the other branch checks,
                    // then checks the flag it raises.
                    call.setPeerClosed(true);
                    // Same status check and queue key as the local branch.
                    if (call.isRemoteDescriptionSet() && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                        // Apply the queued remote candidates
                        String key = call.getCallId() + call.getSuffix();
                        LinkedBlockingQueue<TextPair> queue = client.getPendingCandidates().get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                TextPair pair = queue.poll();
                                try {
                                    JSONObject candidate = new JSONObject(pair.second);
                                    peer.addRemoteIceCandidate(candidate);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // After a remote offer is set, an answer is created that always requests audio and
                // requests video only for video calls.
                if (!isLocal && isOffer) {
                    MediaConstraints sdpMediaConstraints = new MediaConstraints();
                    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    // Example: for a voice-only call the answer is built with OfferToReceiveAudio
                    // "true" and OfferToReceiveVideo "false".
                    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", call.isVideoCall() ? "true" : "false"));
                    LocalSdpObserver observer = new LocalSdpObserver(false, call);
                    // The new LocalSdpObserver is handed to CreateAnswerTask along with the peer
                    // and these constraints, and the task is queued on CallPeer's executor instead
                    // of running here.
                    CallPeer.executor.execute(new CreateAnswerTask(peer, observer, sdpMediaConstraints));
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
