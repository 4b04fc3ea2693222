/*
 * Holds a remote participant's id and its video tracks in a HashMap keyed by each track's getId
 * value. Adding a track whose id is already present replaces the old one, and removal goes by that
 * id.
 */
package com.milatro.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteParticipant {
    public String participantId;
    public Map<String, MilatroVideoTrack> videoTracks = new HashMap<>();

    public RemoteParticipant(String userId) {
        this.participantId = userId;
    }

    public void addVideoTrack(MilatroVideoTrack videoTrack) {
        videoTracks.put(videoTrack.getId(), videoTrack);
    }

    public void removeVideoTrack(MilatroVideoTrack videoTrack) {
        videoTracks.remove(videoTrack.getId());
    }

    public String getId() {
        return participantId;
    }

    public MilatroVideoTrack getVideoTrack(String trackId) {
        return videoTracks.get(trackId);
    }

    /**
     * Returns a snapshot, so later adds or removals don't change the list.
     */
    public List<MilatroVideoTrack> getVideoTracks() {
        return new ArrayList<>(videoTracks.values());
    }
}
