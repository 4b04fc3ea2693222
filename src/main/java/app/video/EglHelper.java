package app.video;

import org.webrtc.EglBase;

/**
 * Creates the EGL base whose context is shared by capture, video coding and rendering.
 */
public class EglHelper {

    public static EglBase createEglBase() {
        return EglBase.create();
    }
}
