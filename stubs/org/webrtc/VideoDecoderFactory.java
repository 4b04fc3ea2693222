// Stand-in for the WebRTC library's VideoDecoderFactory, written for this project (no real
// media): what PeerConnectionFactory.Builder takes; nothing is decoded.
package org.webrtc;

public interface VideoDecoderFactory {
}
