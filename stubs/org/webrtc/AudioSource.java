// Stand-in for the WebRTC library's AudioSource, written for this project (no real media): it
// captures nothing and holds nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
