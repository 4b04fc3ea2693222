/*
 * Holds one video-room call: its parties, signaling state, status code, local and remote tracks
 * and room, plus the actions an app takes on it. Most actions (makeCall, answer, ringing, reject,
 * hangup, release, getStats) are posted to the client's executor and run off the caller's thread.
 * Each one that talks to the server first takes a fresh serial by incrementing SdkState.startTime
 * under SdkState.lock. It then either sends a status code through ChatUtils.sendVideoRoomCallState
 * or enqueues a Packet on the client's signaling. Incoming calls are registered by callId in the
 * client's calls2ByUuid map, and outgoing calls by serial in calls2ById; hangup and release
 * unregister the call and release the room.
 */
package com.milatro.call;

import android.content.Context;

import app.chat.util.ChatUtils;
import socket.packet.ChatRequestType;
import socket.packet.Packet;
import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall2 {

    /**
     * Signaling states, each with a fixed short code from 0 to 4 in declaration order; answer and
     * hangup read the current one to decide whether to act.
     */
    public enum SignalingState {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);

        public final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Media link states with short codes 0 and 1, reported through onMediaStateChange.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Taken from the client at construction and used to build the local and remote render views.
     */
    public Context context;

    public MilatroClient client;
    /**
     * Key in the client's calls2ByUuid map; the outgoing constructors leave it null until
     * setCallId is called.
     */
    public String callId;
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    public boolean videoCall;
    /**
     * Null until set; answer refuses ENDED, and hangup skips ENDED and BUSY.
     */
    public SignalingState state;
    public String custom;
    public String customDataFromYourServer;
    /**
     * Last status this call set: 180 from ringing, 200 from answer, 487 from hangup.
     */
    public int callStatus;
    /**
     * True only from the two outgoing constructors; hangup uses it to choose between declining and
     * ending the room call.
     */
    public boolean outgoing;
    public String displayName;
    public String roomId;
    public String roomToken;
    /**
     * When true, answer reports onHandledOnAnotherDevice instead of answering, and hangup returns
     * without sending anything.
     */
    public boolean handledOnAnotherDevice;

    public MilatroCallListener callListener;

    /**
     * Replaced by resumeVideo; while null, the mute, video, view, render and camera methods do
     * nothing to any track.
     */
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack remoteTrack;
    public MilatroRoom room;
    /**
     * Kept even without a track so that resumeVideo can apply it to the new local track.
     */
    public boolean muted;

    /**
     * Callbacks for this call; those fired in this class run on the client's executor, and the
     * signaling callbacks fired here pass -1 and an empty string for the last two arguments.
     */
    public interface MilatroCallListener {

        void onSignalingStateChange(MilatroCall2 milatroCall2, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 milatroCall, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall2 milatroCall2, SignalingState signalingState, String description);

        void onMediaStateChange(MilatroCall2 milatroCall2, MediaState mediaState);

        void onLocalStream(MilatroCall2 milatroCall2);

        void onRemoteStream(MilatroCall2 milatroCall2);

        void onCallInfo(MilatroCall2 milatroCall2, JSONObject jsonObject);
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    /**
     * Incoming-call constructor: registers the call under callId in calls2ByUuid at once, so
     * hangup or release must run later to remove it; outgoing stays false.
     */
    public MilatroCall2(MilatroClient milatroClient, String callId, String from, String to) {
        context = milatroClient.getContext();
        this.callId = callId;
        this.client = milatroClient;
        this.from = from;
        this.to = to;
        this.client.getCalls2ByUuid().put(callId, this);
    }

    /**
     * Outgoing-call constructor: no callId and no map entry yet; makeCall registers the call by
     * its request serial.
     */
    public MilatroCall2(MilatroClient milatroClient, String from, String to) {
        context = milatroClient.getContext();
        this.client = milatroClient;
        this.from = from;
        this.to = to;
        this.outgoing = true;
    }

    /**
     * The outgoing-call constructor that also sets whether the call has video.
     */
    public MilatroCall2(MilatroClient milatroClient, String from, String to, boolean isVideoCall) {
        context = milatroClient.getContext();
        this.client = milatroClient;
        this.from = from;
        this.to = to;
        this.outgoing = true;
        this.videoCall = isVideoCall;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setLocalTrack(MilatroVideoTrack localTrack) {
        this.localTrack = localTrack;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Checks run in this order: client authenticated, not handled on another device, not already
     * ENDED. Only then does it send status 200, tell the listener and publish local video.
     */
    public void answer() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!MilatroCall2.this.client.isAuthenticated()) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                if (handledOnAnotherDevice) {
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(MilatroCall2.this, state, "This call is handled on another device.");
                    }
                    return;
                }
                if (state == SignalingState.ENDED) {
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                }
                // The state is set before sending, so a hangup queued after this sees ANSWERED and
                // ends the room call instead of declining it.
                callStatus = 200;
                state = SignalingState.ANSWERED;
                int serial;
                // The shared counter gives concurrent callers distinct serials; for example, if
                // startTime is 41, this request uses 42.
                synchronized (SdkState.lock) {
                    serial = ++SdkState.startTime;
                }
                ChatUtils.sendVideoRoomCallState(MilatroCall2.this.client, serial, callId, 200);
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ANSWERED, "Starting", -1, "");
                }
                // Publishing starts only after the listener has been told ANSWERED.
                MilatroVideo.publishLocalVideo(MilatroCall2.this.client, MilatroCall2.this);
            }
        });

    }

    public String getCustom() {
        return custom;
    }

    public void setRemoteTrack(MilatroVideoTrack remoteTrack) {
        this.remoteTrack = remoteTrack;
    }

    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void ignore(String reason) {
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void enableVideo(boolean enable) {
        if (localTrack != null) {
            localTrack.enableVideo(enable);
        }
    }

    /**
     * Throws at once when there is no client; the rest runs on the executor. It sends nothing to
     * the server and leaves state unchanged, only dropping the map entry and the room.
     */
    public void release() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (callId != null) {
                    client.getCalls2ByUuid().remove(callId);
                }
                if (room != null) {
                    MilatroVideo.release(room);
                    // Cleared so a later hangup or release does not release the same room again.
                    room = null;
                }
            }
        });
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public String getFrom() {
        return from;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    /**
     * Returns null when there is no local track; otherwise the track builds the view for this
     * call's context.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localTrack == null) {
            return null;
        }
        return localTrack.getView(context);
    }

    public TextureViewRenderer getLocalView2() {
        if (localTrack == null) {
            return null;
        }
        return localTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteTrack == null) {
            return null;
        }
        return remoteTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteTrack == null) {
            return null;
        }
        return remoteTrack.getView2(context);
    }

    public SignalingState getState() {
        return state;
    }

    /**
     * Runs on the executor and reads stats from the remote track's peer connection. The listener
     * is not called when there is no remote track, no peer connection, no stats map or no
     * "RTCTransport_audio_1" entry.
     */
    public void getStats(final CallStatsListener listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (remoteTrack != null) {
                    PeerConnection peerConnection = remoteTrack.getPeerConnection();
                    if (peerConnection != null) {
                        peerConnection.getStats(new RTCStatsCollectorCallback() {
                            @Override
                            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                                Map<String, RTCStats> stats = rtcStatsReport.getStatsMap();
                                if (stats == null) {
                                    return;
                                }
                                RTCStats transport = stats.get("RTCTransport_audio_1");
                                if (transport == null) {
                                    return;
                                }
                                Map<String, Object> members = transport.getMembers();
                                MilatroCallStats callStats = new MilatroCallStats();
                                // This assumes bytesReceived is a BigInteger. The packet fields
                                // are never filled in and stay 0.
                                callStats.callBytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                                // Wall-clock milliseconds at delivery, not the time the stats were
                                // collected.
                                callStats.timeStamp = System.currentTimeMillis();
                                listener.onCallStats(callStats);
                            }
                        });
                    }
                }
            }
        });
    }

    public String getTo() {
        return to;
    }

    public String getToAlias() {
        return toAlias;
    }

    /**
     * Throws at once when there is no client; the rest runs on the executor and does nothing for
     * calls handled on another device, or already ENDED or BUSY.
     */
    public void hangup() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (handledOnAnotherDevice) {
                    return;
                }
                if (state == SignalingState.ENDED || state == SignalingState.BUSY) {
                    return;
                }
                // An unanswered incoming call is declined; otherwise the room call is ended.
                if (!outgoing && state != SignalingState.ANSWERED) {
                    // For example, an incoming call still RINGING sends 486 here, then falls
                    // through to status 487 and ENDED below.
                    int serial;
                    synchronized (SdkState.lock) {
                        serial = ++SdkState.startTime;
                    }
                    ChatUtils.sendVideoRoomCallState(client, serial, callId, 486);
                } else {
                    // The end-call request carries a fresh requestId and the callId; if there is
                    // no signaling it is not sent, but the call is still marked ended below.
                    Packet packet = new Packet(ChatRequestType.VIDEO_ROOM_END_CALL);
                    synchronized (SdkState.lock) {
                        packet.put("requestId", ++SdkState.startTime);
                    }
                    packet.put("callId", callId);
                    if (client.getSignaling() != null) {
                        client.getSignaling().enqueue(packet);
                    }
                }
                // Set on both paths, so a hung-up call always reads 487 and ENDED afterwards.
                callStatus = 487;
                state = SignalingState.ENDED;
                if (callId != null) {
                    client.getCalls2ByUuid().remove(callId);
                }
                if (room != null) {
                    MilatroVideo.release(room);
                    room = null;
                }
            }
        });
    }

    public boolean isMute() {
        return muted;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Throws at once when there is no client; otherwise, on the executor, it either sends the
     * make-call request or reports error -1 when the client is not authenticated.
     */
    public void makeCall() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client.isAuthenticated()) {
                    int serial;
                    synchronized (SdkState.lock) {
                        serial = ++SdkState.startTime;
                    }
                    // Registered before the packet is enqueued, keyed by the same serial that is
                    // sent as requestId.
                    client.getCalls2ById().put(serial, MilatroCall2.this);
                    Packet packet = new Packet(ChatRequestType.VIDEO_ROOM_MAKE_CALL);
                    packet.put("requestId", serial);
                    packet.put("toNumber", getTo());
                    packet.put("fromNumber", getFrom());
                    packet.put("video", isVideoCall());
                    // custom is sent only when set; a null value leaves the key out of the packet.
                    if (getCustom() != null) {
                        packet.put("custom", getCustom());
                    }
                    if (client.getSignaling() != null) {
                        client.getSignaling().enqueue(packet);
                    }
                } else {
                    if (callListener != null) {
                        callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                    }
                }
            }
        });
    }

    /**
     * The flag is stored even with no track, and the track is updated only when present.
     */
    public void mute(boolean mute) {
        this.muted = mute;
        if (localTrack != null) {
            localTrack.mute(mute);
        }
    }

    /**
     * Sends 486 for callId with no check of authentication or state, and changes neither state nor
     * callStatus, nor the map entry.
     */
    public void reject() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int serial;
                synchronized (SdkState.lock) {
                    serial = ++SdkState.startTime;
                }
                ChatUtils.sendVideoRoomCallState(client, serial, callId, 486);
            }
        });
    }

    /**
     * The render methods below do nothing without the matching track; the overloads pass a scaling
     * type through to it.
     */
    public void renderLocalView(boolean renderView) {
        if (localTrack != null) {
            localTrack.renderView(renderView);
        }
    }

    public void renderLocalView(boolean renderView, MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) {
            localTrack.renderView(renderView, scalingType);
        }
    }

    public void renderLocalView2() {
        if (localTrack != null) {
            localTrack.renderView2();
        }
    }

    public void renderLocalView2(MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) {
            localTrack.renderView2(scalingType);
        }
    }

    public void renderRemoteView(boolean renderView) {
        if (remoteTrack != null) {
            remoteTrack.renderView(renderView);
        }
    }

    public void renderRemoteView(boolean renderView, MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) {
            remoteTrack.renderView(renderView, scalingType);
        }
    }

    public void renderRemoteView2() {
        if (remoteTrack != null) {
            remoteTrack.renderView2();
        }
    }

    public void renderRemoteView2(MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) {
            remoteTrack.renderView2(scalingType);
        }
    }

    /**
     * Runs on the caller's thread, not the executor, and does nothing without a room. It
     * unpublishes any old local track, creates an audio and video track without screen share,
     * reapplies muted, notifies onLocalStream and then publishes it.
     */
    public void resumeVideo() {
        if (room != null) {
            if (localTrack != null) {
                room.unpublish(localTrack, new UnpublishStatusListener());
            }
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(true);
            options.screen(false);

            localTrack = MilatroVideo.createLocalVideoTrack(client.getContext(), options);
            localTrack.mute(muted);
            if (callListener != null) {
                callListener.onLocalStream(MilatroCall2.this);
            }
            room.publish(localTrack, new PublishStatusListener());
        }
    }

    /**
     * Runs on the executor; the listener is stored in SdkState.statusListeners under the same
     * serial that is sent with status 180.
     */
    public void ringing(StatusListener listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int serial;
                synchronized (SdkState.lock) {
                    serial = ++SdkState.startTime;
                }
                SdkState.statusListeners.put(serial, listener);
                callStatus = 180;
                ChatUtils.sendVideoRoomCallState(client, serial, callId, 180);
            }
        });
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /**
     * When there is no local track the listener is not called.
     */
    public void switchCamera(final StatusListener listener) {
        if (localTrack != null) {
            localTrack.switchCamera(listener);
        }
    }

    public void switchCamera(StatusListener listener, int index) {
        if (localTrack != null) {
            localTrack.switchCamera(listener, index);
        }
    }

    /**
     * Receives stats from getStats; it is not called when no transport stats were found.
     */
    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    /**
     * Snapshot built by getStats: callBytesReceived comes from the remote peer connection's audio
     * transport, and timeStamp is epoch milliseconds.
     */
    public static class MilatroCallStats {
        public long callBytesReceived;
        public int callPacketsLost;
        public int callPacketsReceived;
        public long timeStamp;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }
}
