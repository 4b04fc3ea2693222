// Stand-in for the WebRTC library's PeerConnectionFactory, written for this project (no real
// media): it makes sources, tracks, local streams and PeerConnections. Each factory has one
// "signaling" thread, on which the callbacks of all its PeerConnections are delivered.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {
    private static boolean initialized;

    private final ScheduledExecutorService signalingThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory() {
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    /**
     * Stops the signaling thread; callbacks still queued are dropped.
     */
    public void dispose() {
        signalingThread.shutdownNow();
    }

    /**
     * Runs a callback on the signaling thread after the given delay. A callback that throws is
     * printed and does not stop the thread.
     */
    void post(Runnable callback, long delayMs) {
        try {
            signalingThread.schedule(() -> {
                try {
                    callback.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The factory was disposed: nothing is delivered any more.
        }
    }
}
