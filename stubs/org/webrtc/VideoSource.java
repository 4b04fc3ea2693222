// Stand-in for the WebRTC library's VideoSource, written for this project (no real media): it
// hands a capturer the observer to deliver frames to, and receives none.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
