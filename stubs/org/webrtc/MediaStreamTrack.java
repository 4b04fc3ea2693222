// Stand-in for the WebRTC library's MediaStreamTrack, written for this project (no real media): a
// track is only its id, which PeerConnection writes into SDP and reads back on the remote side.
package org.webrtc;

public abstract class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * No media flows, so there is nothing to mute or unmute; the call always succeeds.
     */
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
