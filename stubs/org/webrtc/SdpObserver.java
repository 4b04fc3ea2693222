// Stand-in for the WebRTC library's SdpObserver, written for this project (no real media): the
// callbacks through which a PeerConnection reports created and applied session descriptions.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
