// Stand-in for the WebRTC library's DefaultVideoEncoderFactory, written for this project (no real
// media): accepts the library's settings and encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
