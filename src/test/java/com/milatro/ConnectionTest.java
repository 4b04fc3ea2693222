/*
 * Runs a real client against a signalling server started on its default port for each test,
 * covering connect, token errors, a server move, disconnect, automatic reconnect, push-token
 * registration and ping answers. setUp starts the server and hooks a connection listener that
 * turns each callback into a short string on a shared blocking queue. Tests read that queue in
 * arrival order with next, or as a sorted set with eventsUntil where callbacks race across
 * threads. tearDown disconnects the client and then stops the server.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.Json;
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

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import socket.packet.ChatRequestType;

/**
 * The connection jobs of MilatroClient, run as the app runs them, against the stand-in signalling
 * server on this machine (v1.milatro.com resolves to 127.0.0.1 through stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private SignalServer server;
    private MilatroClient client;
    /**
     * Filled from SDK threads by the listener and read by the test thread; being a blocking queue,
     * it lets next wait for an event instead of spinning.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        SdkRun.reset();
        server = new SignalServer(SignalServer.DEFAULT_PORT, SignalServer.DEFAULT_PING_INTERVAL_MS);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        client = new MilatroClient(context);
        // Each checked callback becomes a fixed string, e.g. a reconnect after a drop arrives as
        // "connected true" and an error as its code and message, "error 6 Access token is expired
        // or invalid."; call and message callbacks stay empty because no test here checks them.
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
    public void tearDown() throws Exception {
        SdkRun.disconnect(client);
        server.stop();
    }

    private String next() throws InterruptedException {
        // Waits at most 20 seconds; poll returns null when that time runs out, and the assertion
        // turns this into a test failure instead of a hang.
        String event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no connection event", event);
        return event;
    }

    /** The events up to the given one and in the second after it, sorted (their order across threads is not fixed). */
    private TreeSet<String> eventsUntil(String last) throws InterruptedException {
        // A TreeSet drops duplicates and sorts, so comparing it with an expected TreeSet ignores
        // the order in which threads delivered the events.
        TreeSet<String> seen = new TreeSet<>();
        while (!seen.contains(last)) {
            seen.add(next());
        }
        // The extra second lets events that follow the awaited one arrive too, so an unexpected
        // later event, such as a retry, makes the set comparison fail.
        Thread.sleep(1000);
        events.drainTo(seen);
        return seen;
    }


    @Test
    public void connectsWithAccessToken() throws Exception {
        // The token is valid for an hour; the first event must be a connect without the
        // reconnecting flag, after which the client reports the token's user and the server lists
        // alice.
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        assertTrue(client.isConnected());
        assertTrue(client.isAuthenticated());
        assertEquals("alice", client.getUserId());
        assertTrue(server.connectedUsers().contains("alice"));
    }

    @Test
    public void expiredTokenAsksForNewOneWithoutRetrying() throws Exception {
        // The expiry is set one minute in the past, in seconds since the epoch; the expected set
        // holds one disconnect, the error and the new-token request, with no connect and nothing
        // else within the following second.
        client.connect(Tokens.issue("alice", System.currentTimeMillis() / 1000 - 60));
        String error = "error 6 Access token is expired or invalid.";
        assertEquals(new TreeSet<>(Arrays.asList("disconnected false", error, "new token")), eventsUntil("new token"));
        assertFalse(client.isConnected());
        assertTrue(server.connectedUsers().isEmpty());
    }

    @Test
    public void malformedTokenGivesItsErrorWithoutNewTokenOrRetry() throws Exception {
        client.connect("not-a-token");
        String error = "error 3 Access token format is invalid.";
        // Unlike the expired case, the expected set has no "new token" entry, so a malformed token
        // must not trigger onRequestNewToken.
        assertEquals(new TreeSet<>(Arrays.asList("disconnected false", error)), eventsUntil(error));
        assertFalse(client.isConnected());
    }

    @Test
    public void r15MovesToTheServerItNames() throws Exception {
        // The second server listens on the port that the AUTHEN packet names; the finally block
        // disconnects the client and stops this server even if an assertion fails.
        SignalServer other = new SignalServer(9880, SignalServer.DEFAULT_PING_INTERVAL_MS);
        other.start();
        try {
            client.connect(Tokens.issueValidFor("alice", 3600));
            assertEquals("connected false", next());
            // A server-sent AUTHEN with r 15 and change_to_server moves the client: this shows as
            // a reconnecting connect, a server index of -1 and alice listed on the second server.
            server.sendToUser("alice", ChatRequestType.AUTHEN,
                    Json.obj("r", 15, "change_to_server", "ssl://v1.milatro.com:9880"));
            assertEquals("connected true", next());
            assertEquals(-1, client.getServerIndex());
            assertTrue(other.connectedUsers().contains("alice"));
        } finally {
            SdkRun.disconnect(client);
            other.stop();
        }
    }

    @Test
    public void disconnectEndsTheConnectionForGood() throws Exception {
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        client.disconnect();
        // The set must hold only "disconnected false"; a "true" flag or a connect within the
        // following second would mean the client tried to reconnect.
        assertEquals(new TreeSet<>(Arrays.asList("disconnected false")), eventsUntil("disconnected false"));
        assertFalse(client.isConnected());
        assertTrue(server.connectedUsers().isEmpty());
    }

    @Test
    public void reconnectsWhenTheServerDropsTheConnection() throws Exception {
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        // Unlike disconnect, a server-side drop must give a reconnecting disconnect and then a
        // reconnecting connect, and the server must end with exactly one connection for alice.
        server.dropUser("alice");
        assertEquals("disconnected true", next());
        assertEquals("connected true", next());
        assertTrue(client.isConnected());
        assertEquals(1, server.connectionsOf("alice").size());
    }

    @Test
    public void registersAndUnregistersPushToken() throws Exception {
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        // SdkRun.status writes each result onto the same events queue, so next reads "register ok"
        // or "register error -1" in line with the connection events.
        client.registerPushToken("device-token-1", SdkRun.status(events, "register"));
        assertEquals("register ok", next());
        assertEquals(1, server.pushTokens().size());
        assertEquals("alice", server.pushTokens().get(0).userId);
        assertEquals("device-token-1", server.pushTokens().get(0).deviceToken);
        client.unregisterPushToken("device-token-1", SdkRun.status(events, "unregister"));
        assertEquals("unregister ok", next());
        assertTrue(server.pushTokens().isEmpty());
    }

    @Test
    public void pushTokenWhileNotConnectedFailsAndIsRegisteredOnConnect() throws Exception {
        // Before connecting, both calls fail at once with code -1, yet after connect the server
        // still ends up with exactly this token stored, despite the unregister.
        client.registerPushToken("device-token-1", SdkRun.status(events, "register"));
        assertEquals("register error -1", next());
        client.unregisterPushToken("device-token-1", SdkRun.status(events, "unregister"));
        assertEquals("unregister error -1", next());
        client.connect(Tokens.issueValidFor("alice", 3600));
        SdkRun.until("token not stored after connect", 10000, () -> server.pushTokens().size() == 1);
        assertEquals("device-token-1", server.pushTokens().get(0).deviceToken);
    }

    @Test
    public void answersThePingOfTheServer() throws Exception {
        client.connect(Tokens.issueValidFor("alice", 3600));
        assertEquals("connected false", next());
        // The interval is shortened to 100 ms only after the client is connected; the test then
        // waits up to 10 seconds for the server's connection for alice to count at least one ping.
        server.setPingInterval(100);
        SdkRun.until("no PING answered", 10000, () -> server.connectionsOf("alice").get(0).getPingsReceived() > 0);
    }
}
