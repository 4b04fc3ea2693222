package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.chat.db.ChatDatabase;
import app.core.PrefsStore;
import app.core.ServerAddresses;
import backend.ApiServer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import socket.packet.ChatRequestType;

/**
 * One-to-one calls between two MilatroClient instances, alice and bob, connected to the stand-in
 * backend on this machine, run as a caller runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Backend backend;
    private final List<MilatroClient> clients = new ArrayList<>();
    private final BlockingQueue<MilatroCall> incoming = new LinkedBlockingQueue<>();
    /** What the listeners saw, "alice RINGING", "bob media CONNECTED", ...; order across threads is not fixed. */
    private final List<String> events = new ArrayList<>();
    /** The service codes the server received, by user: "alice CALL_STOP", ... */
    private final List<String> frames = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServerAddresses.servers.clear();
        ServerAddresses.activeServer = null;
        PrefsStore.instance = null;
        ChatDatabase.instance = null;
        backend = new Backend(SignalServer.DEFAULT_PORT, ApiServer.DEFAULT_PORT, SignalServer.DEFAULT_PING_INTERVAL_MS).start();
        backend.signal.addFrameListener((c, service, body) -> {
            synchronized (frames) {
                frames.add(c.getUserId() + " " + ChatRequestType.byCode.get((int) service));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : clients) {
            client.disconnect();
            client.getExecutor().submit(() -> { }).get();
        }
        backend.stop();
    }

    private MilatroClient connect(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MilatroClient client = new MilatroClient(context);
        clients.add(client);
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
                add(user + " connected");
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
            }

            public void onIncomingCall(MilatroCall call) {
                incoming.add(call);
            }

            public void onIncomingCall2(MilatroCall2 call) {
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
        int before = backend.signal.connectionsOf(user).size();
        client.connect(Tokens.issueValidFor(user, 3600));
        await(user + " connected");
        events.clear();
        assertEquals(before + 1, backend.signal.connectionsOf(user).size());
        return client;
    }

    private void add(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** Waits until every event named has been seen. */
    private void await(String... expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            synchronized (events) {
                if (events.containsAll(Arrays.asList(expected))) {
                    return;
                }
                assertTrue("waited for " + Arrays.asList(expected) + ", saw " + events, System.currentTimeMillis() < end);
            }
            Thread.sleep(20);
        }
    }

    private int framesOf(String userAndType) {
        synchronized (frames) {
            return (int) frames.stream().filter(userAndType::equals).count();
        }
    }

    private MilatroCall.MilatroCallListener listener(String who) {
        return new MilatroCall.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
                add(who + " " + state);
            }

            public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String reason) {
                add(who + " elsewhere " + state);
            }

            public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
                add(who + " media " + state);
            }

            public void onLocalStream(MilatroCall call) {
                add(who + " local");
            }

            public void onRemoteStream(MilatroCall call) {
                add(who + " remote");
            }

            public void onCallInfo(MilatroCall call, JSONObject info) {
                add(who + " info " + info);
            }

            public void onError(MilatroCall call, int code, String message) {
                add(who + " error " + code + " " + message);
            }
        };
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            public void onSuccess() {
                add(name + " ok");
            }

            public void onError(MilatroError error) {
                add(name + " error " + error.getCode());
            }
        };
    }

    /** alice calls bob; returns bob's ringing call. */
    private MilatroCall[] ring(MilatroClient alice, boolean video) throws Exception {
        MilatroCall call = new MilatroCall(alice, "alice", "bob");
        call.setVideoCall(video);
        call.setCustom("{\"ticket\":7}");
        call.setCallListener(listener("alice"));
        call.makeCall();
        await("alice CALLING", "alice local");
        MilatroCall in = incoming.poll(15, TimeUnit.SECONDS);
        assertNotNull("bob got no call", in);
        in.setCallListener(listener("bob"));
        in.ringing(status("ringing"));
        await("alice RINGING", "ringing ok", "bob local");
        return new MilatroCall[] {call, in};
    }

    private MilatroCall[] answered(boolean video) throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        MilatroCall[] calls = ring(alice, video);
        calls[1].answer();
        await("alice ANSWERED", "bob ANSWERED", "alice remote", "bob remote", "alice media CONNECTED", "bob media CONNECTED");
        return calls;
    }

    @Test
    public void makesAnAudioCallThatBobAnswers() throws Exception {
        MilatroCall[] calls = answered(false);
        for (MilatroCall call : calls) {
            assertEquals(MilatroCall.SignalingState.ANSWERED, call.getState());
            assertEquals(1, call.remoteStream.audioTracks.size());
            assertTrue(call.remoteStream.videoTracks.isEmpty());
            assertEquals(call.getCallId(), calls[0].getCallId());
        }
    }

    @Test
    public void makesAVideoCallWithVideoBothWays() throws Exception {
        MilatroCall[] calls = answered(true);
        for (MilatroCall call : calls) {
            assertTrue(call.isVideoCall());
            assertEquals(1, call.localStream.videoTracks.size());
            assertEquals(1, call.remoteStream.videoTracks.size());
        }
    }

    @Test
    public void bobReceivesTheCallAndRejectsIt() throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        MilatroCall[] calls = ring(alice, false);
        MilatroCall in = calls[1];
        assertEquals("alice", in.getFrom());
        assertEquals("bob", in.getTo());
        assertEquals("alice", in.getFromAlias());
        assertEquals("bob", in.getToAlias());
        assertEquals("{\"ticket\":7}", in.getCustomDataFromYourServer());
        assertEquals(calls[0].getCallId(), in.getCallId());
        in.reject();
        await("alice BUSY");
        assertNull(calls[0].getPeerConnection());
        assertNull(alice.getCallsByUuid().get(calls[0].getCallId()));
    }

    @Test
    public void hangupEndsTheCallOnBothSidesOnce() throws Exception {
        MilatroCall[] calls = answered(false);
        calls[0].hangup();
        await("bob ENDED");
        calls[0].getClient().getExecutor().submit(() -> { }).get();
        assertEquals(MilatroCall.SignalingState.ENDED, calls[0].getState());
        for (MilatroCall call : calls) {
            assertNull(call.getPeerConnection());
            assertNull(call.getClient().getCallsByUuid().get(call.getCallId()));
        }
        calls[0].hangup();
        calls[1].hangup();
        Thread.sleep(500);
        assertEquals(1, framesOf("alice CALL_STOP"));
        assertEquals(0, framesOf("bob CALL_STOP"));
    }
}
