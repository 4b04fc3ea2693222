// Stand-in for the WebRTC library's VideoSink, written for this project (no real media): what a
// video track can be shown on; no frames are made, so onFrame is never called.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
