/*
 * Stand-in backend (for running and testing on this machine): the signalling server's routing of
 * one-to-one calls (MilatroCall) between users connected to the stand-in SignalServer, and the
 * HTTPS API's call trace log (/v1/calltracelog). A call is held from CALL_START to its end:
 * CALL_START answers the caller with the call id and ICE servers and rings every connection of the
 * callee (CALL_START_FROM_SERVER); CALL_STATE, CALL_SDP_CANDIDATE, CALL_STOP and CALL_INFO go to
 * the other side (the callee's answering connection once one answered); MSG_FROM_OTHER_DEVICE
 * tells the callee's other connections that one answered or rejected; CALL_DTMF, HOLD and
 * TRANSFER_CALL are answered from the call and what they carry. Media goes peer to peer, so there
 * is no SIP trunk: a call to a phone number (no connection or push token has it as user) is
 * refused with r=6. The server names each device by
 * its connection id ("deviceId").
 */
package backend;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import backend.SignalServer.Connection;
import socket.packet.ChatRequestType;

public class Calls {

    /** One call from CALL_START to its end. */
    static final class Call {
        final String id;
        final Connection caller;
        final String callee;
        volatile Connection answeredBy;
        boolean held;

        Call(String id, Connection caller, String callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final SignalServer signal;
    final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Rings a callee that has no connection some other way (AppCalls: by push); null rings none. */
    java.util.function.Function<Call, List<Connection>> offline;

    public Calls(SignalServer signal, ApiServer api) {
        this.signal = signal;
        signal.handle(ChatRequestType.CALL_START, this::start);
        signal.handle(ChatRequestType.CALL_STATE, this::state);
        signal.handle(ChatRequestType.CALL_SDP_CANDIDATE, this::sdpCandidate);
        signal.handle(ChatRequestType.CALL_STOP, this::stop);
        signal.handle(ChatRequestType.CALL_INFO, this::info);
        signal.handle(ChatRequestType.CALL_DTMF, this::dtmf);
        signal.handle(ChatRequestType.HOLD, this::hold);
        signal.handle(ChatRequestType.TRANSFER_CALL, this::transfer);
        api.route("/v1/calltracelog", this::traceLog);
    }

    private void start(Connection c, Map<String, Object> body) {
        int requestId = Json.getInt(body, "requestId", 0);
        String from = Json.getString(body, "fromNumber");
        String to = Json.getString(body, "toNumber");
        int r = 0;
        if (to == null || to.isEmpty()) {
            r = 3;
        } else if (from == null || from.isEmpty()) {
            r = 4;
        } else if (!from.equals(c.getUserId())) {
            r = 5;
        } else if (to.matches("\\+?[0-9]+") && signal.connectionsOf(to).isEmpty()
                && signal.pushTokens().stream().noneMatch(t -> t.userId.equals(to))) {
            r = 6;
        }
        if (r != 0) {
            c.send(ChatRequestType.CALL_START, Json.obj("r", r, "requestId", requestId));
            return;
        }
        Call call = new Call(UUID.randomUUID().toString(), c, to);
        calls.put(call.id, call);
        Object custom = body.get("custom") == null ? "" : body.get("custom");
        c.send(ChatRequestType.CALL_START, Json.obj("r", 0, "requestId", requestId, "callId", call.id,
                "toType", "internal", "peerToPeerCall", true, "customDataFromYourServer", custom,
                "iceServers", Collections.singletonList(SignalServer.iceServer(from))));
        List<Connection> callee = signal.connectionsOf(to);
        if (callee.isEmpty() && offline != null) {
            callee = offline.apply(call);
        }
        if (callee.isEmpty()) {
            // Nobody to ring: the call ends as temporarily unavailable.
            end(call);
            c.send(ChatRequestType.CALL_STATE_FROM_SERVER, Json.obj("callId", call.id, "code", 480));
            return;
        }
        for (Connection d : callee) {
            d.send(ChatRequestType.CALL_START_FROM_SERVER, Json.obj("callId", call.id, "fromNumber", from,
                    "toNumber", to, "fromAlias", from, "toAlias", to, "fromInternal", true, "peerToPeerCall", true,
                    "video", Boolean.TRUE.equals(body.get("video")), "customDataFromYourServer", custom,
                    "iceServers", Collections.singletonList(SignalServer.iceServer(to))));
        }
    }

    /** The callee's answer: 180 ringing, 200 answered, 486 rejected. */
    private void state(Connection c, Map<String, Object> body) {
        int requestId = Json.getInt(body, "requestId", 0);
        String callId = Json.getString(body, "callId");
        int code = Json.getInt(body, "code", 0);
        Call call = callId == null ? null : calls.get(callId);
        int r = 0;
        synchronized (this) {
            if (call == null || !call.callee.equals(c.getUserId())) {
                r = 1;
            } else if (call.answeredBy != null && call.answeredBy != c) {
                r = 2;
            } else if (code == 200) {
                call.answeredBy = c;
            } else if (code == 486) {
                end(call);
            }
        }
        c.send(ChatRequestType.CALL_STATE, Json.obj("r", r, "requestId", requestId, "callId", callId));
        if (r != 0) {
            return;
        }
        call.caller.send(ChatRequestType.CALL_STATE_FROM_SERVER, Json.obj("callId", callId, "code", code,
                "deviceId", String.valueOf(c.id)));
        if (code == 200 || code == 486) {
            for (Connection other : signal.connectionsOf(call.callee)) {
                if (other != c) {
                    other.send(ChatRequestType.MSG_FROM_OTHER_DEVICE, Json.obj("type", "CALL_STATE",
                            "data", Json.obj("callId", callId, "code", code)));
                }
            }
        }
    }

    /** SDP and candidates go to the other side; the data object travels as JSON text. */
    private void sdpCandidate(Connection c, Map<String, Object> body) {
        Call call = callOf(c, body);
        c.send(ChatRequestType.CALL_SDP_CANDIDATE, Json.obj("r", call == null ? 1 : 0,
                "requestId", Json.getInt(body, "requestId", 0)));
        if (call != null) {
            Map<String, Object> push = Json.obj("callId", call.id, "type", Json.getString(body, "type"),
                    "data", Json.write(body.get("data")), "deviceId", String.valueOf(c.id));
            for (Connection d : otherSide(call, c)) {
                d.send(ChatRequestType.CALL_SDP_CANDIDATE_FROM_SERVER, push);
            }
        }
    }

    private void stop(Connection c, Map<String, Object> body) {
        Call call = callOf(c, body);
        c.send(ChatRequestType.CALL_STOP, Json.obj("r", call == null ? 1 : 0,
                "requestId", Json.getInt(body, "requestId", 0), "callId", Json.getString(body, "callId")));
        if (call != null) {
            List<Connection> others = otherSide(call, c);
            end(call);
            for (Connection d : others) {
                d.send(ChatRequestType.CALL_STOP_FROM_SERVER, Json.obj("callId", call.id));
            }
        }
    }

    /** Handed to the other side; the client waits for no reply. */
    private void info(Connection c, Map<String, Object> body) {
        Call call = callOf(c, body);
        if (call != null && body.get("info") instanceof Map) {
            for (Connection d : otherSide(call, c)) {
                d.send(ChatRequestType.CALL_INFO_FROM_SERVER, Json.obj("callId", call.id, "info", body.get("info")));
            }
        }
    }

    private void dtmf(Connection c, Map<String, Object> body) {
        Call call = callOf(c, body);
        String digits = Json.getString(body, "digits");
        int r = call == null ? 1 : call.answeredBy == null ? 2 : digits == null || !digits.matches("[0-9*#A-Da-d]+") ? 3 : 0;
        c.send(ChatRequestType.CALL_DTMF, Json.obj("r", r, "requestId", Json.getInt(body, "requestId", 0)));
    }

    private void hold(Connection c, Map<String, Object> body) {
        Call call = callOf(c, body);
        Object hold = body.get("hold");
        int r;
        synchronized (this) {
            // 3: hold of a held call, or unhold of one not held
            r = call == null ? 1 : call.answeredBy == null || !(hold instanceof Boolean) ? 2 : call.held == (Boolean) hold ? 3 : 0;
            if (r == 0) {
                call.held = (Boolean) hold;
            }
        }
        c.send(ChatRequestType.HOLD, Json.obj("r", r, "requestId", Json.getInt(body, "requestId", 0)));
    }

    /** Checked against the call and the target it names (TRANSFER_CALL's r codes). */
    private void transfer(Connection c, Map<String, Object> body) {
        Call call = calls.get(String.valueOf(body.get("callId")));
        Object to = body.get("to");
        String number = to instanceof Map ? Json.getString(cast(to), "number") : null;
        int r;
        if (call == null) {
            r = 1;
        } else if (call.caller != c && call.answeredBy != c) {
            r = 3;
        } else if (!(to instanceof Map)) {
            r = 4;
        } else if (number == null || number.isEmpty()) {
            r = 5;
        } else if ("internal".equals(Json.getString(cast(to), "type")) && signal.connectionsOf(number).isEmpty()) {
            r = 2;
        } else {
            r = 0;
        }
        c.send(ChatRequestType.TRANSFER_CALL, Json.obj("r", r, "requestId", Json.getInt(body, "requestId", 0)));
    }

    /** The call named by "callId" when the connection is one of its two sides. */
    private Call callOf(Connection c, Map<String, Object> body) {
        Call call = calls.get(String.valueOf(body.get("callId")));
        if (call == null) {
            return null;
        }
        boolean callee = call.answeredBy == null ? call.callee.equals(c.getUserId()) : call.answeredBy == c;
        return call.caller == c || callee ? call : null;
    }

    /** The caller's connection, or the callee's: the answering one, else all that ring. */
    private List<Connection> otherSide(Call call, Connection c) {
        if (c != call.caller) {
            return Collections.singletonList(call.caller);
        }
        return call.answeredBy != null ? Collections.singletonList(call.answeredBy) : signal.connectionsOf(call.callee);
    }

    private void end(Call call) {
        calls.remove(call.id);
    }

    /** Takes a trace log from a client with a valid access token (header X-MILATRO-AUTH). */
    private void traceLog(HttpExchange exchange) throws IOException {
        Tokens.Check check = Tokens.check(exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"));
        Map<String, Object> log = ApiServer.readJson(exchange);
        Object content = log == null ? null : log.get("content");
        if (check.r != Tokens.OK) {
            ApiServer.sendJson(exchange, 401, Json.obj("r", check.r, "message", check.message));
        } else if (!(content instanceof Map) || !(cast(content).get("stats") instanceof List)) {
            ApiServer.sendJson(exchange, 400, Json.obj("r", 1, "message", "content.stats is required."));
        } else {
            ApiServer.sendJson(exchange, 200, Json.obj("r", 0, "message", "Success"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
