// Stand-in for the WebRTC library's VideoTrack, written for this project (no real media): a video
// track known by its id, which produces no frames.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    /**
     * There are no frames, so the sink is never called.
     */
    public void addSink(VideoSink sink) {
    }
}
