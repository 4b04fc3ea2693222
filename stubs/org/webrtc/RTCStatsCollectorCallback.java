// Stand-in for the WebRTC library's RTCStatsCollectorCallback, written for this project (no real
// media): receives the report of PeerConnection.getStats on the signaling thread.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
