package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.chat.db.ChatDatabase;
import app.core.PrefsStore;
import app.core.ServerAddresses;
import backend.Backend;
import backend.SignalServer;
import backend.Tokens;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Room calls (MilatroCall2) and video rooms between two MilatroClients, alice and bob, connected
 * to the stand-in backend on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private Backend backend;
    private MilatroClient alice;
    private MilatroClient bob;
    private final BlockingQueue<MilatroCall2> incoming = new LinkedBlockingQueue<>();
    private final Set<String> events = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() throws Exception {
        ServerAddresses.servers.clear();
        ServerAddresses.activeServer = null;
        PrefsStore.instance = null;
        ChatDatabase.instance = null;
        backend = new Backend(SignalServer.DEFAULT_PORT, 0, SignalServer.DEFAULT_PING_INTERVAL_MS).start();
        alice = connect("alice");
        bob = connect("bob");
        await("alice connected", "bob connected");
    }

    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : new MilatroClient[] {alice, bob}) {
            client.disconnect();
            client.getExecutor().submit(() -> { }).get();
        }
        backend.stop();
    }

    private MilatroClient connect(String user) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
                events.add(user + " connected");
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
            }

            public void onIncomingCall(MilatroCall call) {
            }

            public void onIncomingCall2(MilatroCall2 call) {
                incoming.add(call);
            }

            public void onConnectionError(MilatroClient c, MilatroError error) {
            }

            public void onRequestNewToken(MilatroClient c) {
            }

            public void onCustomMessage(String from, JSONObject message) {
            }

            public void onTopicMessage(String from, JSONObject message) {
            }
        });
        client.connect(Tokens.issueValidFor(user, 3600));
        return client;
    }

    /** Waits until every expected event has been seen (their order across threads is not fixed). */
    private void await(String... expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!events.containsAll(Arrays.asList(expected))) {
            if (System.currentTimeMillis() > end) {
                fail("expected " + Arrays.asList(expected) + ", saw " + events);
            }
            Thread.sleep(20);
        }
    }

    private MilatroCall2.MilatroCallListener listener(String who) {
        return new MilatroCall2.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
                events.add(who + " " + state);
            }

            public void onError(MilatroCall2 call, int code, String description) {
                events.add(who + " error " + code);
            }

            public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
            }

            public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
                events.add(who + " media " + state);
            }

            public void onLocalStream(MilatroCall2 call) {
                events.add(who + " local");
            }

            public void onRemoteStream(MilatroCall2 call) {
                events.add(who + " remote");
            }

            public void onCallInfo(MilatroCall2 call, JSONObject info) {
            }
        };
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            public void onSuccess() {
                events.add(name + " ok");
            }

            public void onError(MilatroError error) {
                events.add(name + " error " + error.getCode());
            }
        };
    }

    /** alice calls bob, bob's device rings; returns {alice's call, bob's call}. */
    private MilatroCall2[] ringingCall() throws InterruptedException {
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        call.setVideoCall(true);
        call.setCallListener(listener("alice"));
        call.makeCall();
        MilatroCall2 invite = incoming.poll(15, TimeUnit.SECONDS);
        assertNotNull("no invite", invite);
        assertEquals("alice", invite.getFrom());
        invite.setCallListener(listener("bob"));
        invite.ringing(status("ringing"));
        await("alice CALLING", "alice local", "ringing ok", "alice RINGING");
        assertEquals(call.getCallId(), invite.getCallId());
        return new MilatroCall2[] {call, invite};
    }

    private MilatroCall2[] answeredCall() throws InterruptedException {
        MilatroCall2[] calls = ringingCall();
        calls[1].answer();
        await("alice ANSWERED", "bob ANSWERED", "bob local", "alice remote", "bob remote",
                "alice media CONNECTED", "bob media CONNECTED");
        return calls;
    }

    @Test
    public void roomCallIsAnsweredWithMediaBothWaysAndHungUp() throws Exception {
        MilatroCall2[] calls = answeredCall();
        assertEquals(calls[0].getRoomId(), calls[1].getRoomId());
        assertEquals(calls[0].getRoom().getId(), calls[1].getRoom().getId());
        calls[0].hangup();
        await("bob ENDED");
        assertEquals(MilatroCall2.SignalingState.ENDED, calls[0].getState());
        assertTrue(bob.getCalls2ByUuid().isEmpty());
    }

    @Test
    public void rejectedCallIsBusyForTheCaller() throws Exception {
        MilatroCall2[] calls = ringingCall();
        calls[1].reject();
        await("alice BUSY");
    }

    @Test
    public void callerHangingUpWhileItRingsCancelsTheInvite() throws Exception {
        MilatroCall2[] calls = ringingCall();
        calls[0].hangup();
        await("bob ENDED");
        assertEquals(MilatroCall2.SignalingState.ENDED, calls[1].getState());
    }
}
