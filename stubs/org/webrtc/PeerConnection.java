// Stand-in for the WebRTC library's PeerConnection, written for this project (no real media). It
// does the negotiation for real: offers and answers are SDP text written from the streams added
// and the constraints given, descriptions move the signaling state, the remote description is
// read back into MediaStreams, a host candidate is gathered on this machine, and once an offer
// and its answer are both applied ICE goes CHECKING then CONNECTED. All callbacks come on the
// factory's signaling thread.
package org.webrtc;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        GATHERING, COMPLETE
    }

    public enum BundlePolicy {
        BALANCED, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        /**
         * Kept but never read in this stub, so no server is contacted; the real library uses these
         * STUN and TURN servers to gather server-reflexive and relay candidates.
         */
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * One m= section of an SDP text: its kind, mid, direction and the stream/track id pairs of
     * its msid lines.
     */
    private static class Section {
        final String kind;
        String mid;
        String direction;
        final List<String[]> msids = new ArrayList<>();

        Section(String kind, String mid, String direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final long CHECKS_MS = 100;
    private static final Random random = new Random();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String cname = token(16);
    private int sessionVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private String checkedUfrag;
    private DatagramSocket socket;
    private long bytesReceived;
    private long countedAt;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
        post(observer::onRenegotiationNeeded);
    }

    /**
     * Offers a section for each kind that a local track sends or that the constraints ask to
     * receive (by default, what is sent); "IceRestart" makes new ICE credentials.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (iceUfrag == null || "true".equals(constraint(constraints, "IceRestart"))) {
            newIceCredentials();
        }
        List<Section> sections = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            boolean send = hasLocalTrack(kind);
            String receive = constraint(constraints, receiveKey(kind));
            boolean recv = receive == null ? send : receive.equals("true");
            if (send || recv) {
                sections.add(new Section(kind, kind, direction(send, recv)));
            }
        }
        String sdp = write(sections, "actpass");
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    /**
     * Answers each section of the remote offer, in its order: sends what a local track has and the
     * offer receives, and receives what the offer sends unless the constraints decline it.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState));
            return;
        }
        // An offer with new ICE credentials restarts ICE, so the answer gets new ones too.
        if (iceUfrag == null || (checkedUfrag != null && !checkedUfrag.equals(ufrag(remoteDescription)))) {
            newIceCredentials();
        }
        List<Section> sections = new ArrayList<>();
        for (Section offered : parse(remoteDescription.description)) {
            boolean send = hasLocalTrack(offered.kind) && offered.receives();
            boolean recv = offered.sends() && !"false".equals(constraint(constraints, receiveKey(offered.kind)));
            sections.add(new Section(offered.kind, offered.mid, direction(send, recv)));
        }
        String sdp = write(sections, "active");
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = apply(true, sdp, parse(sdp == null ? null : sdp.description));
        if (error != null) {
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        post(sdpObserver::onSetSuccess);
        gather();
        startChecks();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> sections = parse(sdp == null ? null : sdp.description);
        String error = apply(false, sdp, sections);
        if (error != null) {
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        updateRemoteStreams(sections);
        post(sdpObserver::onSetSuccess);
        startChecks();
    }

    /**
     * Accepts a candidate for a section of the remote description; connectivity does not wait for
     * candidates, so nothing more is done with it.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate.sdp == null) {
            return false;
        }
        // In this stub the candidate is only checked against the remote section count and is then
        // dropped. The real library hands it to its ICE agent, which runs connectivity checks with
        // it.
        return candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < parse(remoteDescription.description).size();
    }

    /**
     * Reports the transport of the first section, "RTCTransport_<mid>_1", with the bytes received
     * so far: they grow while ICE is connected, with the number of remote tracks.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(statsReport()));
    }

    /**
     * Closes the connection: no callback is delivered after this, queued ones included.
     */
    public synchronized void dispose() {
        disposed = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Checks a description against the signaling state and the offer it answers, stores it and
     * moves the state; returns why it was refused, or null.
     */
    private String apply(boolean local, SessionDescription sdp, List<Section> sections) {
        if (sections.isEmpty() || sdp.type == null) {
            return "Failed to parse SessionDescription: no m= section.";
        }
        // Like the native parser, it refuses a last line that lacks its line terminator.
        if (!sdp.description.endsWith("\n")) {
            return "Failed to parse SessionDescription: Invalid SDP line.";
        }
        SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState havePranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        SignalingState theirOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState next = null;
        if (sdp.type == SessionDescription.Type.OFFER) {
            if (signalingState == SignalingState.STABLE || signalingState == haveOffer) {
                next = haveOffer;
            }
        } else if (signalingState == theirOffer || signalingState == havePranswer) {
            SessionDescription offer = local ? remoteDescription : localDescription;
            if (parse(offer.description).size() != sections.size()) {
                return "Failed to set " + (local ? "local" : "remote") + " answer: its m= sections do not match the offer's.";
            }
            next = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : havePranswer;
        }
        if (next == null) {
            return "Failed to set " + (local ? "local " : "remote ") + sdp.type + " sdp: called in wrong state: " + signalingState;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        if (next != signalingState) {
            SignalingState state = next;
            signalingState = state;
            post(() -> observer.onSignalingChange(state));
        }
        return null;
    }

    /**
     * Gathers one host candidate on this machine for the first section, once per set of local ICE
     * credentials.
     */
    private void gather() {
        // Gathers a single host candidate on the loopback address and ignores the ICE servers and
        // TCP policy. The real library gathers candidates on the device's network interfaces and
        // through the configured servers.
        String ufrag = ufrag(localDescription);
        if (ufrag.equals(gatheredUfrag)) {
            return;
        }
        gatheredUfrag = ufrag;
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        try {
            if (socket == null) {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            }
            String mid = parse(localDescription.description).get(0).mid;
            String line = "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag;
            IceCandidate candidate = new IceCandidate(mid, 0, line);
            post(() -> observer.onIceCandidate(candidate));
        } catch (SocketException e) {
            // No port could be had: nothing is gathered.
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
    }

    /**
     * Once an offer and its answer are both applied, runs the checks against the remote ICE
     * credentials, again whenever they change (an ICE restart).
     */
    private void startChecks() {
        if (localDescription == null || remoteDescription == null
                || signalingState == SignalingState.HAVE_LOCAL_OFFER || signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            return;
        }
        String ufrag = ufrag(remoteDescription);
        if (ufrag.equals(checkedUfrag)) {
            return;
        }
        checkedUfrag = ufrag;
        // In this stub, CONNECTED follows CHECKS_MS later without any packet being exchanged. In
        // the real library, CONNECTED comes only after connectivity checks against the remote
        // candidates succeed.
        setIceConnectionState(IceConnectionState.CHECKING);
        post(() -> {
            synchronized (this) {
                if (ufrag.equals(checkedUfrag) && iceConnectionState == IceConnectionState.CHECKING) {
                    setIceConnectionState(IceConnectionState.CONNECTED);
                }
            }
        }, CHECKS_MS);
    }

    private void setIceConnectionState(IceConnectionState state) {
        countBytes();
        iceConnectionState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    /**
     * Rebuilds the remote streams from the msid lines of the sections the remote side sends (a
     * section without any gets the stream "default"), reporting streams and tracks that come and
     * streams that go.
     */
    private void updateRemoteStreams(List<Section> sections) {
        countBytes();
        Map<String, Set<String>> wanted = new LinkedHashMap<>();
        for (Section section : sections) {
            if (!section.sends()) {
                continue;
            }
            List<String[]> msids = section.msids;
            if (msids.isEmpty()) {
                msids = Collections.singletonList(new String[] {"default", "default" + section.kind.charAt(0) + "0"});
            }
            for (String[] msid : msids) {
                wanted.computeIfAbsent(msid[0], id -> new LinkedHashSet<>()).add(section.kind + " " + msid[1]);
            }
        }
        for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
            if (!wanted.containsKey(stream.id)) {
                remoteStreams.remove(stream.id);
                post(() -> observer.onRemoveStream(stream));
            }
        }
        for (Map.Entry<String, Set<String>> entry : wanted.entrySet()) {
            MediaStream stream = remoteStreams.get(entry.getKey());
            boolean added = stream == null;
            if (added) {
                stream = new MediaStream(entry.getKey());
                remoteStreams.put(stream.id, stream);
            }
            Set<String> tracks = entry.getValue();
            stream.audioTracks.removeIf(track -> !tracks.contains("audio " + track.id));
            stream.videoTracks.removeIf(track -> !tracks.contains("video " + track.id));
            int newTracks = 0;
            for (String track : tracks) {
                String[] kindAndId = track.split(" ", 2);
                String id = kindAndId[1];
                if (kindAndId[0].equals("audio") && !hasTrack(stream.audioTracks, id)) {
                    stream.addTrack(new AudioTrack(id));
                    newTracks++;
                } else if (kindAndId[0].equals("video") && !hasTrack(stream.videoTracks, id)) {
                    stream.addTrack(new VideoTrack(id));
                    newTracks++;
                }
            }
            MediaStream[] streams = {stream};
            if (added) {
                post(() -> observer.onAddStream(streams[0]));
            }
            for (int i = 0; i < newTracks; i++) {
                post(() -> observer.onAddTrack(new RtpReceiver(), streams));
            }
        }
    }

    private synchronized RTCStatsReport statsReport() {
        countBytes();
        Map<String, RTCStats> stats = new HashMap<>();
        if (localDescription != null) {
            Map<String, Object> members = new HashMap<>();
            members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
            stats.put("RTCTransport_" + parse(localDescription.description).get(0).mid + "_1", new RTCStats(members));
        }
        return new RTCStatsReport(stats);
    }

    /**
     * Adds what arrived since the last count: while connected, about 100 bytes/s of RTCP plus
     * 4000 bytes/s (32 kbit/s) per remote audio track and 60000 bytes/s per remote video track.
     */
    private void countBytes() {
        long now = System.nanoTime();
        if (iceConnectionState == IceConnectionState.CONNECTED) {
            long rate = 100;
            for (MediaStream stream : remoteStreams.values()) {
                rate += 4000L * stream.audioTracks.size() + 60000L * stream.videoTracks.size();
            }
            // The stub estimates the byte count from elapsed time and the number of remote tracks.
            // The real library reports the bytes actually received on the transport.
            bytesReceived += rate * (now - countedAt) / 1_000_000_000L;
        }
        countedAt = now;
    }

    private void post(Runnable callback) {
        post(callback, 0);
    }

    /**
     * Delivers a callback on the signaling thread, unless the connection is disposed by then.
     */
    private void post(Runnable callback, long delayMs) {
        factory.post(() -> {
            if (!disposed) {
                callback.run();
            }
        }, delayMs);
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder sdp = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder semantic = new StringBuilder("a=msid-semantic: WMS");
        for (Section section : sections) {
            bundle.append(' ').append(section.mid);
        }
        for (MediaStream stream : localStreams) {
            semantic.append(' ').append(stream.id);
        }
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + ++sessionVersion + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, bundle.toString());
        line(sdp, semantic.toString());
        for (Section section : sections) {
            boolean audio = section.kind.equals("audio");
            // Each section carries one codec and no DTLS fingerprint line, unlike the offers and
            // answers the real library writes, which list several codecs and a fingerprint.
            line(sdp, "m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "96"));
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "b=AS:" + (audio ? 64 : 1000));
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=setup:" + setup);
            line(sdp, "a=mid:" + section.mid);
            line(sdp, "a=" + section.direction);
            line(sdp, "a=rtcp-mux");
            line(sdp, audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000");
            if (!section.sends()) {
                continue;
            }
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    long ssrc = track.id.hashCode() & 0xffffffffL;
                    line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
                    line(sdp, "a=ssrc:" + ssrc + " msid:" + stream.id + " " + track.id);
                }
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null || !sdp.startsWith("v=0")) {
            return sections;
        }
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                section = new Section(kind, kind, "sendrecv");
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:") || (line.startsWith("a=ssrc:") && line.contains(" msid:"))) {
                String[] msid = line.substring(line.indexOf("msid:") + 5).split(" ");
                if (msid.length == 2 && section.msids.stream().noneMatch(known -> known[1].equals(msid[1]))) {
                    section.msids.add(msid);
                }
            }
        }
        return sections;
    }

    private static String ufrag(SessionDescription sdp) {
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                return line.substring(12);
            }
        }
        return "";
    }

    private static String constraint(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    private static String receiveKey(String kind) {
        return kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {
        for (MediaStreamTrack track : tracks) {
            if (track.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void newIceCredentials() {
        iceUfrag = token(4);
        icePwd = token(24);
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
