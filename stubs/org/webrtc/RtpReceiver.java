// Stand-in for the WebRTC library's RtpReceiver, written for this project (no real media): what
// PeerConnection.Observer.onAddTrack receives for each remote track; the project reads nothing
// from it.
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
