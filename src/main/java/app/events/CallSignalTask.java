/*
 * Applies one signalling message from the remote side, either an SDP description or an ICE
 * candidate, to the MilatroCall found by callId in the client's uuid map. The packet's type and
 * data become a TextPair. An SDP is applied to the peer connection at once when the call kind and
 * status allow it. Otherwise the pair is queued on the client under callId plus the sender's
 * deviceId, so it can be applied later. An SDP on an audio call at status 1000 whose BUNDLE line
 * mentions video counts as a video upgrade, and the peer's remote-description state is reset
 * before the SDP is applied.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import socket.packet.Packet;
import app.call.TextPair;

import org.json.JSONException;
import org.json.JSONObject;

public class CallSignalTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public CallSignalTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        // A missing required key (callId, type, data) or malformed JSON in data throws
        // JSONException. The task then ends after printing the stack trace, and nothing is queued.
        try {
            String callId = null, fromDeviceId = null;

            if (packet.json != null) {
                callId = packet.json.getString("callId");
            }

            if (packet.json != null) {
                // deviceId is optional. When it is absent it becomes the empty string, so the
                // queue key is just the callId.
                fromDeviceId = packet.json.optString("deviceId", "");
            }

            MilatroCall call = client.getCallsByUuid().get(callId);

            // Signals for unknown calls, and for calls answered on another device, are dropped
            // without queueing.
            if (call == null) {
                return;
            }

            if (call.isAnsweredElsewhere()) {
                return;
            }

            String type = null;

            if (packet.json != null) {
                type = packet.json.getString("type");
            }

            String data = null;

            if (packet.json != null) {
                data = packet.json.getString("data");
            }

            TextPair pair = new TextPair(type, data);

            // Incoming calls record the sending device as their suffix. Outgoing calls keep their
            // suffix and compare it with the sender in the SDP branch below.
            if (!call.isOutgoing()) {
                call.setSuffix(fromDeviceId);
            }

            // check video upgrade request
            boolean isVideoUpgrade = false;
            // Only the first a=group:BUNDLE line is examined, because of the break. A line such as
            // "a=group:BUNDLE audio video" turns the call into a video call.
            if (call.getCallStatus() == 1000
                    && !call.isVideoCall() && type.equals("sdp")) {
                JSONObject sdpObj = new JSONObject(data);
                String sdp = sdpObj.getString("sdp");
                String[] sdpArray = sdp.split("\r\n");
                for (int i = 0; i < sdpArray.length; i++) {
                    if (sdpArray[i] != null && sdpArray[i].contains("a=group:BUNDLE")) {
                        if (sdpArray[i].contains("video")) {
                            call.setVideoCall(true);
                            isVideoUpgrade = true;
                        }
                        break;
                    }
                }
            }
            // Queue key example: callId "c1" from device "d2" gives "c1d2", so signals from
            // different devices for the same call are kept apart.
            String key = callId + fromDeviceId;
            int callStatus = call.getCallStatus();
            JSONObject pairSecondObject = new JSONObject(pair.second);

            // For a non-upgrade SDP, the first matching call kind decides: app-to-phone, then
            // phone-to-app, then outgoing, then recording. Any other call kind queues the SDP.
            if (pair.first.equalsIgnoreCase("sdp")) {
                // The upgrade clears the remote-description and peer-closed flags and rebuilds
                // streams before applying the new description. Candidates arriving meanwhile fail
                // the check below and are queued.
                if (isVideoUpgrade) {
                    call.setRemoteDescriptionSet(false);
                    call.setPeerClosed(false);
                    call.getPeerConnection().recreateStreams(false, false);
                    call.getPeerConnection().setRemoteDescription(call, pairSecondObject);
                } else {
                    if (call.isAppToPhoneCall()) {
                        call.getPeerConnection().setRemoteDescription(call, pairSecondObject);
                    } else if (call.isPhoneToAppCall()) {
                        // Phone-to-app calls apply the SDP only at status 200 or 1000 and queue it
                        // at any other status.
                        if (callStatus == 200 || callStatus == 1000) {
                            call.getPeerConnection().setRemoteDescription(call, pairSecondObject);
                        } else {
                            client.enqueueMessage(key, pair);
                        }
                    } else if (call.isOutgoing()) {
                        // Outgoing calls apply the SDP only at status 200 or 1000, and only from
                        // the device stored as the suffix. An SDP from any other device is queued
                        // under that device's own key.
                        if ((callStatus == 200 || callStatus == 1000)
                                && call.getSuffix() != null
                                && call.getSuffix().equals(fromDeviceId)) {
                            call.getPeerConnection().setRemoteDescription(call, pairSecondObject);
                        } else {
                            client.enqueueMessage(key, pair);
                        }
                    } else if (call.isRecording()) {
                        call.getPeerConnection().setRemoteDescription(call, pairSecondObject);
                    } else {
                        client.enqueueMessage(key, pair);
                    }
                }
            } else {
                // Candidates are discarded at status 1000. They are applied only at status 200
                // once the remote-description and peer-closed flags are both set, and are queued
                // in every other case.
                if (callStatus == 1000) {
                    return;
                }

                if (callStatus == 200 && call.isRemoteDescriptionSet() && call.isPeerClosed()) {
                    call.getPeerConnection().addRemoteIceCandidate(pairSecondObject);
                } else {
                    client.enqueueMessage(key, pair);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
