/*
 * Handles the server's reply to a call-creation request on a worker task. The reply's "requestId"
 * finds the pending MilatroCall in client.getCallsById(). When r is 0, the call gets the server callId and
 * is stored in client.getCallsByUuid() under that id. A CallPeer is then built from the reply's ICE servers and
 * started; its listener sends local candidates and session descriptions back as CALL_SDP_CANDIDATE
 * packets and reports media events to the call's listener. Any other r is turned into an error
 * text and passed to onError, and the pending entry is then removed from client.getCallsById().
 */
package app.events;

import app.call.CallPeer;
import app.call.IceCandidateInfo;
import app.call.IceServerConfig;
import app.call.SessionDescriptionInfo;
import app.core.SdkState;
import socket.packet.ChatRequestType;
import socket.packet.Packet;
import app.chat.util.ChatUtils;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class CallCreateHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet body) {
        // Nothing is parsed here: parsing and all JSON reads happen in CreateCallTask.run once
        // client.getExecutor() executes it, so handle returns at once.
        client.getExecutor().execute(new CreateCallTask(body, client));
    }

    /**
     * Carries the reply packet and the client to the worker; both fields are fixed at construction
     * and never reassigned.
     */
    public static class CreateCallTask implements Runnable {
        public final Packet packet;
        public final MilatroClient client;

        public CreateCallTask(Packet packet, MilatroClient client) {
            this.packet = packet;
            this.client = client;
        }

        @Override
        public void run() {
            // parseData must run first, because getInt, get and the json field read below all
            // depend on it.
            packet.parseData();
            try {
                int r = packet.getInt("r");
                int requestId = packet.getInt("requestId");
                String customData =
                        packet.json != null ? packet.json.optString("customDataFromYourServer", "") : null;
                // The call is looked up by request id and may be absent; then neither branch
                // touches a call, but the entry is still removed at the end.
                final MilatroCall milatroCall = client.getCallsById().get(requestId);
                if (r == 0) {
                    final String callId =
                            packet.json != null ? packet.json.getString("callId") : null;
                    // A call already at status 487 is not set up: the server call named by callId
                    // is stopped and the method returns before the request id is removed from
                    // client.getCallsById().
                    if (milatroCall != null && milatroCall.getCallStatus() == 487) {
                        ChatUtils.sendCallStop(client, callId);
                        return;
                    }
                    boolean isPeerToPeerCall =
                            packet.json != null ? packet.json.optBoolean("peerToPeerCall") : false;
                    String toType = packet.json != null ? packet.json.getString("toType") : null;
                    // True only for "external" in any letter case, e.g. "External" or "EXTERNAL";
                    // every other value counts as not external.
                    boolean isToExternal = toType.equalsIgnoreCase("external");

                    // Every "iceServers" entry needs urls, username and credential. A missing key
                    // throws JSONException, which the outer catch takes, so no peer is built for
                    // that reply.
                    LinkedList<IceServerConfig> iceServerConfigs = new LinkedList<>();
                    JSONArray iceServersConfigJson = (JSONArray) packet.get("iceServers");
                    for (int i = 0; i < iceServersConfigJson.length(); i++) {
                        JSONObject iceServerJson = iceServersConfigJson.getJSONObject(i);
                        IceServerConfig iceServerConfig =
                                new IceServerConfig(
                                        iceServerJson.getString("urls"),
                                        iceServerJson.getString("username"),
                                        iceServerJson.getString("credential"));
                        iceServerConfigs.add(iceServerConfig);
                    }

                    if (milatroCall != null) {
                        // Peer-to-peer flag, CALLING state, callId, external flag and custom data
                        // are all set on the call before it is registered in client.getCallsByUuid() under
                        // callId and before any peer exists.
                        milatroCall.setPeerToPeerCall(isPeerToPeerCall);
                        milatroCall.setState(MilatroCall.SignalingState.CALLING);
                        milatroCall.setCallId(callId);
                        milatroCall.setAppToPhoneCall(isToExternal);
                        milatroCall.setCustomData(customData);
                        client.getCallsByUuid().put(callId, milatroCall);
                        // The listener captures callId and milatroCall. Its callbacks run
                        // whenever CallPeer reports an event, which can be long after run has
                        // returned.
                        CallPeer callPeer = new CallPeer(milatroCall, iceServerConfigs, new CallPeer.PeerEventListener() {
                            @Override
                            public void onIceCandidate(IceCandidateInfo iceCandidate) {
                                try {
                                    JSONObject candidateJson = new JSONObject();
                                    candidateJson.put("sdpMid", iceCandidate.sdpMid);
                                    candidateJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                                    candidateJson.put("candidate", iceCandidate.candidate);

                                    // Candidates go out with type "candidate"; the data object
                                    // carries the sdpMid, sdpMLineIndex and candidate of the
                                    // reported candidate.
                                    Packet candidateData = new Packet(ChatRequestType.CALL_SDP_CANDIDATE);
                                    candidateData.put("callId", callId);
                                    // SdkState.startTime is a shared counter. Incrementing it
                                    // under SdkState.lock gives every outgoing packet a distinct
                                    // request id even when callbacks fire on several threads, e.g.
                                    // 41 for one packet and then 42 for the next.
                                    synchronized (SdkState.lock) {
                                        candidateData.put("requestId", ++SdkState.startTime);
                                    }
                                    candidateData.put("type", "candidate");
                                    candidateData.put("data", candidateJson);
                                    client.getSignaling().enqueue(candidateData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onIceConnectionChange(String id, CallPeer.PeerEventListener.IceConnectionState iceState) {
                                // On CONNECTED, a call still at status 200 is moved to status 1000
                                // before the listener hears MediaState.CONNECTED; any other status
                                // is left unchanged.
                                if (iceState == CallPeer.PeerEventListener.IceConnectionState.CONNECTED) {
                                    if (milatroCall.getCallStatus() == 200) {
                                        milatroCall.setCallStatus(1000);
                                    }
                                    MilatroCall.MilatroCallListener callListener = milatroCall.getCallListener();
                                    if (callListener != null) {
                                        callListener.onMediaStateChange(milatroCall, MilatroCall.MediaState.CONNECTED);
                                    }
                                }
                                // DISCONNECTED only reports the media change and leaves the call
                                // status alone; all other ICE states are ignored.
                                if (iceState == CallPeer.PeerEventListener.IceConnectionState.DISCONNECTED) {
                                    MilatroCall.MilatroCallListener callListener = milatroCall.getCallListener();
                                    if (callListener != null) {
                                        callListener.onMediaStateChange(milatroCall, MilatroCall.MediaState.DISCONNECTED);
                                    }
                                }
                            }

                            @Override
                            public void onSessionDescription(SessionDescriptionInfo sessionDescriptionInfo) {
                                try {
                                    JSONObject sdpData = new JSONObject();
                                    sdpData.put("sdp", sessionDescriptionInfo.sdp);
                                    // An SDP type other than OFFER, ANSWER or PRANSWER leaves
                                    // "type" out of the data object, but the packet is still sent.
                                    if (sessionDescriptionInfo.type == SessionDescriptionInfo.SdpType.OFFER) {
                                        sdpData.put("type", "offer");
                                    } else if (sessionDescriptionInfo.type == SessionDescriptionInfo.SdpType.ANSWER) {
                                        sdpData.put("type", "answer");
                                    } else if (sessionDescriptionInfo.type == SessionDescriptionInfo.SdpType.PRANSWER) {
                                        sdpData.put("type", "pranswer");
                                    }

                                    Packet sdpPacket = new Packet(ChatRequestType.CALL_SDP_CANDIDATE);
                                    sdpPacket.put("callId", callId);
                                    sdpPacket.put("data", sdpData);
                                    synchronized (SdkState.lock) {
                                        sdpPacket.put("requestId", ++SdkState.startTime);
                                    }
                                    // Both kinds of packet share CALL_SDP_CANDIDATE; only this
                                    // "type" field, "sdp" or "candidate", tells them apart.
                                    sdpPacket.put("type", "sdp");
                                    client.getSignaling().enqueue(sdpPacket);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAddStream(MediaStream remoteMediaStream) {
                                // The remote stream is stored on the call before onRemoteStream
                                // fires, so the listener can read it from the call it receives.
                                milatroCall.setRemoteStream(remoteMediaStream);
                                MilatroCall.MilatroCallListener callListener = milatroCall.getCallListener();
                                if (callListener != null) {
                                    callListener.onRemoteStream(milatroCall);
                                }

                                // Reapplies the call's current isMute() flag to milatroCall.getPeerConnection()
                                // as soon as the remote stream arrives.
                                milatroCall.getPeerConnection().setMuted(milatroCall.isMute());
                            }
                        });
                        // The peer is attached to the call before start(true) is called on it.
                        milatroCall.setPeerConnection(callPeer);
                        callPeer.start(true);
                        // Drops any status listener registered under this request id.
                        SdkState.statusListeners.remove(requestId);
                        MilatroCall.MilatroCallListener callListener = milatroCall.getCallListener();
                        if (callListener != null) {
                            // The listener gets statusCode -1 and an empty reason unless
                            // isPhoneToAppCall() is true, in which case it gets 100 and "Trying".
                            int statusCode = -1;
                            String reason = "";
                            if (milatroCall.isPhoneToAppCall()) {
                                statusCode = 100;
                                reason = "Trying";
                            }
                            callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.CALLING, "Calling", statusCode, reason);
                        }
                    }
                } else {
                    String error;
                    // Codes 1 to 11 each have a fixed message; any other nonzero r, such as 12 or
                    // -1, gets the default text.
                    switch (r) {
                        case 1:
                            error = "answer_url is empty.";
                            break;
                        case 2:
                            error = "answer_url SCCO format is incorrect.";
                            break;
                        case 3:
                            error = "To type is not internal or external.";
                            break;
                        case 4:
                            error = "From number not found.";
                            break;
                        case 5:
                            error = "From number is not your account's answer.";
                            break;
                        case 6:
                            error = "Sip trunk not found.";
                            break;
                        case 7:
                            error = "Sip trunk is not linked to your account.";
                            break;
                        case 8:
                            error = "Your balance is not enough to make a call.";
                            break;
                        case 9:
                            error = "Can not connect to charging server.";
                            break;
                        case 10:
                            error = "Pricing table is not configured.";
                            break;
                        case 11:
                            error = "This call is blocked.";
                            break;
                        default:
                            error = "Can not make a call.";
                            break;
                    }

                    // Without a pending call the error is dropped. With one, the custom data is
                    // still stored before onError receives r and the text.
                    if (milatroCall != null) {
                        milatroCall.setCustomData(customData);
                        MilatroCall.MilatroCallListener callListener = milatroCall.getCallListener();
                        if (callListener != null) {
                            callListener.onError(milatroCall, r, error);
                        }
                    }
                }
                // Runs after either branch, so each request id is consumed once; a JSONException
                // or the early return skips it.
                client.getCallsById().remove(requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
