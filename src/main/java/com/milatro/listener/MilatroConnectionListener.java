/*
 * Declares the callbacks a MilatroClient user implements: connection and disconnection with a
 * reconnecting flag, connection errors, requests for a new token, incoming calls of both call
 * types, and custom or topic messages delivered as a JSONObject with its sender.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Connection events of a MilatroClient, incoming calls and messages pushed by the server.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onCustomMessage(String from, JSONObject message);

    void onTopicMessage(String from, JSONObject message);
}
