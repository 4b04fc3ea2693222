// Stand-in for the WebRTC library's SurfaceTextureHelper, written for this project (no real
// media): the texture a camera would capture into; nothing is captured, so it holds nothing.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
