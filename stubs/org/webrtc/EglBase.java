// Stand-in for the WebRTC library's EglBase, written for this project (no real media): an EGL
// context handle to share between capture, coding and rendering; no GL context is made.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
