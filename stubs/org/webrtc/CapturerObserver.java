// Stand-in for the WebRTC library's CapturerObserver, written for this project (no real media):
// the receiver a capturer is bound to; no frames are captured, so it has nothing to receive.
package org.webrtc;

public interface CapturerObserver {
}
