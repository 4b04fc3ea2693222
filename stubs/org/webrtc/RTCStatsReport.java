// Stand-in for the WebRTC library's RTCStatsReport, written for this project (no real media): the
// stats objects of one PeerConnection.getStats call, keyed by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
