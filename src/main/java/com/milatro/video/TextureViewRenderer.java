package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track renders into (VideoTrack.addSink). It keeps the render settings
 * it is given, shows a mirrored view as a horizontal flip, and draws no frames itself.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    public EglBase.Context eglContext;
    public RendererCommon.RendererEvents rendererEvents;
    public RendererCommon.ScalingType scalingType;
    public boolean mirror;
    public boolean enableHardwareScaler;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context eglContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = eglContext;
        this.rendererEvents = rendererEvents;
    }

    public void release() {
        eglContext = null;
        rendererEvents = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        setScaleX(mirror ? -1f : 1f);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enableHardwareScaler) {
        this.enableHardwareScaler = enableHardwareScaler;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
