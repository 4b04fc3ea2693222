/*
 * Maps a signaling code from the server to a SignalingState and phase and reason strings, applies
 * them to the call found by callId in client.getCallsByUuid(), and notifies that call's listener; unknown
 * callIds are ignored. On a 200 answer it also records the answering deviceId. When call.isPeerConnectionCreated() is
 * true it schedules work on client.getExecutor() that applies the remote SDP and queued ICE candidates
 * stored under callId plus deviceId.
 */
package app.events;

import app.call.CallPeer;
import app.call.TextPair;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import socket.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CallSignalingTask implements Runnable {

    private final Packet packet;
    private final MilatroClient client;

    public CallSignalingTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            // Without parsed JSON, callId and deviceId are null; a missing "callId" or "code"
            // throws before any call is touched.
            String callId = packet.json != null ? packet.json.getString("callId") : null;
            int code = packet.getInt("code");
            String deviceId = packet.json != null ? packet.json.optString("deviceId", "") : null;
            MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
            String phase = "Calling";
            String reason = "Trying";
            // Mapping: 100 is CALLING "Trying", 180 and 183 are RINGING, 200 is ANSWERED, and 486
            // and 603 are BUSY. Any other code of 400 or more is ENDED. Remaining codes such as
            // 181 keep CALLING with an empty phase and reason.
            switch (code) {
                case 100:
                    phase = "Calling";
                    reason = "Trying";
                    break;

                case 180:
                    phase = "Ringing";
                    reason = "Ringing";
                    state = MilatroCall.SignalingState.RINGING;
                    break;

                case 183:
                    phase = "Ringing";
                    reason = "Session Progress";
                    state = MilatroCall.SignalingState.RINGING;
                    break;

                case 200:
                    phase = "Starting";
                    reason = "OK";
                    state = MilatroCall.SignalingState.ANSWERED;
                    break;

                case 486:
                case 603:
                    phase = "Busy Here";
                    reason = "Busy Here";
                    state = MilatroCall.SignalingState.BUSY;
                    break;

                default:
                    if (code >= 400) {
                        phase = "Ended";
                        reason = "";
                        state = MilatroCall.SignalingState.ENDED;
                    } else {
                        phase = "";
                        reason = "";
                    }
                    break;
            }

            MilatroCall call = client.getCallsByUuid().get(callId);
            if (call != null) {
                // The listener receives the raw code, and the reason below, only for app-to-phone
                // calls; other calls get -1 and an empty reason.
                int statusCode = -1;
                if (call.isAppToPhoneCall()) {
                    statusCode = code;
                }
                call.setCallStatus(code);

                if (code == 200) {
                    call.setSuffix(deviceId);
                    final CallPeer peerConnection = call.getPeerConnection();

                    if (peerConnection.iceConnected) {
                        call.setCallStatus(1000);
                    }

                    if (call.isPeerConnectionCreated()) {
                        // The key joins callId and deviceId, so data stored for one answering
                        // device is matched only to that device; "c1" and "d2" give "c1d2".
                        final String suffix = callId + deviceId;
                        client.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The SDP entry is removed only after it has been applied, so one
                                // that fails to parse stays stored.
                                TextPair sdpPair = client.getSdpMessages().get(suffix);
                                if (sdpPair != null) {
                                    try {
                                        JSONObject sdpObject = new JSONObject(sdpPair.second);
                                        peerConnection.setRemoteDescription(call, sdpObject);
                                        client.getSdpMessages().remove(suffix);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The remote description is applied before ICE candidates within
                                // this runnable. The queue is polled until empty, and a candidate
                                // that fails to parse is dropped.
                                if (call.isRemoteDescriptionSet()) {
                                    LinkedBlockingQueue<TextPair> queue = client.getPendingCandidates().get(suffix);
                                    if (queue != null) {
                                        while (!queue.isEmpty()) {
                                            TextPair icePair = queue.poll();
                                            try {
                                                JSONObject iceObject = new JSONObject(icePair.second);
                                                peerConnection.addRemoteIceCandidate(iceObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                if (!call.isStatsStarted()) {
                                    call.startStatsTimer();
                                }
                                call.startReportTimer();
                            }
                        });
                    }
                }
                // State is set and the listener notified here without waiting for the scheduled
                // SDP work above.
                call.setState(state);

                MilatroCall.MilatroCallListener listener = call.getCallListener();
                if (listener != null) {
                    listener.onSignalingStateChange(call, state, phase, statusCode, (call.isAppToPhoneCall() ? reason : ""));
                }

                // Every code of 400 or more, busy codes included, reaches call.releaseResources(true), and only
                // after the listener has been told.
                if (code == 486 || code == 603 || code >= 400) {
                    call.releaseResources(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
