// Stand-in for the WebRTC library's VideoEncoderFactory, written for this project (no real
// media): what PeerConnectionFactory.Builder takes; nothing is encoded.
package org.webrtc;

public interface VideoEncoderFactory {
}
