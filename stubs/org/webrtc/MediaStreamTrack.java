// Stand-in for the WebRTC library's MediaStreamTrack, written for this project (no real media): a
// track is its id, which PeerConnection writes into SDP and reads back on the remote side, and
// whether it is enabled.
package org.webrtc;

public abstract class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    private volatile boolean enabled = true;

    /**
     * No media flows; the track only keeps whether it would send (or play) it.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
