/*
 * Wraps one WebRTC media endpoint: either a local stream built from microphone and camera, or a
 * remote stream stored through setMediaStream, together with its peer connection, renderers and
 * ICE candidate state. create builds the local stream and starts capture. publish or subscribe
 * then builds a peer connection from the shared factory, adds the stream only when publishing, and
 * starts an offer through SdpNegotiator. Incoming ICE candidates are queued until both description
 * flags are set, and renderView or renderView2 draws the local track or the remote stream's first
 * video track. release disposes the connection, renderers and sources.
 */
package com.milatro.video;

import android.content.Context;

import app.call.CallPeer;
import app.call.IceCandidateInfo;
import app.video.webrtc.VideoFactoryWrapper;
import app.video.webrtc.VideoTrackObserver;
import app.video.webrtc.SdpNegotiator;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideoTrack {
    /**
     * Connection states passed to Listener; each constant carries a short code, 0 for CONNECTED
     * and 1 for DISCONNECTED, exposed through value and getValue.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Callbacks for media state changes and media availability; this class only stores and returns
     * the listener and never invokes it itself.
     */
    public interface Listener {
        void onMediaStateChange(MediaState state);

        void onMediaAvailable();
    }

    public String id;
    public String roomId;
    public MediaStream mediaStream;
    /**
     * audio and video default to true and screen to false; audio and video set the OfferToReceive
     * constraints in publishOrSubscribe, and video also decides whether create starts camera
     * capture.
     */
    public boolean audio = true, video = true, screen = false;
    public boolean isLocal = false;
    public boolean isPlayer = false;
    /**
     * Set only through setLocalSDPSet and setRemoteSDPSet and read by addIceCandidate; both must
     * be true before candidates reach the peer connection.
     */
    public boolean localSDPSet;
    public boolean remoteSDPSet;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;
    public VideoCapturer videoCapturer;
    public MilatroClient client;
    public String userId;
    public PeerConnection peerConnection;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public SurfaceViewRenderer renderer;
    public TextureViewRenderer renderer2;
    public VideoFactoryWrapper videoFactory;
    public Listener listener;
    /**
     * Unbounded raw queue of IceCandidateInfo objects that arrive before both descriptions are
     * set; it is filled and drained only inside the synchronized addIceCandidate.
     */
    public LinkedBlockingQueue candidatesQueue = new LinkedBlockingQueue();
    public String localId;
    public String pcId;

    public MilatroVideoTrack() {

    }

    /**
     * Must run before publish, because publishOrSubscribe adds mediaStream to the peer connection;
     * it also sets videoFactory, which renderView needs. The new stream replaces any earlier
     * mediaStream.
     */
    public void create(Context context, Options options) {
        videoFactory = VideoFactoryWrapper.getInstance(context);
        // Every audio processing constraint is mandatory: echo cancellation, gain control,
        // high-pass filter and noise suppression are on, and audio mirroring is off.
        MediaConstraints audioMc = new MediaConstraints();
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
        audioMc.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        // Stream and track labels append the current time in milliseconds, so each create call
        // gets fresh labels.
        MediaStream localStream = VideoFactoryWrapper.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        this.setMediaStream(localStream);
        // Audio is gated by the options, but video is gated by this object's own video flag rather
        // than options.videoEnabled(), so capture starts unless setVideo(false) was called first.
        if (options.audioEnabled()) {
            AudioSource audioSource = VideoFactoryWrapper.peerConnectionFactory.createAudioSource(audioMc);
            AudioTrack localAudioTrack = VideoFactoryWrapper.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
            this.setLocalAudioTrack(localAudioTrack);
            this.setAudioSource(audioSource);
            localStream.addTrack(this.localAudioTrack);
        }
        if (videoEnabled()) {
            VideoCapturer videoCapturer = CallPeer.createVideoCapturer(context);
            // The capture helper runs on a thread named "CaptureThread" and shares the factory's
            // EGL context.
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", VideoFactoryWrapper.eglBase.getEglBaseContext());
            // The source is created with the capturer's own screencast flag, so its configuration
            // follows what kind of capturer CallPeer returned.
            VideoSource videoSource = VideoFactoryWrapper.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Capture defaults to 800x480 unless the options carry dimensions; the frame rate is
            // fixed at 30.
            int width = 800;
            int height = 480;
            if(options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // initialize must come before startCapture; frames flow into the video source through
            // its capturer observer.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            VideoTrack localVideoTrack = VideoFactoryWrapper.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            this.setLocalVideoTrack(localVideoTrack);
            this.setVideoSource(videoSource);
            this.setVideoCapturer(videoCapturer);
            localStream.addTrack(localVideoTrack);
        }
    }

    /**
     * Synchronized so that queuing and draining cannot interleave between threads. Once both flags
     * are true, each call first applies every queued candidate in arrival order, then the new one.
     * For example, if two candidates arrive before the remote description is set, both are queued,
     * and a third arriving afterwards is applied after those two. Setting the flags does not drain
     * the queue, so queued candidates wait for the next call here.
     */
    public synchronized void addIceCandidate(IceCandidateInfo iceCandidateInfo) {
        // Candidates are queued until both local and remote descriptions are set
        if (!localSDPSet || !remoteSDPSet) {
            candidatesQueue.add(iceCandidateInfo);
        } else {
            while (!candidatesQueue.isEmpty()) {
                setIceCandidate((IceCandidateInfo) candidatesQueue.poll());
            }
            this.setIceCandidate(iceCandidateInfo);
        }
    }

    public boolean audioEnabled() {
        return audio;
    }

    /**
     * Only toggles the local track; capture keeps running, and the call does nothing before create
     * or when there is no local video track.
     */
    public void enableVideo(boolean enable) {
        if (this.localVideoTrack != null) {
            this.localVideoTrack.setEnabled(enable);
        }
    }

    public LinkedBlockingQueue getCandidatesQueue() {
        return candidatesQueue;
    }

    public MilatroClient getClient() {
        return client;
    }

    public String getId() {
        return id;
    }

    public Listener getListener() {
        return listener;
    }

    public String getLocalId() {
        return localId;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public String getPcId() {
        return pcId;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Lazily creates one renderer and returns the same instance afterwards, so the context is used
     * only on the first call.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (this.renderer == null) {
            this.renderer = new SurfaceViewRenderer(context);
        }
        return this.renderer;
    }

    public TextureViewRenderer getView2(Context context) {
        if (this.renderer2 == null) {
            this.renderer2 = new TextureViewRenderer(context);
        }
        return this.renderer2;
    }

    public boolean isLocal() {
        return this.isLocal;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    /**
     * The flag is inverted: mute(true) disables the local audio track, and it does nothing when
     * there is no local audio track.
     */
    public void mute(boolean mute) {
        if (this.localAudioTrack != null) {
            this.localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Publishing adds the local stream to the new peer connection; subscribe uses the same path
     * without it.
     */
    public void publish(Context context) {
        this.publishOrSubscribe(context, true);
    }

    /**
     * Disposes the peer connection first, then the renderers and the audio source. The camera
     * capturer and video source are touched only for a local endpoint, and capture is stopped
     * before the capturer is disposed. Every field is nulled, so a second call skips what was
     * already released. An interrupted stopCapture is rethrown as a RuntimeException before the
     * capturer is disposed.
     */
    public void release() {
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
        if (this.renderer2 != null) {
            this.renderer2.release();
            this.renderer2 = null;
        }
        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }
        if (this.isLocal) {
            if (this.videoCapturer != null) {
                try {
                    this.videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                this.videoCapturer.dispose();
                this.videoCapturer = null;
            }
            if (this.videoSource != null) {
                this.videoSource.dispose();
                this.videoSource = null;
            }
        }
    }

    /**
     * Returns silently unless videoFactory and the renderer exist, so getView and then create or
     * publish/subscribe must run first. A remote endpoint renders only the first video track of
     * its stream and does nothing while that stream has none.
     */
    public void renderView(boolean mirror) {
        if(this.videoFactory == null) {
            return;
        }
        if(this.renderer == null) {
            return;
        }
        if (this.isLocal) {
            videoFactory.renderVideo(this.localVideoTrack, this.renderer, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        } else {
            if (mediaStream == null || mediaStream.videoTracks == null || mediaStream.videoTracks.size() <= 0) {
                return;
            }
            videoFactory.renderVideo(this.mediaStream.videoTracks.get(0), this.renderer, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        }
    }

    /**
     * Unlike the single-argument form, this overload passes videoFactory and the renderer through
     * without checking them, so callers need both set beforehand.
     */
    public void renderView(boolean mirror, MilatroVideo.ScalingType scalingType) {
        if (this.isLocal) {
            videoFactory.renderVideo(this.localVideoTrack, this.renderer, mirror, scalingType);
        } else {
            if (mediaStream == null || mediaStream.videoTracks == null || mediaStream.videoTracks.size() <= 0) {
                return;
            }
            videoFactory.renderVideo(this.mediaStream.videoTracks.get(0), this.renderer, mirror, scalingType);
        }
    }

    /**
     * Texture-view counterpart of renderView; it has no mirror option and applies the same guards,
     * needing getView2 to have run.
     */
    public void renderView2() {
        if(this.videoFactory == null) {
            return;
        }
        if(this.renderer2 == null) {
            return;
        }
        if (this.isLocal) {
            videoFactory.renderTextureView(this.localVideoTrack, this.renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        } else {
            if (mediaStream == null || mediaStream.videoTracks == null || mediaStream.videoTracks.size() <= 0) {
                return;
            }
            videoFactory.renderTextureView(this.mediaStream.videoTracks.get(0), this.renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        }
    }

    /**
     * Like renderView2, but with a caller-chosen scaling and without the videoFactory and
     * renderer2 guards.
     */
    public void renderView2(MilatroVideo.ScalingType scalingType) {
        if (this.isLocal) {
            videoFactory.renderTextureView(this.localVideoTrack, this.renderer2, scalingType);
        } else {
            if (mediaStream == null || mediaStream.videoTracks == null || mediaStream.videoTracks.size() <= 0) {
                return;
            }
            videoFactory.renderTextureView(this.mediaStream.videoTracks.get(0), this.renderer2, scalingType);
        }
    }

    public boolean screenEnabled() {
        return screen;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setClient(MilatroClient client) {
        this.client = client;
    }

    /**
     * Builds an IceCandidate from the info's mid, line index and candidate string and applies it
     * immediately, bypassing the queue, so peerConnection must already exist.
     */
    public synchronized void setIceCandidate(IceCandidateInfo iceCandidateInfo) {
        IceCandidate iceCandidate = new IceCandidate(iceCandidateInfo.sdpMid, iceCandidateInfo.sdpMLineIndex, iceCandidateInfo.candidate);
        this.peerConnection.addIceCandidate(iceCandidate);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLocal(boolean local) {
        this.isLocal = local;
    }

    public void setLocalAudioTrack(AudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    /**
     * sdpNegotiator receives the result callbacks; this method does not set localSDPSet, which is
     * changed only through setLocalSDPSet.
     */
    public void setLocalDescription(SessionDescription localDescription, SdpNegotiator sdpNegotiator) {
        this.peerConnection.setLocalDescription(sdpNegotiator, localDescription);
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLocalSDPSet(boolean set) {
        this.localSDPSet = set;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public void setPcId(String pcId) {
        this.pcId = pcId;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void setPlayer(boolean player) {
        isPlayer = player;
    }

    /**
     * Same as setLocalDescription but for the remote side; remoteSDPSet is likewise left for
     * setRemoteSDPSet.
     */
    public void setRemoteDescription(SessionDescription remoteDescription, SdpNegotiator sdpNegotiator) {
        this.peerConnection.setRemoteDescription(sdpNegotiator, remoteDescription);
    }

    public void setRemoteSDPSet(boolean set) {
        this.remoteSDPSet = set;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public void subscribe(Context context) {
        this.publishOrSubscribe(context, false);
    }

    /**
     * Acts only when the capturer is a CameraVideoCapturer; otherwise the listener is never
     * called. The result arrives through SwitchCameraCallback.
     */
    public void switchCamera(StatusListener listener) {
        if (this.videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new SwitchCameraCallback(listener));
        }
    }

    /**
     * The numeric id is passed as the camera name in decimal text, so 1 becomes "1"; the result
     * arrives through SwitchCameraIdCallback.
     */
    public void switchCamera(StatusListener listener, int cameraId) {
        if (this.videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new SwitchCameraIdCallback(listener), String.valueOf(cameraId));
        }
    }

    public boolean videoEnabled() {
        return video;
    }

    /**
     * ICE servers come from MilatroVideo.iceServers. The configuration uses balanced bundling,
     * requires RTCP multiplexing, gathers candidates continually and disables TCP candidates. Both
     * modes send an offer, whose receive constraints follow this object's audio and video flags.
     * The SdpNegotiator is constructed with true in both modes.
     */
    private void publishOrSubscribe(Context context, boolean isPublish) {
        List<PeerConnection.IceServer> iceLocalServers = CallPeer.createIceServers(MilatroVideo.iceServers);
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceLocalServers);
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        videoFactory = VideoFactoryWrapper.getInstance(context);
        VideoTrackObserver observer = new VideoTrackObserver(this);
        PeerConnection peerConnection;
        // Locks the wrapper instance from getInstance, so endpoints sharing that instance create
        // their peer connections one at a time.
        synchronized (videoFactory) {
            peerConnection = VideoFactoryWrapper.peerConnectionFactory.createPeerConnection(config, observer);
        }
        this.setPeerConnection(peerConnection);
        // When subscribing, no stream is added, so the offer only asks to receive media.
        if (isPublish) {
            peerConnection.addStream(this.mediaStream);
        }
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", this.audio ? "true" : "false"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", this.video ? "true" : "false"));
        peerConnection.createOffer(new SdpNegotiator(this, true), sdpMediaConstraints);
    }

    /**
     * Holder for create's settings; its flags default to false and videoDimensions to null, which
     * keeps the 800x480 capture size. screen is stored here, but create never reads it.
     */
    public static class Options {
        public VideoDimensions videoDimensions;
        public boolean audio;
        public boolean video;
        public boolean screen;

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public boolean screenEnabled() {
            return screen;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public void videoDimensions(VideoDimensions dimensions) {
            this.videoDimensions = dimensions;
        }

        public boolean videoEnabled() {
            return video;
        }
    }
}
