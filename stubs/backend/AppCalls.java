/*
 * Stand-in backend (for running and testing on this machine): the push side of one-to-one calls
 * for the softphone app, beside Calls. A call to a user who has no connection but has push tokens
 * stored in the caller's project is held: each of those tokens is sent a push message whose data
 * is {"milatroPushNotification": "true", "data": {"callStatus": "started", "callId", "projectId"}},
 * and the call rings the callee's connections once one is made (within backend.pushWaitMs,
 * default 20000; the caller's further frames wait meanwhile). When the caller stops a call that
 * nobody answered, the callee's tokens get callStatus "ended"; when one of the callee's
 * connections answers it, "answered" (for the callee's other devices). There is no push service:
 * messages are kept in an outbox that a run reads with pushes(deviceToken) and hands to the
 * device.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import backend.SignalServer.Connection;
import socket.packet.ChatRequestType;

public class AppCalls {

    /** device token -> the data of each push message sent to it, oldest first. */
    private static final Map<String, List<Map<String, Object>>> OUTBOX = new ConcurrentHashMap<>();

    private final SignalServer signal;
    private final Calls calls;

    public AppCalls(SignalServer signal, Calls calls) {
        this.signal = signal;
        this.calls = calls;
        calls.offline = this::push;
        signal.addFrameListener((c, service, body) -> {
            Calls.Call call = body == null ? null : calls.calls.get(String.valueOf(body.get("callId")));
            if (call == null || call.answeredBy != null) {
                return;
            }
            if (service == ChatRequestType.CALL_STOP.code && call.caller == c) {
                send(call, "ended");
            } else if (service == ChatRequestType.CALL_STATE.code && Json.getInt(body, "code", 0) == 200
                    && call.callee.equals(c.getUserId())) {
                send(call, "answered");
            }
        });
    }

    /** The push messages sent to a device token, oldest first. */
    public static List<Map<String, Object>> pushes(String deviceToken) {
        return new ArrayList<>(OUTBOX.getOrDefault(deviceToken, Collections.emptyList()));
    }

    /** Pushes "started" to the callee and waits for a connection of the callee to ring. */
    private List<Connection> push(Calls.Call call) {
        if (send(call, "started") == 0) {
            return Collections.emptyList();
        }
        long end = System.currentTimeMillis() + Long.getLong("backend.pushWaitMs", 20000);
        while (signal.connectionsOf(call.callee).isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return signal.connectionsOf(call.callee);
    }

    /** Sends a push to each token of the callee in the caller's project; returns how many. */
    private int send(Calls.Call call, String status) {
        int projectId = call.caller.getProjectId();
        int n = 0;
        for (SignalServer.PushToken t : signal.pushTokens()) {
            if (t.projectId == projectId && t.userId.equals(call.callee)) {
                Map<String, Object> data = Json.obj("callStatus", status, "callId", call.id, "projectId", String.valueOf(projectId));
                OUTBOX.computeIfAbsent(t.deviceToken, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(Json.obj("milatroPushNotification", "true", "data", Json.write(data)));
                SignalServer.log("push to " + t + ": " + Json.write(data));
                n++;
            }
        }
        return n;
    }
}
