package app.video.webrtc;

import android.content.Context;

import app.video.EglHelper;

import com.milatro.video.MilatroVideo;
import com.milatro.video.TextureViewRenderer;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;

/**
 * The peer connection factory and EGL base shared by every video room track. They are static and
 * built by getInstance, as CallPeer.start builds its own; MilatroVideo.release disposes them, and
 * the next getInstance builds them again.
 */
public class VideoFactoryWrapper {
    public static VideoFactoryWrapper instance;
    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static VideoEncoderFactory encoderFactory;
    public static VideoDecoderFactory decoderFactory;

    public static synchronized VideoFactoryWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new VideoFactoryWrapper();
        }
        if (peerConnectionFactory == null) {
            // Initialization must happen before any factory is built.
            PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();
            PeerConnectionFactory.initialize(options);

            eglBase = EglHelper.createEglBase();
            // The encoder and decoder share the EGL context that capture and rendering use.
            encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false);
            decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
        }
        return instance;
    }

    /**
     * The renderer is released before init so that it can be initialized again for a new track.
     */
    public void renderVideo(VideoTrack videoTrack, SurfaceViewRenderer renderer, boolean mirror, MilatroVideo.ScalingType scalingType) {
        if (videoTrack == null) {
            return;
        }
        renderer.release();
        renderer.init(eglBase.getEglBaseContext(), null);
        // the SDK's scaling types carry the WebRTC names
        renderer.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.name()));
        renderer.setMirror(mirror);
        renderer.setEnableHardwareScaler(true);
        videoTrack.addSink(renderer);
    }

    public void renderTextureView(VideoTrack videoTrack, TextureViewRenderer renderer, MilatroVideo.ScalingType scalingType) {
        if (videoTrack == null) {
            return;
        }
        renderer.release();
        renderer.init(eglBase.getEglBaseContext(), null);
        // the SDK's scaling types carry the WebRTC names
        renderer.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.name()));
        renderer.setEnableHardwareScaler(true);
        videoTrack.addSink(renderer);
    }
}
