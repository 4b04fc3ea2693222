/*
 * Applies call-state changes reported as handled on another device. The type field chooses between
 * the MilatroCall family (CALL_STATE and CALL_END, looked up in client.getCallsByUuid()) and the MilatroCall2
 * family (CALL2_STATE and CALL2_END, looked up in client.getCalls2ByUuid()). In each family, an end notice or a
 * numeric code becomes a SignalingState, which is applied to the call and reported through the
 * listener's onHandledOnAnotherDevice. Any other type runs neither block, and a packet without one
 * is dropped.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class CallStateTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public CallStateTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            String type = packet.json != null ? packet.json.getString("type") : null;
            if (type == null)
                return;

            if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                JSONObject data = (JSONObject) packet.get("data");
                String callId = data.getString("callId");
                MilatroCall call = client.getCallsByUuid().get(callId);

                // A callId not held locally makes the whole task return. The CALL2 block could not
                // apply anyway, because a type cannot match both families.
                if (call == null)
                    return;

                MilatroCall.MilatroCallListener callListener = call.getCallListener();
                // The end path calls setAnsweredElsewhere(true), passes ENDED and 487 to setState and setCallStatus,
                // notifies the listener, then calls releaseResources(true). The order matches CallEndTask except
                // for the leading setAnsweredElsewhere(true) and the listener method used.
                if (type.equals("CALL_END")) {
                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                    call.setAnsweredElsewhere(true);
                    call.setState(state);
                    call.setCallStatus(487);
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(call, state, "This call is ended from another device.");
                    }
                    call.releaseResources(true);
                } else if (type.equals("CALL_STATE")) {
                    int code = data.getInt("code");

                    // Every code is passed to setCallStatus(code) first. Only 200, 486, 180 and 183 map to a
                    // state, so any other code gets nothing more and no callback. Example: code
                    // 486 gives setCallStatus(486), BUSY, setAnsweredElsewhere(true), setState(BUSY), the rejected message, then
                    // releaseResources(true).
                    call.setCallStatus(code);
                    MilatroCall.SignalingState state;
                    if (code == 200) {
                        state = MilatroCall.SignalingState.ANSWERED;
                        call.setAnsweredElsewhere(true);
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is answered from another device.");
                        }
                        // The answered path finishes with releaseResources(false), unlike the busy and end paths,
                        // which finish with releaseResources(true).
                        call.releaseResources(false);
                    } else if (code == 486) {
                        state = MilatroCall.SignalingState.BUSY;
                        call.setAnsweredElsewhere(true);
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is rejected from another device.");
                        }
                        call.releaseResources(true);
                    } else if (code == 180) {
                        state = MilatroCall.SignalingState.RINGING;
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
                        }
                    } else if (code == 183) {
                        state = MilatroCall.SignalingState.RINGING;
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
                        }
                    }
                }
            }

            if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                JSONObject data = (JSONObject) packet.get("data");
                String callId = data.getString("callId");
                MilatroCall2 call = client.getCalls2ByUuid().get(callId);

                if (call == null)
                    return;

                // MilatroCall2 exposes its listener through getCallListener() and uses setHandledOnAnotherDevice(true) where
                // MilatroCall uses setAnsweredElsewhere(true). Every terminal path here, answered included, finishes
                // with release().
                MilatroCall2.MilatroCallListener callListener = call.getCallListener();
                if (type.equals("CALL2_END")) {
                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                    call.setHandledOnAnotherDevice(true);
                    call.setState(state);
                    call.setCallStatus(487);
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(call, state, "This call is ended from another device.");
                    }
                    call.release();
                } else if (type.equals("CALL2_STATE")) {
                    int code = data.getInt("code");

                    // Code handling mirrors the MilatroCall branch: 200 means answered, 486 busy,
                    // 180 and 183 ringing, and anything else only reaches setCallStatus(code). Example: code
                    // 200 calls setCallStatus(200), setHandledOnAnotherDevice(true), setState(ANSWERED), the answered callback, then release().
                    call.setCallStatus(code);
                    MilatroCall2.SignalingState state;
                    if (code == 200) {
                        state = MilatroCall2.SignalingState.ANSWERED;
                        call.setHandledOnAnotherDevice(true);
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is answered from another device.");
                        }
                        call.release();
                    } else if (code == 486) {
                        state = MilatroCall2.SignalingState.BUSY;
                        call.setHandledOnAnotherDevice(true);
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is rejected from another device.");
                        }
                        call.release();
                    } else if (code == 180) {
                        state = MilatroCall2.SignalingState.RINGING;
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
                        }
                    } else if (code == 183) {
                        state = MilatroCall2.SignalingState.RINGING;
                        call.setState(state);
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(call, state, "This call is ringing from another device.");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors, such as data lacking callId or code, are only printed, and that update
            // is skipped.
            e.printStackTrace();
        }
    }
}
