/*
 * Runs calls between real MilatroClient instances against a backend started on this machine for
 * each test. Listeners on every client and call append short strings to the shared events list,
 * and tests wait on those strings with await rather than on callbacks directly. setUp starts the
 * backend and records each frame the server receives by user and request type; connect builds a
 * client and returns once it is connected; ring and answered then drive a call to a known state.
 * Tests assert on call state, peer connections, the clients' call maps, frame counts and the
 * stored "stats" preference. tearDown disconnects every client made by connect and stops the
 * backend.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import app.core.PrefsStore;
import backend.ApiServer;
import backend.Backend;
import backend.Json;
import backend.Tokens;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import socket.packet.ChatRequestType;

/**
 * One-to-one calls between two MilatroClient instances, alice and bob, connected to the stand-in
 * backend on this machine, run as a caller runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Started in setUp and stopped in tearDown, so no state carries from one test into the next.
     */
    private Backend backend;
    /**
     * Every client made by connect is added here, so tearDown disconnects them even when a test
     * fails part way through.
     */
    private final List<MilatroClient> clients = new ArrayList<>();
    /**
     * Filled from onIncomingCall on the client's own thread; tests take calls with a 15 s poll, in
     * the order they arrived.
     */
    private final BlockingQueue<MilatroCall> incoming = new LinkedBlockingQueue<>();
    /** What the listeners saw, "alice RINGING", "bob media CONNECTED", ...; order across threads is not fixed. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The service codes the server received, by user: "alice CALL_STOP", ... */
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        SdkRun.reset();
        backend = SdkRun.backend(ApiServer.DEFAULT_PORT);
        // The numeric service code is mapped to its ChatRequestType name, so frame counts can be
        // checked as strings such as "bob CALL_STATE".
        backend.signal.addFrameListener((c, service, body) ->
                frames.add(c.getUserId() + " " + ChatRequestType.byCode.get((int) service)));
    }

    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : clients) {
            SdkRun.disconnect(client);
        }
        backend.stop();
    }

    private MilatroClient connect(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MilatroClient client = new MilatroClient(context);
        clients.add(client);
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
                events.add(user + " connected");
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
        // Counting the user's connections before connecting makes the check work when one user
        // connects twice: bob with one connection must end with two.
        int before = backend.signal.connectionsOf(user).size();
        client.connect(Tokens.issueValidFor(user, 3600));
        await(user + " connected");
        // Drops the "connected" entry, so later awaits and their failure messages show only the
        // events of the call under test.
        events.clear();
        assertEquals(before + 1, backend.signal.connectionsOf(user).size());
        return client;
    }

    /** Waits until every event named has been seen. */
    private void await(String... expected) throws InterruptedException {
        // Polls every 20 ms for up to 15 s; containsAll ignores order and repeats, so events
        // raised on different threads in any order still match.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            synchronized (events) {
                if (events.containsAll(Arrays.asList(expected))) {
                    return;
                }
                // Checked under the same lock as the lookup, so the failure message shows the
                // exact list that was tested; events are looked for before the deadline is
                // checked.
                assertTrue("waited for " + Arrays.asList(expected) + ", saw " + events, System.currentTimeMillis() < end);
            }
            Thread.sleep(20);
        }
    }

    private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        SdkRun.until(what, 15000, condition);
    }

    /** The caller's offer and a candidate wait on the callee's client until its call is ready. */
    private static boolean offerQueued(MilatroCall in) {
        // Call id plus suffix is the key that both the queued offer map and the pending candidate
        // map use.
        String key = in.getCallId() + in.getSuffix();
        return in.getClient().getSdpMessages().containsKey(key) && in.getClient().getPendingCandidates().containsKey(key);
    }

    private int framesOf(String userAndType) {
        synchronized (frames) {
            // The list's own lock is taken because streaming a synchronized list is not guarded by
            // the list itself.
            return (int) frames.stream().filter(userAndType::equals).count();
        }
    }

    /** Waits until the server has all the client sent so far: its executor's work, then a marker frame behind it. */
    private void sentAll(MilatroClient client, String user) throws Exception {
        // Drains the client's executor first, so every frame queued before the marker has been
        // handed on before the marker is sent.
        SdkRun.drain(client);
        // The count is taken before sending, so waiting for it to rise matches only this marker
        // and not an earlier one.
        int marks = framesOf(user + " CUSTOM_MESSAGE");
        client.sendCustomMessage("nobody", new JSONObject(), status("mark"));
        waitUntil("marker not received", () -> framesOf(user + " CUSTOM_MESSAGE") > marks);
    }

    private MilatroCall.MilatroCallListener listener(String who) {
        // Each callback becomes "who" plus the state or payload, the same text that await and the
        // assertions look for.
        return new MilatroCall.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
                events.add(who + " " + state);
            }

            public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String reason) {
                events.add(who + " elsewhere " + state);
            }

            public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
                events.add(who + " media " + state);
            }

            public void onLocalStream(MilatroCall call) {
                events.add(who + " local");
            }

            public void onRemoteStream(MilatroCall call) {
                events.add(who + " remote");
            }

            public void onCallInfo(MilatroCall call, JSONObject info) {
                events.add(who + " info " + info);
            }

            public void onError(MilatroCall call, int code, String message) {
                events.add(who + " error " + code + " " + message);
            }
        };
    }

    private StatusListener status(String name) {
        return SdkRun.status(events, name);
    }

    /**
     * alice calls bob; bob rings once alice's offer and a candidate wait on his client (they
     * arrive before his call has a peer). Returns alice's call and bob's.
     */
    private MilatroCall[] ring(MilatroClient alice, boolean video) throws Exception {
        MilatroCall call = new MilatroCall(alice, "alice", "bob");
        call.setVideoCall(video);
        // Checked word for word on bob's side as getCustomDataFromYourServer in the reject test.
        call.setCustom("{\"ticket\":7}");
        call.setCallListener(listener("alice"));
        call.makeCall();
        await("alice CALLING", "alice local");
        // Returns null after 15 s with no call, which the next assertion turns into a clear
        // failure.
        MilatroCall in = incoming.poll(15, TimeUnit.SECONDS);
        assertNotNull("bob got no call", in);
        // bob's listener is set and ringing sent only after both the offer and a candidate are
        // queued, so his call starts from that queued state.
        waitUntil("offer not queued", () -> offerQueued(in));
        in.setCallListener(listener("bob"));
        in.ringing(status("ringing"));
        // "ringing ok" comes from the status listener, once the ringing request has succeeded.
        await("alice RINGING", "ringing ok", "bob local");
        return new MilatroCall[] {call, in};
    }

    private MilatroCall[] answered(boolean video) throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        MilatroCall[] calls = ring(alice, video);
        calls[1].answer();
        // Waits for both sides' signalling, remote stream and media, so tests start from a fully
        // connected call.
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
            // Both calls must carry alice's call id: caller and callee refer to one call.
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
    public void bandwidthLimitsAreWrittenIntoTheAnswer() throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        MilatroCall in = ring(alice, true)[1];
        // Set before answer, so they go into bob's answer; the SDP must then carry b=AS:32 and
        // b=AS:500 bandwidth lines.
        in.videoQuality = 32;
        in.networkQuality = 500;
        in.answer();
        await("alice remote", "alice media CONNECTED", "bob media CONNECTED");
        String sdp = in.getPeerConnection().localDescription.description;
        assertTrue(sdp, sdp.contains("b=AS:32\r\n") && sdp.contains("b=AS:500\r\n"));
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
        // Rejecting makes alice's call report BUSY and removes her peer connection and her uuid
        // map entry.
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
        // Draining alice's client lets her own end-of-call work finish before her state and maps
        // are checked.
        SdkRun.drain(calls[0].getClient());
        assertEquals(MilatroCall.SignalingState.ENDED, calls[0].getState());
        for (MilatroCall call : calls) {
            assertNull(call.getPeerConnection());
            assertNull(call.getClient().getCallsByUuid().get(call.getCallId()));
        }
        // Hanging up again on both sides must send nothing more: after sentAll, alice has exactly
        // one CALL_STOP and bob, whose call was ended by her, none.
        calls[0].hangup();
        calls[1].hangup();
        for (int i = 0; i < 2; i++) {
            sentAll(calls[i].getClient(), i == 0 ? "alice" : "bob");
        }
        assertEquals(1, framesOf("alice CALL_STOP"));
        assertEquals(0, framesOf("bob CALL_STOP"));
    }
    @Test
    public void inCallControlsOfAVoiceCall() throws Exception {
        MilatroCall[] calls = answered(false);
        MilatroCall call = calls[0];
        call.mute(true);
        // The drain makes the check see the mute after the client's queued work has run.
        SdkRun.drain(call.getClient());
        assertFalse(call.getPeerConnection().audioTrack.enabled());
        call.sendDTMF("12#", status("dtmf"));
        call.hold(status("hold"));
        call.unHold(status("unhold"));
        call.transferToPhone("alice", "84901234567", status("to phone"));
        call.transferToUserId("carol", status("to carol"));
        call.sendCallInfo(new JSONObject("{\"note\":\"hi\"}"));
        call.getStats(stats -> events.add("stats " + (stats.callBytesReceived > 0)));
        // The transfer to carol is expected to fail with code 2; "stats true" means some call
        // bytes were received.
        await("dtmf ok", "hold ok", "unhold ok", "to phone ok", "to carol error 2", "bob info {\"note\":\"hi\"}", "stats true");
        // Video on a voice call sends a new offer, which bob takes as an upgrade.
        call.enableVideo(true);
        waitUntil("no video at bob", () -> calls[1].isVideoCall() && calls[1].remoteStream.videoTracks.size() == 1);
        // bob's upgraded call must expose the same local stream object that his peer connection
        // holds.
        assertSame(calls[1].getPeerConnection().localStream, calls[1].localStream);
        calls[1].hangup();
        await("alice ENDED");
    }

    @Test
    public void inCallControlsOfAVideoCall() throws Exception {
        MilatroCall call = answered(true)[0];
        call.enableVideo(false);
        assertFalse(call.getPeerConnection().videoTrack.enabled());
        call.switchCamera(status("switch"));
        call.hold(status("hold"));
        // On a video call, hold is expected to fail with code -1 while switching camera succeeds.
        await("switch ok", "hold error -1");
    }
    /** alice calls bob, who is connected twice; both of bob's calls ring. */
    private MilatroCall[] ringTwice(MilatroClient alice, MilatroClient bob1) throws Exception {
        MilatroCall call = new MilatroCall(alice, "alice", "bob");
        call.setCallListener(listener("alice"));
        call.makeCall();
        // bob's two clients get their calls in no fixed order; both must arrive within 15 s each.
        MilatroCall[] calls = {call, incoming.poll(15, TimeUnit.SECONDS), incoming.poll(15, TimeUnit.SECONDS)};
        assertNotNull("bob got no second call", calls[2]);
        // Reorders so calls[1] always belongs to bob1 and calls[2] to the other client, whatever
        // the arrival order.
        if (calls[1].getClient() != bob1) {
            calls = new MilatroCall[] {call, calls[2], calls[1]};
        }
        for (int i = 1; i <= 2; i++) {
            MilatroCall in = calls[i];
            waitUntil("offer not queued", () -> offerQueued(in));
            // Labels bob1 and bob2 tell the two devices apart in events.
            calls[i].setCallListener(listener("bob" + i));
            calls[i].ringing(status("ringing" + i));
            await("ringing" + i + " ok");
        }
        return calls;
    }

    @Test
    public void callHandledOnAnotherDevice() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob1 = connect("bob");
        connect("bob");
        MilatroCall[] calls = ringTwice(alice, bob1);
        calls[1].answer();
        // When bob1 answers, bob2 is told it was answered elsewhere and never gets a peer
        // connection.
        await("bob2 elsewhere ANSWERED", "alice ANSWERED", "alice media CONNECTED", "bob1 media CONNECTED");
        assertNull(calls[2].getPeerConnection());
        calls[2].answer();
        // Answering on bob2 after that must fail with code -2 and this exact message.
        await("bob2 error -2 This call is answered from another device.");
        calls[0].hangup();
        await("bob1 ENDED");
        // Cleared because the second round reuses the labels "ringing1 ok" and "ringing2 ok",
        // which would otherwise match at once.
        events.clear();

        calls = ringTwice(alice, bob1);
        // A reject on bob2 reaches bob1 as "elsewhere BUSY" and alice as BUSY, and bob1 drops the
        // call from his uuid map.
        calls[2].reject();
        await("bob1 elsewhere BUSY", "alice BUSY");
        assertNull(bob1.getCallsByUuid().get(calls[1].getCallId()));
    }
    /**
     * alice hangs up while bob's client waits until her stats are stored: both clients keep their
     * stats in the one "stats" preference of this device, and each rewrites it whole.
     */
    private static String hangupAndStore(MilatroCall[] calls) throws Exception {
        CountDownLatch stored = new CountDownLatch(1);
        // bob's executor is held on the latch, so his client cannot rewrite the shared "stats"
        // preference while alice's stats are checked.
        calls[1].getClient().getExecutor().submit(() -> {
            stored.await();
            return null;
        });
        try {
            calls[0].hangup();
            return storedStats(calls[0]);
        } finally {
            // Released in finally, so bob's executor is freed even when the stats check fails.
            stored.countDown();
        }
    }

    /** The first stats entry of a call that has ended, as its key appears in the "stats" preference. */
    private static String storedStats(MilatroCall call) throws Exception {
        SdkRun.drain(call.getClient());
        // The first key of the first report entry, quoted, so contains matches it as a JSON key
        // and not as text elsewhere.
        String key = "\"" + call.reportData.getJSONObject(0).keys().next() + "\"";
        assertTrue(PrefsStore.getInstance(call.getContext()).getString("stats").contains(key));
        return key;
    }

    /**
     * Volley hands the stand-in's answers to StatsCleaner on the main looper. (bob's client keeps
     * its stats of the same call in the same preference: both clients run on one device here.)
     */
    private void awaitStatsCleared(Context context, String key) throws InterruptedException {
        waitUntil("stats still stored", () -> {
            // The main looper is idled on each poll, so Volley's answers reach StatsCleaner before
            // the preference is read again.
            shadowOf(Looper.getMainLooper()).idle();
            String stats = PrefsStore.getInstance(context).getString("stats");
            // A missing preference counts as cleared as well as one without the key.
            return stats == null || !stats.contains(key);
        });
    }

    /** Runs the main looper until Volley has posted and run the failure of each stored upload (one request each). */
    private static void awaitUploadsFailed(Context context) throws Exception {
        // One failed upload is expected per entry stored: with two entries, the loop ends after
        // two Volley messages have run.
        int left = new JSONArray(PrefsStore.getInstance(context).getString("stats")).length();
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long end = System.currentTimeMillis() + 15000;
        while (left > 0) {
            Message head;
            synchronized (queue) {
                // The head of the main queue is read by reflection under the queue's lock, to see
                // the next message before running it.
                head = ReflectionHelpers.getField(queue, "mMessages");
            }
            // Nothing due yet: sleep 20 ms and look again, failing after 15 s.
            if (head == null || head.getWhen() > SystemClock.uptimeMillis()) {
                assertTrue("uploads not answered", System.currentTimeMillis() < end);
                Thread.sleep(20);
            } else {
                // Only messages whose callback class is in Volley's package count as an upload
                // answer; every due message is still run.
                left -= head.getCallback() != null && head.getCallback().getClass().getName().startsWith("com.android.volley.") ? 1 : 0;
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void statsOfAnEndedCallAreUploadedThenCleared() throws Exception {
        MilatroCall[] calls = answered(false);
        MilatroCall call = calls[0];
        String key = hangupAndStore(calls);
        await("bob ENDED");
        awaitStatsCleared(call.getContext(), key);
    }

    @Test
    public void statsThatCouldNotBeSentGoOutOnTheNextConnect() throws Exception {
        MilatroCall[] calls = answered(false);
        MilatroCall call = calls[0];
        // The API server is stopped so the uploads after hangup fail and the stats stay stored.
        backend.api.stop();
        String key = hangupAndStore(calls);
        await("bob ENDED");
        // bob's client is drained too, so his stats are written before the uploads are counted.
        SdkRun.drain(calls[1].getClient());
        awaitUploadsFailed(call.getContext());
        assertTrue(PrefsStore.getInstance(call.getContext()).getString("stats").contains(key));
        backend.api.start();
        // A new connect by alice is what sends the stored stats again, now to the restarted API
        // server.
        connect("alice");
        awaitStatsCleared(call.getContext(), key);
    }

    @Test
    public void callStartErrorsReachTheCallerListener() throws Exception {
        MilatroClient alice = connect("alice");
        // This client is never connected, so its call fails at once with code -1.
        MilatroCall call = new MilatroCall(new MilatroClient(RuntimeEnvironment.getApplication()), "alice", "bob");
        call.setCallListener(listener("offline"));
        call.makeCall();
        // Each row is from, to and listener label: a phone number callee gives error 6, a from
        // that is not the account gives error 5, and carol, who is not connected, gives CALLING
        // then ENDED.
        String[][] cases = {{"alice", "84901234567", "phone"}, {"mallory", "bob", "mallory"}, {"alice", "carol", "carol"}};
        for (String[] c : cases) {
            call = new MilatroCall(alice, c[0], c[1]);
            call.setCallListener(listener(c[2]));
            call.makeCall();
        }
        await("offline error -1 MilatroClient has not been connected yet.", "phone error 6 Sip trunk not found.",
                "mallory error 5 From number is not your account's answer.", "carol CALLING", "carol ENDED");
        // None of the failed or ended calls may stay in alice's call maps.
        assertTrue(alice.getCallsById().isEmpty());
        assertTrue(alice.getCallsByUuid().isEmpty());
    }

    /** A call start without fromInternal (a call from a phone) rings bob with his media set up. */
    @Test
    public void callStartWithoutFromInternalIsAPhoneCall() throws Exception {
        MilatroClient bob = connect("bob");
        // The server sends the call start with no fromInternal field, the form bob's client must
        // treat as a call from a phone.
        backend.signal.sendToUser("bob", ChatRequestType.CALL_START_FROM_SERVER, Json.obj("callId", "phone-1", "fromNumber",
                "84901234567", "toNumber", "bob", "iceServers", Collections.singletonList(Json.obj("urls", "stun:127.0.0.1:3478",
                "username", "bob", "credential", "secret"))));
        MilatroCall in = incoming.poll(15, TimeUnit.SECONDS);
        assertNotNull("bob got no call", in);
        assertTrue(in.isPhoneToAppCall());
        in.ringing(status("ringing"));
        SdkRun.drain(bob);
        // Ringing on such a call must create bob's peer connection, once his client's queued work
        // has run.
        assertNotNull(in.getPeerConnection());
    }

    @Test
    public void hangupBeforeAnswerDeclinesOrCancels() throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        MilatroCall[] calls = ring(alice, false);
        // Hanging up before answering makes bob decline: alice sees BUSY, and bob has sent two
        // CALL_STATE frames and no CALL_STOP.
        calls[1].hangup();
        await("alice BUSY");
        assertEquals(MilatroCall.SignalingState.ENDED, calls[1].getState());
        assertEquals(2, framesOf("bob CALL_STATE"));
        assertEquals(0, framesOf("bob CALL_STOP"));
        // Cleared so the second ring's awaits are not matched by this round's events.
        events.clear();

        calls = ring(alice, false);
        // Hanging up before bob answers cancels the call: bob's call ends and loses its peer
        // connection.
        calls[0].hangup();
        await("bob ENDED");
        assertNull(calls[1].getPeerConnection());
        assertEquals(MilatroCall.SignalingState.ENDED, calls[0].getState());
    }
}
