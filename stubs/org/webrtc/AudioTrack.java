// Stand-in for the WebRTC library's AudioTrack, written for this project (no real media): an
// audio track known by its id.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
