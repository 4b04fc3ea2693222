/*
 * Sets up and tears down the WebRTC peer connection for one call. start initializes the library
 * and creates or reuses the EGL base, factory, audio source and camera capture held in static
 * fields. It wraps an audio track and an optional video track in a local stream, creates the
 * connection with the configured ICE servers and can begin an offer through LocalSdpObserver.
 * Remote SDP and ICE candidates are fed in afterwards, and recreateStreams swaps the local stream
 * on the live connection. release disposes the connection and optionally the shared media; when
 * that media is kept, mediaKept tells the next start to reuse it.
 */
package app.call;

import android.content.Context;

import com.milatro.call.MilatroCall;

import app.chat.util.ChatUtils;

import app.video.EglHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallPeer
{
    /**
     * EGL context of eglBase, refreshed by each start and cleared by release(true); the codec
     * factories, the capture helper and the call all receive it.
     */
    public static EglBase.Context eglContext;
    /**
     * Each constructor overwrites this with its own call client's executor, so the peer built last
     * decides where setMuted runs.
     */
    public static ScheduledExecutorService executor;
    /**
     * Static media below are shared by every CallPeer; a start that builds new ones overwrites the
     * references left by an earlier peer.
     */
    public static EglBase eglBase;
    public static PeerConnectionFactory peerConnectionFactory;
    public static AudioSource audioSource;
    public static VideoCapturer videoCapturer;
    public static VideoSource videoSource;
    // Set by release(false): the shared media it kept are reused by the next start.
    public static boolean mediaKept;

    /**
     * Texture helper whose thread the camera capturer delivers frames on; recreateStreams and
     * release(true) dispose it.
     */
    public SurfaceTextureHelper surfaceTextureHelper;
    public Context context;
    public MilatroCall call;
    public LinkedList<IceServerConfig> iceServers;
    public MediaStream localStream;
    /**
     * Null until start creates it and null again after release; every method that touches it
     * assumes start has run.
     */
    public PeerConnection peerConnection;
    /**
     * Constraints of the most recent offer made by start or recreateStreams; stays null when no
     * offer was made.
     */
    public MediaConstraints mediaConstraints;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * Written by LocalSdpObserver with the description it is about to apply, which may already
     * have bandwidth lines inserted.
     */
    public SessionDescription localDescription;
    /**
     * Lets release act once per start; a second release without a new start returns at once.
     */
    public boolean started = false;
    public PeerEventListener listener = null;
    public boolean iceConnected = false;

    /**
     * Only stores references; no media or connection exists until start.
     */
    public CallPeer(MilatroCall call, LinkedList<IceServerConfig> iceServers, PeerEventListener listener)
    {
        this.call = call;
        this.context = call.getContext();
        this.listener = listener;
        this.iceServers = iceServers;
        executor = call.getClient().getExecutor();
    }

    /**
     * Produces one IceServer per config in the same order; an empty list gives an empty list and
     * ICE then has no servers.
     */
    public static LinkedList<PeerConnection.IceServer> createIceServers(LinkedList<IceServerConfig> iceServersInfo)
    {
        LinkedList<PeerConnection.IceServer> result = new LinkedList<>();

        for (IceServerConfig server : iceServersInfo) {
            result.add(new PeerConnection.IceServer(server.uri, server.username, server.password));
        }
        return result;
    }

    /**
     * Uses Camera2 when the device supports it and otherwise Camera1 with capture to texture;
     * returns null when no camera can be opened.
     */
    public static VideoCapturer createVideoCapturer(Context context)
    {
        boolean useCamera2 = Camera2Enumerator.isSupported(context.getApplicationContext());
        if (useCamera2) {
            return findCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            return findCapturer(new Camera1Enumerator(true));
        }
    }

    /**
     * Tries front-facing cameras first, then the rest, returning the first capturer that could be
     * created, or null if none could; without one, a video track is sent with no frames.
     */
    public static VideoCapturer findCapturer(CameraEnumerator enumerator)
    {
        String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                // A null events handler means no camera events are reported.
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Takes the type as a number string or a name, case-insensitively, so "2" and "Answer" both
     * give ANSWER; any other value is treated as an offer. A missing "type" or "sdp" key throws,
     * is caught and printed, and no description is set.
     */
    public void setRemoteDescription(MilatroCall call, JSONObject sdp)
    {
        SessionDescriptionInfo.SdpType type = null;
        SessionDescriptionInfo.SdpType OFFER = SessionDescriptionInfo.SdpType.OFFER;
        SessionDescriptionInfo.SdpType PRANSWER = SessionDescriptionInfo.SdpType.PRANSWER;
        SessionDescriptionInfo.SdpType ANSWER = SessionDescriptionInfo.SdpType.ANSWER;

        try {
            String typeString = sdp.getString("type");
            String sdpString = sdp.getString("sdp");

            if (typeString.equalsIgnoreCase("0") || typeString.equalsIgnoreCase("offer")) {
                type = OFFER;
            } else if (typeString.equalsIgnoreCase("1") || typeString.equalsIgnoreCase("pranswer")) {
                type = PRANSWER;
            } else if (typeString.equalsIgnoreCase("2") || typeString.equalsIgnoreCase("answer")) {
                type = ANSWER;
            } else {
                type = OFFER;
            }

            // A pranswer counts as not an offer; SdpSetObserver gets false for "remote" together
            // with this flag.
            boolean isOffer = true;
            SessionDescription.Type webrtcType = SessionDescription.Type.OFFER;

            if (type == OFFER) {
                webrtcType = SessionDescription.Type.OFFER;
                isOffer = true;
            } else if (type == PRANSWER) {
                webrtcType = SessionDescription.Type.PRANSWER;
                isOffer = false;
            } else if (type == ANSWER) {
                webrtcType = SessionDescription.Type.ANSWER;
                isOffer = false;
            }

            SessionDescription offerDescription = new SessionDescription(webrtcType, sdpString);
            SdpSetObserver sdpSetObserver = new SdpSetObserver(false, isOffer, call);
            // The connection must exist; before start, the resulting exception is caught and
            // printed just as the JSON errors are.
            peerConnection.setRemoteDescription(sdpSetObserver, offerDescription);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs "sdpMid", "sdpMLineIndex" and "candidate"; a missing key or a missing connection
     * throws, and the candidate is dropped after the stack trace is printed.
     */
    public void addRemoteIceCandidate(JSONObject iceCandidate)
    {
        try {
            String sdpMid = iceCandidate.getString("sdpMid");
            int sdpMLineIndex = iceCandidate.getInt("sdpMLineIndex");
            String sdp = iceCandidate.getString("candidate");
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            peerConnection.addIceCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the shared executor so the change is ordered with the other tasks posted there.
     * Before start the track is null and nothing happens. The flag is not stored; recreateStreams
     * reads call.isMute() instead.
     */
    public void setMuted(final boolean mute)
    {
        Runnable command = new Runnable() {
            @Override
            public void run()
            {
                if (audioTrack != null) {
                    audioTrack.setEnabled(!mute);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Needs a started peer, because it uses peerConnection, localStream and the factory. The old
     * stream is removed and disposed, and a new one is built from the shared audio source plus,
     * with withVideo, a new camera capture. It is then added back, the call's listener is told,
     * and optionally a new offer is made.
     */
    public void recreateStreams(boolean createOffer, boolean withVideo)
    {
        call.setEglContext(eglContext);

        peerConnection.removeStream(localStream);
        localStream.dispose();
        // The millisecond suffix gives every rebuilt stream and track an id that differs from the
        // one it replaces.
        StringBuilder streamIdBuilder = ChatUtils.newStringBuilder("ARDAMS");
        streamIdBuilder.append(System.currentTimeMillis());
        String streamId = streamIdBuilder.toString();
        localStream = peerConnectionFactory.createLocalMediaStream(streamId);
        StringBuilder audioLabelBuilder = ChatUtils.newStringBuilder("ARDAMSa0");
        audioLabelBuilder.append(System.currentTimeMillis());
        String audioLabel = audioLabelBuilder.toString();
        audioTrack = peerConnectionFactory.createAudioTrack(audioLabel, audioSource);
        // The audio track is enabled only when the call is not muted.
        audioTrack.setEnabled(!call.isMute());
        localStream.addTrack(audioTrack);

        if (withVideo) {
            // The capturer, its helper thread and its source in use are released before new ones
            // replace them.
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupted stop is rethrown unchecked, which ends the rebuild at this
                    // point.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            videoCapturer = createVideoCapturer(context);
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);

            // A camera capturer is not a screencast, and a null capturer also gives a
            // non-screencast source.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());

            // Quality 0 gives 800x480, 1 gives 1280x720 and 2 gives 1920x1080; any other value
            // keeps 800x480. For example, quality 1 starts capture at 1280x720 and 30 fps.
            int quality = call.getQuality();
            int width = 800;
            int height = 480;

            switch (quality) {
                case 0:
                    width = 800;
                    height = 480;
                    break;
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }

            // Without a camera, the source and track are still made; the track just carries no
            // frames.
            if (videoCapturer != null) {
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                videoCapturer.startCapture(width, height, 30);
            }

            StringBuilder videoLabelBuilder = ChatUtils.newStringBuilder("ARDAMSv0");
            videoLabelBuilder.append(System.currentTimeMillis());
            String videoLabel = videoLabelBuilder.toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoLabel, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            call.setVideoCall(true);
        }

        // The call gets the stream before onLocalStream fires, so the listener can read it from
        // the call.
        call.setLocalStream(localStream);
        peerConnection.addStream(localStream);

        MilatroCall.MilatroCallListener listener = call.getCallListener();

        if (listener != null) {
            listener.onLocalStream(call);
        }

        // Audio is always requested from the far side; video is requested only when withVideo is
        // set.
        if (createOffer) {
            MediaConstraints mediaConstraints = new MediaConstraints();
            List<MediaConstraints.KeyValuePair> keyValuePairList = mediaConstraints.mandatory;
            ChatUtils.addKeyValuePair("OfferToReceiveAudio", "true", keyValuePairList);

            if (withVideo) {
                ChatUtils.addKeyValuePair("OfferToReceiveVideo", "true", keyValuePairList);
            } else {
                ChatUtils.addKeyValuePair("OfferToReceiveVideo", "false", keyValuePairList);
            }
            this.mediaConstraints = mediaConstraints;
            // On success, the observer may rewrite bandwidth lines and then sets the result as the
            // local description.
            LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, call);
            peerConnection.createOffer(localSdpObserver, mediaConstraints);
        }
    }

    /**
     * Steps run in a fixed order: initialize the library, then the EGL base, factory, audio
     * source, stream and tracks, then the connection, and last the optional offer. Each step
     * depends on what the earlier steps produced.
     */
    public void start(boolean createOffer)
    {
        boolean isVideoCall;

        started = true;

        isVideoCall = call.isVideoCall();

        // Initialization runs on every start and must come before the factory builder is used.
        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();
        PeerConnectionFactory.initialize(options);

        // The EGL base, factory and audio source that release(false) kept are reused.
        if (!mediaKept) {
            eglBase = EglHelper.createEglBase();
        }
        // eglBase is non-null here, because either it was just created or release(false) kept it
        // (release(true) leaves mediaKept false).
        eglContext = eglBase.getEglBaseContext();

        // The flags turn off the Intel VP8 encoder and H.264 high profile. These factories only
        // take effect when a new peerConnectionFactory is built below.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);

        if (!mediaKept) {
            peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
        }

        // Echo cancellation, gain control, high-pass filtering and noise suppression are on and
        // mirroring is off. These constraints only apply when a new audio source is created; a
        // kept source keeps its earlier ones.
        MediaConstraints audioConstraints = new MediaConstraints();
        List<MediaConstraints.KeyValuePair> keyValuePairList = audioConstraints.mandatory;

        ChatUtils.addKeyValuePair("googEchoCancellation", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googExperimentalEchoCancellation", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googAutoGainControl", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googExperimentalAutoGainControl", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googHighpassFilter", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googNoiseSuppression", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googExperimentalNoiseSuppression", "true", keyValuePairList);
        ChatUtils.addKeyValuePair("googAudioMirroring", "false", keyValuePairList);

        if (!mediaKept) {
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        }
        StringBuilder streamIdBuilder = ChatUtils.newStringBuilder("ARDAMS");
        streamIdBuilder.append(System.currentTimeMillis());
        String streamId = streamIdBuilder.toString();
        localStream = peerConnectionFactory.createLocalMediaStream(streamId);

        StringBuilder audioLabelBuilder = ChatUtils.newStringBuilder("ARDAMSa0");
        audioLabelBuilder.append(System.currentTimeMillis());
        String audioLabel = audioLabelBuilder.toString();
        audioTrack = peerConnectionFactory.createAudioTrack(audioLabel, audioSource);
        // The track starts enabled; setMuted can disable it afterwards.
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        if (isVideoCall) {
            // A capturer that release(false) kept capturing, and its source, are reused.
            boolean keptCapturer = mediaKept && videoSource != null;
            // A kept capturer is still capturing at its earlier resolution, so the quality chosen
            // below does not change it.
            if (!keptCapturer) {
                videoCapturer = createVideoCapturer(context);
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
                videoSource = peerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
            }

            int quality = call.getQuality();
            int width = 800;
            int height = 480;

            switch (quality) {
                case 0:
                    width = 800;
                    height = 480;
                    break;
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }

            // A kept capturer is already initialized and capturing, so both calls are skipped for
            // it.
            if (videoCapturer != null && !keptCapturer) {
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                videoCapturer.startCapture(width, height, 30);
            }

            StringBuilder videoLabelBuilder = ChatUtils.newStringBuilder("ARDAMSv0");
            videoLabelBuilder.append(System.currentTimeMillis());
            String videoLabel = videoLabelBuilder.toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoLabel, videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            call.setEglContext(eglContext);
        }
        // Cleared once the reuse choices are made; only a later release(false) sets it again.
        mediaKept = false;

        call.setLocalStream(localStream);

        MilatroCall.MilatroCallListener listener = call.getCallListener();

        if (listener != null) {
            listener.onLocalStream(call);
        }

        // Created even when no offer follows; it is only passed on when createOffer is set.
        LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, call);
        PeerObserver peerObserver = new PeerObserver(call);

        // App-to-phone calls get the MAXCOMPAT bundle policy and all other calls get BALANCED.
        // RTCP must be multiplexed, gathering keeps running after the first candidates, and TCP
        // candidates are not gathered.
        LinkedList<PeerConnection.IceServer> iceServers = createIceServers(this.iceServers);

        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        if (call.isAppToPhoneCall()) {
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // PeerObserver receives this connection's events for the call.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, peerObserver);
        call.setPeerConnectionCreated(true);


        peerConnection.addStream(localStream);

        // Without createOffer, no local SDP is produced here.
        if (createOffer) {
            MediaConstraints mediaConstraints = new MediaConstraints();
            keyValuePairList = mediaConstraints.mandatory;
            ChatUtils.addKeyValuePair("OfferToReceiveAudio", "true", keyValuePairList);

            if (isVideoCall) {
                ChatUtils.addKeyValuePair("OfferToReceiveVideo", "true", keyValuePairList);
            } else {
                ChatUtils.addKeyValuePair("OfferToReceiveVideo", "false", keyValuePairList);
            }
            this.mediaConstraints = mediaConstraints;
            peerConnection.createOffer(localSdpObserver, mediaConstraints);
        }
    }

    /**
     * With releaseMedia false, only the connection is disposed. The capturer keeps capturing, and
     * the EGL base, factory and sources stay in the static fields for the next start. With true,
     * each is disposed and nulled: sources and capture before the factory they came from, and the
     * EGL base last, since the helper and the factory used its context.
     */
    public void release(boolean releaseMedia)
    {
        if (!started) {
            return;
        }

        started = false;
        // Set even when a field below is already null, so a later start decides reuse from this
        // flag alone.
        mediaKept = !releaseMedia;

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (releaseMedia) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                videoCapturer.dispose();
                videoCapturer = null;
            }

            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
            eglContext = null;
        }
    }

    /**
     * Callbacks through which a peer's SDP, candidates, ICE state and remote streams are reported.
     */
    public interface PeerEventListener
    {
        void onSessionDescription(SessionDescriptionInfo description);

        void onIceCandidate(IceCandidateInfo iceCandidate);

        void onIceConnectionChange(String callId, CallPeer.PeerEventListener.IceConnectionState iceConnectionState);

        void onAddStream(MediaStream mediaStream);

        /**
         * Uses the same seven names as WebRTC's PeerConnection.IceConnectionState.
         */
        enum IceConnectionState
        {
            NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED;
        }
    }
}
