// Stand-in for the WebRTC library's RTCStats, written for this project (no real media): one stats
// object, its members keyed by name.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;

    RTCStats(Map<String, Object> members) {
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
