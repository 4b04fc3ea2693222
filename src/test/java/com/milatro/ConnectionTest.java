package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.SignalServer;
import backend.Tokens;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The connection jobs of MilatroClient, run as the app runs them, against the stand-in signalling
 * server on this machine (v1.milatro.com resolves to 127.0.0.1 through stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private SignalServer server;
    private MilatroClient client;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new SignalServer(SignalServer.DEFAULT_PORT, SignalServer.DEFAULT_PING_INTERVAL_MS);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        client = new MilatroClient(context);
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
                events.add("connected " + reconnecting);
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
                events.add("disconnected " + reconnecting);
            }

            public void onIncomingCall(MilatroCall call) {
            }

            public void onIncomingCall2(MilatroCall2 call) {
            }

            public void onConnectionError(MilatroClient c, MilatroError error) {
                events.add("error " + error.getCode() + " " + error.getMessage());
            }

            public void onRequestNewToken(MilatroClient c) {
                events.add("new token");
            }

            public void onCustomMessage(String from, JSONObject message) {
            }

            public void onTopicMessage(String from, JSONObject message) {
            }
        });
    }

    @After
    public void tearDown() {
        client.disconnect();
        server.stop();
    }

    private String next() throws InterruptedException {
        String event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no connection event", event);
        return event;
    }

    @Test
    public void connectsWithAccessToken() throws Exception {
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        assertTrue(client.isConnected());
        assertTrue(client.isAuthenticated());
        assertEquals("alice", client.getUserId());
        assertTrue(server.connectedUsers().contains("alice"));
    }

    @Test
    public void expiredTokenAsksForNewOneWithoutRetrying() throws Exception {
        client.connect(Tokens.issue("alice", System.currentTimeMillis() / 1000 - 60));
        List<String> seen = new ArrayList<>();
        while (!seen.contains("new token")) {
            seen.add(next());
        }
        Thread.sleep(1500);
        events.drainTo(seen);
        assertTrue(seen.toString(), seen.contains("error 6 Access token is expired or invalid."));
        assertEquals(seen.toString(), Arrays.asList("disconnected false"), seen.stream()
                .filter(e -> e.startsWith("disconnected") || e.startsWith("connected")).collect(Collectors.toList()));
        assertFalse(client.isConnected());
        assertTrue(server.connectedUsers().isEmpty());
    }
}
