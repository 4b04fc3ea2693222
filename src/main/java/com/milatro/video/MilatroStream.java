/*
 * Represents a media stream for display. It takes its id from the shared SdkState counter and
 * keeps its context, room, user and custom ids. It creates a SurfaceViewRenderer the first time a
 * view is asked for. The nested listener interfaces and the stats holder set out the callbacks for
 * media becoming available and for call statistics.
 */
package com.milatro.video;

import android.content.Context;

import app.core.SdkState;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class MilatroStream {
    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream milatroStream);

    }

    public interface MilatroStreamStatsListener {

        void onCallStats(MilatroStreamStats streamStats);
    }

    public enum StreamState {
        //A stream has not been established
        UNKNOWN,
        //Stream is opening
        OPENING,
        //Active Stream in progress
        ACTIVE,
        //Stream is closing
        CLOSING,
        //Stream has been destroyed
        DESTROYED,
        //Local Stream
        LOCAL,
        //Blocked
        BLOCKED,
    }

    JSONObject currentCallStats = new JSONObject();
    public Context context;
    public SurfaceViewRenderer view;
    public String streamId;
    public MilatroRoom room;
    public String userId;
    private StreamState currentState = StreamState.UNKNOWN;
    public String customId;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The id comes from the same counter as room request ids, under the same lock: a counter at 41
     * becomes 42, giving "LOCAL_STREAM_ID42".
     */
    public MilatroStream(Context context) {
        synchronized (SdkState.lock) {
            streamId = "LOCAL_STREAM_ID" + (++SdkState.startTime);
        }
        this.context = context;
    }

    /**
     * Builds its id in the same way as the single-argument constructor.
     */
    public MilatroStream(Context context, MilatroStreamConfig config) {
        synchronized (SdkState.lock) {
            streamId = "LOCAL_STREAM_ID" + (++SdkState.startTime);
        }
        this.context = context;
        boolean audioEnabled = config.audio;
    }

    public void enableVideo(boolean enabled) {

    }

    public String getId() {
        return streamId;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public String getUserId() {
        return userId;
    }

    public void mute(boolean mute) {

    }

    public void setStreamListener(MilatroStreamListener listener) {

    }

    public void renderView(final boolean forward) {
    }

    /**
     * The renderer is built on the first call from the stored context with aspect-fit scaling and
     * is reused afterwards, so context must be set before that first call.
     */
    public SurfaceViewRenderer getView() {
        if (view == null) {
            view = new SurfaceViewRenderer(context);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        return view;
    }

    public void getStats(MilatroStreamStatsListener listener) {

    }

    public void switchCamera() {

    }

    public static class MilatroStreamStats {
        public double timeStamp;
        public int bytesReceived;
        public int packetsReceived;
        public int packetsLost;
    }


}
