// Stand-in for the WebRTC library's DefaultVideoDecoderFactory, written for this project (no real
// media): accepts the shared EGL context and decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
