// Stand-in for the WebRTC library's VideoFrame, written for this project (no real media): only the
// type that VideoSink.onFrame takes; no frame is ever made.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
