// Stand-in for the WebRTC library's RendererCommon, written for this project (no real media): the
// scaling types and the events interface that renderers take.
package org.webrtc;

public class RendererCommon {
    /**
     * No frame is ever rendered, so no event is ever reported.
     */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
