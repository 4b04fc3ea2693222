// Stand-in for the WebRTC library's MediaStream, written for this project (no real media): a
// stream id with its audio and video tracks, local or rebuilt from a remote description.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
