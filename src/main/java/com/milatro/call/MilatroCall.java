/*
 * Holds the state of one voice or video call and drives it over the client's signaling channel.
 * Outgoing calls start with makeCall; incoming ones go through ringing, which builds the peer
 * connection from the start packet stored for the call, then answer or reject, and end through
 * hangup or releaseResources. Request ids come from incrementing SdkState.startTime under
 * SdkState.lock, and replies are routed back through SdkState.statusListeners or the client's
 * callsById map. The peerListener turns peer connection events into SDP and candidate packets and
 * listener callbacks. Two timers sample stats: a one-second one restarts ICE after prolonged
 * silence, and a three-second one builds the report that uploadStats saves and sends.
 */
package com.milatro.call;

import android.content.Context;

import app.call.CallPeer;
import app.call.CameraIdSwitchCallback;
import app.call.CameraSwitchCallback;
import app.call.GetStatsTask;
import app.call.IceCandidateInfo;
import app.call.IceServerConfig;
import app.call.LocalSdpObserver;
import app.call.SessionDescriptionInfo;
import app.call.TextPair;
import app.chat.util.ChatUtils;
import app.core.PrefsStore;
import app.core.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import socket.packet.ChatRequestType;
import socket.packet.Packet;

public class MilatroCall {
    /**
     * Key into the client's callsByUuid and peerConnections maps, and, joined with suffix, into
     * its sdpMessages and pendingCandidates maps; stays null for an outgoing call until setCallId
     * is called.
     */
    public String callId;
    public CallPeer peerConnection;
    public Context context;
    /**
     * answer refuses to proceed once this is ENDED, and hangup sets ENDED.
     */
    public SignalingState state;
    public String from;
    public String to;
    public String custom;
    public MilatroClient client;
    public int quality;
    /**
     * Kept even while there is no peer connection, so onAddStream can apply it to the connection
     * when the remote stream arrives.
     */
    public boolean muted;
    /**
     * Set by hold and cleared by unHold right after sending; while true the stats timer does not
     * count idle samples, so a held call never triggers an ICE restart.
     */
    public boolean onHold;
    public boolean recording;
    public boolean videoCall;
    /**
     * Set by the outgoing constructor; in hangup it makes the call send a stop instead of a 486
     * call state.
     */
    public boolean outgoingFlag;
    public MediaStream localStream;
    public MediaStream remoteStream;
    /**
     * answer starts the stats timer only while this is false; only setStatsStarted sets it.
     */
    public boolean statsStarted;
    // SURFACEVIEW
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;

    // TEXTUREVIEW
    public TextureViewRenderer localView2;
    public TextureViewRenderer remoteView2;

    //events
    public MilatroCallListener callListener;

    public int networkQuality;
    public int videoQuality;
    /**
     * Cumulative byte count from the previous one-second stats sample, used to tell whether any
     * media arrived since.
     */
    public long lastBytesReceived;
    /**
     * Number of consecutive one-second samples with no new bytes; any progress resets it to zero.
     */
    public int idleStatsCount;
    /**
     * Overwritten by makeCall, answer, reject, ringing and one branch of hangup; makeCall also
     * uses it as the key in callsById.
     */
    public int requestId;
    /**
     * Status code of the call as used here: 180 after ringing, 200 once answered, 1000 once ICE
     * connects after 200, 486 after a reject, 487 after hangup, and 603 is treated as already
     * ended; transfer and hold require 200 or 1000.
     */
    public int callStatus;
    /**
     * When true, answer reports an error instead of answering and hangup sends nothing to the
     * server.
     */
    public boolean answeredElsewhere;
    public boolean peerClosed;
    /**
     * answer flushes buffered ICE candidates only while this is true; renegotiate clears it.
     */
    public boolean remoteDescriptionSet;
    public String fromAlias;
    public String toAlias;
    /**
     * Appended to callId to form the key of the call's entries in sdpMessages and
     * pendingCandidates.
     */
    public String suffix;
    public boolean appToPhoneCall;
    public boolean phoneToAppCall;
    public boolean peerToPeerCall;
    public boolean peerConnectionCreated;
    public String customData;
    /**
     * Passed to init of every renderer before a video track is attached to it.
     */
    public EglBase.Context eglContext;
    public String customId;

    /**
     * Drives the one-second idle watchdog set up by startStatsTimer.
     */
    public Timer statsTimer;
    public TimerTask statsTask;

    /**
     * Report samples, each a one-key object mapping a timestamp to its stats; replaced with an
     * empty array by each startReportTimer.
     */
    public JSONArray reportData;
    public Timer reportTimer;
    public TimerTask reportTask;

    /**
     * Incoming-call constructor: the id is already known, so the call registers itself in
     * callsByUuid at once. The context is read from client, so client must not be null.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        client.getCallsByUuid().put(callId, this);
    }

    /**
     * Outgoing-call constructor: with no id yet nothing is registered here; makeCall registers the
     * call under its requestId instead.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoingFlag = true;
    }

    public CallPeer getPeerConnection() {
        return peerConnection;
    }

    public Context getContext() {
        return context;
    }

    public MilatroClient getClient() {
        return client;
    }

    public String getCallId() {
        return callId;
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    public SignalingState getState() {
        return state;
    }

    public String getFrom() {
        return from;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getTo() {
        return to;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String getCustom() {
        return custom;
    }

    public String getSuffix() {
        return suffix;
    }

    public boolean isMute() {
        return muted;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isOutgoing() {
        return outgoingFlag;
    }

    public boolean isRemoteDescriptionSet() {
        return remoteDescriptionSet;
    }

    public boolean isStatsStarted() {
        return statsStarted;
    }

    public boolean isPeerClosed() {
        return peerClosed;
    }

    public boolean isAnsweredElsewhere() {
        return answeredElsewhere;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    /**
     * Returns the same renderer on every call until hangup or releaseResources releases and nulls
     * it.
     */
    public SurfaceViewRenderer getLocalView() {
        if (this.localView == null) {
            this.localView = new SurfaceViewRenderer(context);
        }
        return this.localView;
    }

    public TextureViewRenderer getLocalView2() {
        if (this.localView2 == null) {
            this.localView2 = new TextureViewRenderer(context);
        }
        return this.localView2;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (this.remoteView == null) {
            this.remoteView = new SurfaceViewRenderer(context);
        }
        return this.remoteView;
    }

    public TextureViewRenderer getRemoteView2() {
        if (this.remoteView2 == null) {
            this.remoteView2 = new TextureViewRenderer(context);
        }
        return this.remoteView2;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public int getNetworkQuality() {
        return networkQuality;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public String getCustomDataFromYourServer() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoingFlag = outgoing;
    }

    public void setAnsweredElsewhere(boolean answeredElsewhere) {
        this.answeredElsewhere = answeredElsewhere;
    }

    public void setPeerClosed(boolean peerClosed) {
        this.peerClosed = peerClosed;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setEglContext(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setAppToPhoneCall(boolean appToPhoneCall) {
        this.appToPhoneCall = appToPhoneCall;
    }

    public void setPhoneToAppCall(boolean phoneToAppCall) {
        this.phoneToAppCall = phoneToAppCall;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public void setStatsStarted(boolean statsStarted) {
        this.statsStarted = statsStarted;
    }

    public void setPeerConnection(CallPeer peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void setRemoteDescriptionSet(boolean remoteDescriptionSet) {
        this.remoteDescriptionSet = remoteDescriptionSet;
    }

    /**
     * Tears the call down without telling the server: stops the stats timer, drops the call's map
     * entries, releases the peer connection and all four renderers, then saves and sends the
     * report. removeFromCallsByUuid lets the caller keep the call reachable by its id.
     */
    public void releaseResources(boolean removeFromCallsByUuid) {
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        // When client is null the exception comes only after the stats timer has already been
        // cancelled above.
        if (client != null) {
            if (statsTask != null) {
                statsTask.cancel();
                statsTask = null;
            }
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (callId != null) {
                // With a null or empty suffix the combined key is not formed, and any SDP or
                // candidate entries stay in the client's maps.
                if (suffix != null && suffix.length() > 0) {
                    client.getSdpMessages().remove(callId + suffix);
                    client.getPendingCandidates().remove(callId + suffix);
                }
                client.getPeerConnections().remove(callId);
                if (removeFromCallsByUuid) {
                    client.getCallsByUuid().remove(callId);
                }
            }
            if (peerConnection != null) {
                peerConnection.release(true);
                peerConnection = null;
            }
            if (localView != null) {
                localView.release();
                localView = null;
            }
            if (localView2 != null) {
                localView2.release();
                localView2 = null;
            }
            if (remoteView != null) {
                remoteView.release();
                remoteView = null;
            }
            if (remoteView2 != null) {
                remoteView2.release();
                remoteView2 = null;
            }
            // Runs last so reportData gathered during the call is still present; it does nothing
            // when no samples were collected.
            uploadStats();
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Every second compares the cumulative bytes received with the previous sample. Example:
     * samples 5000, 5000, 5000 give diffs 0, 0, raising idleStatsCount each time; on the ninth
     * idle sample in a row the count reaches 9, which is above 8, so it resets to 0 and
     * renegotiate sends an ICE-restart offer, about nine seconds of silence.
     */
    public void startStatsTimer() {
        statsTimer = new Timer();
        statsTask = new TimerTask() {
            @Override
            public void run() {
                getStats(new CallStatsListener() {
                    @Override
                    public void onCallStats(MilatroCallStats callStats) {
                        long bytesReceived = callStats.callBytesReceived;
                        long diff = bytesReceived - lastBytesReceived;
                        lastBytesReceived = bytesReceived;

                        // no media received for several seconds while connected: restart ICE
                        if (diff <= 0 && client != null && client.isConnected() && !onHold) {
                            idleStatsCount += 1;
                            if (idleStatsCount > 8) {
                                idleStatsCount = 0;
                                renegotiate();
                            }
                        } else {
                            idleStatsCount = 0;
                        }
                    }
                });
            }
        };
        // First sample runs at once, then every 1000 ms on the Timer's own background thread
        // rather than on the client's executor.
        statsTimer.schedule(statsTask, 0, 1000);
    }

    /**
     * Registers complete under a fresh request id so the reply for that id can reach it, then
     * queues the digits only if a signaling channel exists.
     */
    public void sendDTMF(final String dtmf, final StatusListener complete) {
        if (client != null) {
            int rid;
            // Incrementing and reading inside one lock keeps two threads from taking the same id.
            synchronized (SdkState.lock) {
                SdkState.startTime++;
                rid = SdkState.startTime;
            }

            SdkState.statusListeners.put(rid, complete);
            Packet packet = new Packet(ChatRequestType.CALL_DTMF);
            packet.put("requestId", rid);
            packet.put("callId", callId);
            packet.put("digits", dtmf);
            if (client.getSignaling() != null) {
                client.getSignaling().enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Allowed only on an answered call (status 200, or 1000 once media connected); otherwise
     * complete gets error -2 at once and nothing is sent. Both ends are typed external, each
     * number serving as its own alias.
     */
    public void transferToPhone(final String transferCaller, final String externalNumber, final StatusListener complete) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                complete.onError(new MilatroError(-2, "Call not answered."));
                return;
            }
            int rid;
            synchronized (SdkState.lock) {
                SdkState.startTime++;
                rid = SdkState.startTime;
            }

            SdkState.statusListeners.put(rid, complete);
            Packet packet = new Packet(ChatRequestType.TRANSFER_CALL);
            packet.put("requestId", rid);
            packet.put("callId", callId);
            JSONObject fromObj = new JSONObject();
            try {
                fromObj.put("number", transferCaller);
                fromObj.put("type", "external");
                fromObj.put("alias", transferCaller);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("from", fromObj);
            JSONObject toObj = new JSONObject();
            try {
                toObj.put("number", externalNumber);
                toObj.put("type", "external");
                toObj.put("alias", externalNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", toObj);
            if (client.getSignaling() != null) {
                client.getSignaling().enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Same checks as transferToPhone, but only a destination is sent, typed internal, with the id
     * as its own alias.
     */
    public void transferToUserId(final String transferTo, final StatusListener complete) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                complete.onError(new MilatroError(-2, "Call not answered."));
                return;
            }
            int rid;
            synchronized (SdkState.lock) {
                SdkState.startTime++;
                rid = SdkState.startTime;
            }

            SdkState.statusListeners.put(rid, complete);
            Packet packet = new Packet(ChatRequestType.TRANSFER_CALL);
            packet.put("requestId", rid);
            packet.put("callId", callId);
            JSONObject toObj = new JSONObject();
            try {
                toObj.put("number", transferTo);
                toObj.put("type", "internal");
                toObj.put("alias", transferTo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", toObj);
            if (client.getSignaling() != null) {
                client.getSignaling().enqueue(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Sends arbitrary JSON as call info under a fresh request id; no status listener is
     * registered, and client is used without a null check.
     */
    public void sendCallInfo(JSONObject data) {
        Packet packet = new Packet(ChatRequestType.CALL_INFO);
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            packet.put("requestId", SdkState.startTime);
        }
        packet.put("callId", this.callId);
        packet.put("info", data);
        if (this.client.getSignaling() != null) {
            this.client.getSignaling().enqueue(packet);
        }
    }

    /**
     * Work runs on the client's executor; only a null client throws synchronously. When not
     * authenticated, the listener gets error -1 instead.
     */
    public void makeCall() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (client.isAuthenticated()) {
                        synchronized (SdkState.lock) {
                            SdkState.startTime++;
                            requestId = SdkState.startTime;
                        }
                        // The server's id is not known yet, so the call is registered under its
                        // request id for the reply to find it.
                        client.getCallsById().put(requestId, MilatroCall.this);

                        Packet packet = new Packet(ChatRequestType.CALL_START);
                        packet.put("requestId", MilatroCall.this.getRequestId());
                        packet.put("toNumber", MilatroCall.this.getTo());
                        packet.put("fromNumber", MilatroCall.this.getFrom());
                        packet.put("video", MilatroCall.this.isVideoCall());
                        if (MilatroCall.this.getCustom() != null) {
                            packet.put("custom", MilatroCall.this.getCustom());
                        }
                        if (client.getSignaling() != null) {
                            client.getSignaling().enqueue(packet);
                        }
                    } else {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Refuses video calls with -1 and unanswered calls with -2 through the listener. onHold is set
     * right after sending, before any reply arrives.
     */
    public void hold(StatusListener statusListener) {
        if (client != null) {
            if (videoCall) {
                statusListener.onError(new MilatroError(-1, "Only can hold a voice call."));
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                statusListener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            int rid;
            synchronized (SdkState.lock) {
                SdkState.startTime++;
                rid = SdkState.startTime;
            }

            SdkState.statusListeners.put(rid, statusListener);
            ChatUtils.sendHold(client, rid, callId, true);
            onHold = true;
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Mirrors hold: same checks, sends the hold flag as false and clears onHold, which resumes
     * idle detection in the stats timer.
     */
    public void unHold(StatusListener statusListener) {
        if (client != null) {
            if (videoCall) {
                statusListener.onError(new MilatroError(-1, "Only can unhold a voice call."));
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                statusListener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            int rid;
            synchronized (SdkState.lock) {
                SdkState.startTime++;
                rid = SdkState.startTime;
            }

            SdkState.statusListeners.put(rid, statusListener);
            ChatUtils.sendHold(client, rid, callId, false);
            onHold = false;
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * With a video track, toggles it; without one, enabling recreates the streams while disabling
     * does nothing.
     */
    public void enableVideo(boolean enable) {
        if (peerConnection != null) {
            if (peerConnection.videoTrack != null) {
                peerConnection.videoTrack.setEnabled(enable);
            } else {
                if (enable) {
                    peerConnection.recreateStreams(true, true);
                }
            }
        }
    }

    /**
     * The flag is stored even with no peer connection yet; onAddStream applies it once the remote
     * stream arrives.
     */
    public void mute(boolean mute) {
        muted = mute;
        if (peerConnection != null) {
            peerConnection.setMuted(mute);
        }
    }

    /**
     * On the executor: refuses when answered on another device (-2) or already ended (reports
     * ENDED again), then marks status 200 and ANSWERED, sends the state, notifies "Starting",
     * applies any stored remote SDP, flushes buffered candidates and starts both timers.
     */
    public void answer() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (client.isAuthenticated()) {
                        if (answeredElsewhere) {
                            if (callListener != null) {
                                callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                            }
                            return;
                        }
                        if (MilatroCall.this.state == SignalingState.ENDED) {
                            if (callListener != null) {
                                callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                            }
                            return;
                        }
                        synchronized (SdkState.lock) {
                            SdkState.startTime++;
                            requestId = SdkState.startTime;
                        }

                        callStatus = 200;
                        MilatroCall.this.setState(SignalingState.ANSWERED);

                        ChatUtils.sendCallState(client, requestId, MilatroCall.this.callId, callStatus);

                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                        }

                        // A null suffix becomes the text "null" in the key, as Java string
                        // concatenation does, so lookups still run.
                        String key = callId + suffix;
                        TextPair sdpMessage = client.getSdpMessages().get(key);
                        // An offer that arrived before answering is stored under this key; it is
                        // applied to peerConnection, which ringing must have created by then, and
                        // removed so it is applied only once.
                        if (sdpMessage != null) {
                            try {
                                JSONObject sdpObj = new JSONObject(sdpMessage.second);
                                peerConnection.setRemoteDescription(MilatroCall.this, sdpObj);
                                client.getSdpMessages().remove(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Candidates can only be added after a remote description; while it is
                        // unset the queue is left in place.
                        if (remoteDescriptionSet) {
                            LinkedBlockingQueue<TextPair> queue = client.getPendingCandidates().get(key);
                            if (queue != null) {
                                // Drains the queue in arrival order; a malformed entry is logged
                                // and skipped, and the rest are still added.
                                while (!queue.isEmpty()) {
                                    TextPair pair = queue.poll();
                                    try {
                                        JSONObject dataObj = new JSONObject(pair.second);
                                        peerConnection.addRemoteIceCandidate(dataObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (!statsStarted) {
                            startStatsTimer();
                        }

                        // startReportTimer replaces reportData, so samples from any earlier report
                        // timer are dropped.
                        startReportTimer();
                    } else {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Sends status 486, the same code hangup treats as already rejected, but changes neither
     * callStatus nor state locally and releases nothing.
     */
    public void reject() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (SdkState.lock) {
                        SdkState.startTime++;
                        requestId = SdkState.startTime;
                        ChatUtils.sendCallState(client, requestId, callId, 486);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Everything runs on the executor: both timers are cancelled, map entries dropped, the server
     * told according to the status, the call marked 487 and ENDED, the peer connection and
     * renderers released, and the report saved and sent.
     */
    public void hangup() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (reportTask != null) {
                    reportTask.cancel();
                    reportTask = null;
                }
                if (reportTimer != null) {
                    reportTimer.cancel();
                    reportTimer = null;
                }
                if (statsTask != null) {
                    statsTask.cancel();
                    statsTask = null;
                }
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (client != null) {
                    if (callId != null) {
                        if (suffix != null) {
                            client.getSdpMessages().remove(callId + suffix);
                            client.getPendingCandidates().remove(callId + suffix);
                        }
                        client.getPeerConnections().remove(callId);
                        if (!answeredElsewhere) {
                            // Because callStatus becomes 487 below, a second hangup lands in this
                            // branch and sends nothing again.
                            if (callStatus == 486 || callStatus == 603 || callStatus == 487) {
                                // call already rejected or ended: nothing to send
                            } else if (outgoingFlag || (callStatus == 1000 || callStatus == 200)) {
                                ChatUtils.sendCallStop(client, callId);
                            } else {
                                synchronized (SdkState.lock) {
                                    SdkState.startTime++;
                                    requestId = SdkState.startTime;
                                }
                                ChatUtils.sendCallState(client, requestId, callId, 486);
                            }
                        }
                        // Unlike releaseResources, the call is always removed from callsByUuid
                        // once its id is known.
                        client.getCallsByUuid().remove(callId);
                    }
                    callStatus = 487;
                    setState(SignalingState.ENDED);
                    if (peerConnection != null) {
                        peerConnection.release(true);
                        peerConnection = null;
                    }
                    if (localView != null) {
                        localView.release();
                        localView = null;
                    }
                    if (localView2 != null) {
                        localView2.release();
                        localView2 = null;
                    }
                    if (remoteView != null) {
                        remoteView.release();
                        remoteView = null;
                    }
                    if (remoteView2 != null) {
                        remoteView2.release();
                        remoteView2 = null;
                    }
                    uploadStats();
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * On the executor: registers the listener under a fresh id, sends status 180, then builds the
     * peer connection from the start packet stored under callId.
     */
    public void ringing(final StatusListener statusListener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SdkState.lock) {
                    SdkState.startTime++;
                    requestId = SdkState.startTime;
                }

                SdkState.statusListeners.put(requestId, statusListener);
                ChatUtils.sendCallState(client, requestId, callId, 180);
                callStatus = 180;

                Packet startPacket = client.getPeerConnections().get(callId);
                if (startPacket != null) {
                    try {
                        startPacket.parseData();
                        boolean fromInternal = false;
                        if (startPacket.json != null) {
                            // A missing or false fromInternal flag marks the call as phone-to-app
                            // below.
                            fromInternal = startPacket.json.optBoolean("fromInternal");
                        }
                        JSONArray iceServers = (JSONArray) startPacket.get("iceServers");
                        LinkedList<IceServerConfig> listIce = new LinkedList<>();
                        // Each ICE server entry must carry string urls, username and credential; a
                        // missing one throws JSONException, which is logged and leaves the call
                        // without a peer connection.
                        for (int index = 0; index < iceServers.length(); index++) {
                            JSONObject iceServerObj = iceServers.getJSONObject(index);
                            IceServerConfig ice = new IceServerConfig(iceServerObj.getString("urls"), iceServerObj.getString("username"), iceServerObj.getString("credential"));
                            listIce.add(ice);
                        }
                        setPhoneToAppCall(!fromInternal);
                        peerConnection = new CallPeer(MilatroCall.this, listIce, peerListener);
                        peerConnection.start(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The capturer is a static field of CallPeer, shared across calls; when it is not a camera
     * capturer or there is no peer connection, nothing happens and the listener is never called.
     */
    public void switchCamera(StatusListener statusListener) {
        if (peerConnection != null && CallPeer.videoCapturer != null && CallPeer.videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer capturer = (CameraVideoCapturer) CallPeer.videoCapturer;
            capturer.switchCamera(new CameraSwitchCallback(statusListener));
        }
    }

    /**
     * Passes the id as its decimal text to CameraVideoCapturer.switchCamera as the camera name to
     * switch to.
     */
    public void switchCamera(StatusListener statusListener, int cameraId) {
        if (peerConnection != null && CallPeer.videoCapturer != null && CallPeer.videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer capturer = (CameraVideoCapturer) CallPeer.videoCapturer;
            capturer.switchCamera(new CameraIdSwitchCallback(statusListener), String.valueOf(cameraId));
        }
    }

    public void resumeVideo() {
        if (peerConnection != null) {
            peerConnection.recreateStreams(true, true);
        }
    }

    /**
     * Sends an ICE-restart offer. Constraints are built on first use, asking for video only when
     * the call is a video call; IceRestart is added on every call.
     */
    public void renegotiate() {
        if (peerConnection != null) {
            if (peerConnection.mediaConstraints == null) {
                peerConnection.mediaConstraints = new MediaConstraints();
                ChatUtils.addKeyValuePair("OfferToReceiveAudio", "true", peerConnection.mediaConstraints.mandatory);
                if (peerConnection.call.isVideoCall()) {
                    ChatUtils.addKeyValuePair("OfferToReceiveVideo", "true", peerConnection.mediaConstraints.mandatory);
                } else {
                    ChatUtils.addKeyValuePair("OfferToReceiveVideo", "false", peerConnection.mediaConstraints.mandatory);
                }
            }
            ChatUtils.addKeyValuePair("IceRestart", "true", peerConnection.mediaConstraints.mandatory);

            // Clears the flags so the answer to this new offer is handled as a fresh remote
            // description.
            peerConnection.call.setPeerClosed(false);
            peerConnection.call.setRemoteDescriptionSet(false);
            LocalSdpObserver sdpObserver = new LocalSdpObserver(true, peerConnection.call);
            peerConnection.peerConnection.createOffer(sdpObserver, peerConnection.mediaConstraints);
        }
    }

    /**
     * Appends one object mapping callId to the samples onto the JSON array stored under "stats",
     * then sends the samples. Up to 60 go in one send; for 130, the first batch flushes at i = 60
     * with 61 entries, the next at i = 120 with 60, the last at i = 129 with 9.
     */
    public void uploadStats() {
        if (reportData != null && reportData.length() != 0 && callId != null) {
            String storedStats = PrefsStore.getInstance(context).getString("stats");
            try {
                JSONObject callReport = new JSONObject();
                callReport.put(callId, reportData);
                JSONArray reportArr;
                // An empty or absent stored value starts a new array; an unparsable one throws
                // JSONException, which skips both saving and sending.
                if (storedStats != null && storedStats.length() > 0) {
                    reportArr = new JSONArray(storedStats);
                } else {
                    reportArr = new JSONArray();
                }
                reportArr.put(callReport);
                PrefsStore.getInstance(context).putString("stats", reportArr.toString());

                if (reportData.length() <= 60) {
                    ChatUtils.sendCallTraceLog(context, client.getSessionId(), callId, client.getDeviceId(), reportData);
                } else {
                    JSONArray batch = new JSONArray();
                    for (int i = 0; i < reportData.length(); i++) {
                        batch.put(reportData.getJSONObject(i));
                        // The && binds tighter than ||, so this flushes at every positive multiple
                        // of 60 and at the last index.
                        if (i > 0 && i % 60 == 0 || i == reportData.length() - 1) {
                            ChatUtils.sendCallTraceLog(context, client.getSessionId(), callId, client.getDeviceId(), batch);
                            batch = new JSONArray();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts with an empty report and samples at once and then every 3000 ms, each entry shaped as
     * {"<timeStamp>": {"bytesReceived": n}}.
     */
    public void startReportTimer() {
        reportData = new JSONArray();
        reportTimer = new Timer();
        reportTask = new TimerTask() {
            @Override
            public void run() {
                getStats(new CallStatsListener() {
                    @Override
                    public void onCallStats(final MilatroCallStats callStats) {
                        try {
                            JSONObject stats = new JSONObject();
                            stats.put("bytesReceived", callStats.callBytesReceived);

                            JSONObject statObj = new JSONObject();
                            statObj.put(String.valueOf(callStats.timeStamp), stats);
                            reportData.put(statObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        reportTimer.schedule(reportTask, 0, 3000);
    }

    /**
     * Needs a remote stream with at least one video track, else returns. The renderer is released
     * first so a repeated call re-initialises it, and only the first track is attached,
     * unmirrored.
     */
    public void renderRemoteView(boolean mediaOverlay) {
        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer remoteView = getRemoteView();
        remoteView.release();
        remoteView.init(eglContext, null);
        remoteView.setMirror(false);
        remoteView.setZOrderMediaOverlay(mediaOverlay);
        VideoTrack remoteTrack = remoteStream.videoTracks.get(0);
        remoteTrack.addSink(remoteView);
    }

    /**
     * Ordinals 0 to 2 map to fit, fill and balanced; any other ordinal keeps the renderer's
     * current scaling. Hardware scaling is also turned on.
     */
    public void renderRemoteView(boolean mediaOverlay, MilatroVideo.ScalingType scalingType) {
        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer remoteView = getRemoteView();
        remoteView.release();
        remoteView.init(eglContext, null);
        // map the SDK scaling type onto the WebRTC one by ordinal
        switch (scalingType.ordinal()) {
            case 0:
                remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 1:
                remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case 2:
                remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        remoteView.setMirror(false);
        remoteView.setZOrderMediaOverlay(mediaOverlay);
        remoteView.setEnableHardwareScaler(true);
        VideoTrack remoteTrack = remoteStream.videoTracks.get(0);
        remoteTrack.addSink(remoteView);
    }

    /**
     * Same steps as renderRemoteView but on the local stream, mirrored so the user's own image
     * reads like a mirror.
     */
    public void renderLocalView(boolean mediaOverlay) {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer localView = getLocalView();
        localView.release();
        localView.init(eglContext, null);
        localView.setMirror(true);
        localView.setZOrderMediaOverlay(mediaOverlay);
        VideoTrack localTrack = localStream.videoTracks.get(0);
        localTrack.addSink(localView);
    }

    public void renderLocalView(boolean mediaOverlay, MilatroVideo.ScalingType scalingType) {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer localView = getLocalView();
        localView.release();
        localView.init(eglContext, null);
        // map the SDK scaling type onto the WebRTC one by ordinal
        switch (scalingType.ordinal()) {
            case 0:
                localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 1:
                localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case 2:
                localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        localView.setMirror(true);
        localView.setZOrderMediaOverlay(mediaOverlay);
        localView.setEnableHardwareScaler(true);
        VideoTrack localTrack = localStream.videoTracks.get(0);
        localTrack.addSink(localView);
    }

    /**
     * TextureView variant of renderRemoteView: same checks and steps, with no z-order setting.
     */
    public void renderRemoteView2() {
        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.size() <= 0) {
            return;
        }
        TextureViewRenderer txvRemoteView = getRemoteView2();
        txvRemoteView.release();
        txvRemoteView.init(eglContext, null);
        txvRemoteView.setMirror(false);
        VideoTrack remoteTrack = remoteStream.videoTracks.get(0);
        remoteTrack.addSink(txvRemoteView);
    }

    public void renderRemoteView2(MilatroVideo.ScalingType scalingType) {
        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.size() <= 0) {
            return;
        }
        TextureViewRenderer txvRemoteView = getRemoteView2();
        txvRemoteView.release();
        txvRemoteView.init(eglContext, null);
        // map the SDK scaling type onto the WebRTC one by ordinal
        switch (scalingType.ordinal()) {
            case 0:
                txvRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 1:
                txvRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case 2:
                txvRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        txvRemoteView.setMirror(false);
        txvRemoteView.setEnableHardwareScaler(true);
        VideoTrack remoteTrack = remoteStream.videoTracks.get(0);
        remoteTrack.addSink(txvRemoteView);
    }

    /**
     * TextureView variant of renderLocalView: mirrored, with no z-order setting.
     */
    public void renderLocalView2() {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
            return;
        }
        TextureViewRenderer txvLocalView = getLocalView2();
        txvLocalView.release();
        txvLocalView.init(eglContext, null);
        txvLocalView.setMirror(true);
        VideoTrack localTrack = localStream.videoTracks.get(0);
        localTrack.addSink(txvLocalView);
    }

    public void renderLocalView2(MilatroVideo.ScalingType scalingType) {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
            return;
        }
        TextureViewRenderer txvLocalView = getLocalView2();
        txvLocalView.release();
        txvLocalView.init(eglContext, null);
        // map the SDK scaling type onto the WebRTC one by ordinal
        switch (scalingType.ordinal()) {
            case 0:
                txvLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 1:
                txvLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case 2:
                txvLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        txvLocalView.setMirror(true);
        txvLocalView.setEnableHardwareScaler(true);
        VideoTrack localTrack = localStream.videoTracks.get(0);
        localTrack.addSink(txvLocalView);
    }

    /**
     * The assignment is posted to the executor, so a task queued before it, such as one from
     * makeCall or answer, may run while the listener is still unset.
     */
    public void setCallListener(final MilatroCallListener callListener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.callListener = callListener;
            }
        });
    }

    /**
     * Runs GetStatsTask on CallPeer's shared executor; with no peer connection nothing runs and
     * the listener is never called, so timer ticks then just skip a sample.
     */
    public void getStats(final CallStatsListener callStatsListener) {
        if (this.peerConnection != null) {
            CallPeer.executor.execute(new GetStatsTask(this.peerConnection, callStatsListener));
        }
    }

    public interface MilatroCallListener {
        /**
         * Within this class it is called with sipCode -1 and an empty sipReason.
         */
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String reason);

        void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject jsonObject);

        void onError(MilatroCall milatroCall, int code, String description);
    }

    /**
     * Each value field equals the constant's ordinal, stored as a short.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        public final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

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
     * Handed to CallPeer in ringing; turns local ICE candidates and session descriptions into
     * signaling packets and reports media state to the call listener.
     */
    public CallPeer.PeerEventListener peerListener = new CallPeer.PeerEventListener() {

        @Override
        public void onIceCandidate(IceCandidateInfo candidateInfo) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("sdpMid", candidateInfo.sdpMid);
                dataObj.put("sdpMLineIndex", candidateInfo.sdpMLineIndex);
                dataObj.put("candidate", candidateInfo.candidate);

                Packet pkCandidate = new Packet(ChatRequestType.CALL_SDP_CANDIDATE);
                pkCandidate.put("callId", callId);
                synchronized (SdkState.lock) {
                    SdkState.startTime++;
                    pkCandidate.put("requestId", SdkState.startTime);
                }
                pkCandidate.put("type", "candidate");
                pkCandidate.put("data", dataObj);
                // Once status reaches 1000, candidates are sent only while the client is connected
                // and dropped otherwise; before that they are always queued.
                if (callStatus >= 1000) {
                    if (client.isConnected()) {
                        client.getSignaling().enqueue(pkCandidate);
                    }
                } else {
                    client.getSignaling().enqueue(pkCandidate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceConnectionChange(final String callId, final IceConnectionState state) {
            // CONNECTED promotes status 200 to 1000, which the transfer, hold and hangup checks
            // treat as answered; other states than CONNECTED and DISCONNECTED are ignored.
            if (state == IceConnectionState.CONNECTED) {
                if (callStatus == 200) {
                    setCallStatus(1000);
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (state == IceConnectionState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onSessionDescription(final SessionDescriptionInfo sessionDescription) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("sdp", sessionDescription.sdp);
                // A type other than the three listed leaves "type" absent from the data.
                if (sessionDescription.type == SessionDescriptionInfo.SdpType.OFFER) {
                    dataObj.put("type", "offer");
                } else if (sessionDescription.type == SessionDescriptionInfo.SdpType.ANSWER) {
                    dataObj.put("type", "answer");
                } else if (sessionDescription.type == SessionDescriptionInfo.SdpType.PRANSWER) {
                    dataObj.put("type", "pranswer");
                }
                Packet pkOffer = new Packet(ChatRequestType.CALL_SDP_CANDIDATE);
                pkOffer.put("callId", callId);
                pkOffer.put("data", dataObj);
                synchronized (SdkState.lock) {
                    SdkState.startTime++;
                    pkOffer.put("requestId", SdkState.startTime);
                }
                pkOffer.put("type", "sdp");

                client.getSignaling().enqueue(pkOffer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(final MediaStream remoteStream) {
            MilatroCall.this.setRemoteStream(remoteStream);
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Applies the mute flag stored by mute, which may have been set before the connection
            // existed.
            peerConnection.setMuted(muted);
        }
    };

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    /**
     * callBytesReceived is treated as a running total: the stats timer diffs successive values,
     * and timeStamp keys each report entry.
     */
    public static class MilatroCallStats {
        public long timeStamp;
        public long callBytesReceived;
        public int callPacketsLost;
        public int callPacketsReceived;
    }

    public void setPeerToPeerCall(boolean peerToPeerCall) {
        this.peerToPeerCall = peerToPeerCall;
    }

    public boolean isPeerConnectionCreated() {
        return peerConnectionCreated;
    }

    public void setPeerConnectionCreated(boolean peerConnectionCreated) {
        this.peerConnectionCreated = peerConnectionCreated;
    }
}
