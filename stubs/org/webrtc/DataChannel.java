// Stand-in for the WebRTC library's DataChannel, written for this project (no real media): only
// the type named by PeerConnection.Observer.onDataChannel; no data channel is ever opened.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
