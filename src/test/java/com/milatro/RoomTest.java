/*
 * Drives two SDK clients through room calls and video rooms against a backend started on this
 * machine for each test, checking outcomes only through listener callbacks. Every listener turns a
 * callback into a string such as "alice RINGING" or "bob sees track of alice" in one concurrent
 * set, and await polls that set, so callbacks may arrive on any thread in any order. Incoming room
 * calls reach a queue through the connection listener, and tracks announced by a room reach a
 * second queue. setUp resets the SDK statics, starts the backend and waits until both users are
 * connected; tearDown disconnects both clients before stopping the backend.
 */
package com.milatro;

import static com.milatro.SdkRun.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.Backend;
import backend.Json;
import backend.Rooms;
import backend.Tokens;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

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

import socket.packet.ChatRequestType;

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
    /**
     * Written by every call, room, track and status listener of both clients. Being a set, a
     * repeated callback is stored once, so a test that must see an event a second time clears the
     * set first.
     */
    private final Set<String> events = ConcurrentHashMap.newKeySet();
    /**
     * Holds each track that any room listener reports as added, in arrival order.
     */
    private final BlockingQueue<MilatroVideoTrack> added = new LinkedBlockingQueue<>();

    /**
     * Statics are reset before the backend and clients are made, and no test starts until both
     * connections are confirmed.
     */
    @Before
    public void setUp() throws Exception {
        SdkRun.reset();
        backend = SdkRun.backend(0);
        alice = connect("alice");
        bob = connect("bob");
        await("alice connected", "bob connected");
    }

    /**
     * Each disconnect drains its client's executor, so both clients have left before the server
     * goes down and neither tries to reconnect to it.
     */
    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : new MilatroClient[] {alice, bob}) {
            SdkRun.disconnect(client);
        }
        backend.stop();
    }

    /**
     * The listener records only the connected event and queues incoming room calls; the other
     * callbacks do nothing. connect returns before the connection exists, which is why setUp
     * awaits the two connected events.
     */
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
        // The token is issued for this user and valid for 3600 seconds, longer than any test here
        // runs.
        client.connect(Tokens.issueValidFor(user, 3600));
        return client;
    }

    /** Waits until every expected event has been seen (their order across threads is not fixed). */
    private void await(String... expected) throws InterruptedException {
        // A 15 second budget, checked every 20 ms; on timeout the failure lists both what was
        // expected and what was seen.
        long end = System.currentTimeMillis() + 15000;
        while (!events.containsAll(Arrays.asList(expected))) {
            if (System.currentTimeMillis() > end) {
                fail("expected " + Arrays.asList(expected) + ", saw " + events);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Records signalling states by enum name ("bob ANSWERED"), errors with their code, media
     * states prefixed with "media", and the arrival of the local and remote streams; call info and
     * handling on another device are not recorded.
     */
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

    /**
     * Records "name ok" or "name error <code>" in the shared events once the SDK reports the
     * outcome.
     */
    private StatusListener status(String name) {
        return SdkRun.status(events, name);
    }

    /** alice calls bob, bob's device rings; returns {alice's call, bob's call}. */
    private MilatroCall2[] ringingCall() throws InterruptedException {
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob", true);
        call.setCallListener(listener("alice"));
        call.makeCall();
        // Delivered through bob's onIncomingCall2; waiting more than 15 seconds for it fails the
        // test.
        MilatroCall2 invite = incoming.poll(15, TimeUnit.SECONDS);
        assertNotNull("no invite", invite);
        assertEquals("alice", invite.getFrom());
        invite.setCallListener(listener("bob"));
        // The ringing status and alice's RINGING state both come back through events, so they are
        // awaited together with alice's CALLING state and local stream.
        invite.ringing(status("ringing"));
        await("alice CALLING", "alice local", "ringing ok", "alice RINGING");
        // Both sides must name the same call id.
        assertEquals(call.getCallId(), invite.getCallId());
        return new MilatroCall2[] {call, invite};
    }

    /**
     * Answers the ringing call and waits until both sides are ANSWERED, each has a remote stream,
     * bob has a local stream and media is CONNECTED on both.
     */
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
        // Both calls sit in the same room, by the call's room id and by its room object.
        assertEquals(calls[0].getRoomId(), calls[1].getRoomId());
        assertEquals(calls[0].getRoom().getId(), calls[1].getRoom().getId());
        calls[0].hangup();
        await("bob ENDED");
        // The cleanup that ending a call queues on each client's executor must finish before the
        // state, the call map and the room are checked.
        drain(alice);
        drain(bob);
        assertEquals(MilatroCall2.SignalingState.ENDED, calls[0].getState());
        assertTrue(bob.getCalls2ByUuid().isEmpty());
        // The ended call no longer holds its room.
        assertNull(calls[1].getRoom());
    }

    @Test
    public void rejectedCallIsBusyForTheCaller() throws Exception {
        MilatroCall2[] calls = ringingCall();
        // Rejecting reaches alice as BUSY, after which her call map is empty and her call has no
        // room.
        calls[1].reject();
        await("alice BUSY");
        drain(alice);
        assertTrue(alice.getCalls2ByUuid().isEmpty());
        assertNull(calls[0].getRoom());
    }

    @Test
    public void callerHangingUpWhileItRingsCancelsTheInvite() throws Exception {
        MilatroCall2[] calls = ringingCall();
        // Hanging up before bob answers ends bob's side of the call too.
        calls[0].hangup();
        await("bob ENDED");
        assertEquals(MilatroCall2.SignalingState.ENDED, calls[1].getState());
    }

    @Test
    public void roomCallControlsActOnItsTracks() throws Exception {
        MilatroCall2 call = answeredCall()[0];
        // Muting is reflected at once by isMute, without waiting for a callback.
        call.mute(true);
        assertTrue(call.isMute());
        call.enableVideo(false);
        call.switchCamera(status("switch"));
        // Camera index 1 is expected to succeed and index 5 to fail with code -1; the switch
        // without an index must succeed.
        call.switchCamera(status("switch to 1"), 1);
        call.switchCamera(status("switch to 5"), 5);
        await("switch ok", "switch to 1 ok", "switch to 5 error -1");
        assertNotNull(call.getLocalView());
        assertNotNull(call.getRemoteView());
        assertNotNull(call.getLocalView2());
        assertNotNull(call.getRemoteView2());
        call.renderLocalView(true);
        call.renderRemoteView(false, MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        call.renderLocalView2();
        call.renderRemoteView2(MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        // Records only whether any bytes arrived, so this await needs media to have flowed to
        // alice.
        call.getStats(stats -> events.add("bytes received " + (stats.callBytesReceived > 0)));
        await("bytes received true");
        // A new local track replaces the old one; bob subscribes to it as to any track added.
        MilatroVideoTrack old = call.localTrack;
        // Clearing is needed because "alice local", "bob remote" and "bob media CONNECTED" were
        // already recorded when the call was answered.
        events.clear();
        call.resumeVideo();
        await("alice local", "bob remote", "bob media CONNECTED");
        // A reference comparison: resumeVideo must leave a different track object in localTrack.
        assertTrue(old != call.localTrack);
    }

    /**
     * Records join and leave by participant id, added and removed tracks by user id, messages by
     * their "text" field and sender id, and errors with their code; added tracks are also queued.
     */
    private MilatroRoomListener roomListener(String who) {
        return new MilatroRoomListener() {
            public void onConnected(MilatroRoom room) {
                events.add(who + " in room");
            }

            public void onDisconnected(MilatroRoom room) {
                events.add(who + " out of room");
            }

            public void onError(MilatroRoom room, MilatroError error) {
                events.add(who + " room error " + error.getCode());
            }

            public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
                events.add(who + " sees " + participant.getId() + " join");
            }

            public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
                events.add(who + " sees " + participant.getId() + " leave");
            }

            public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
                added.add(track);
                events.add(who + " sees track of " + track.getUserId());
            }

            public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
                events.add(who + " sees track of " + track.getUserId() + " go");
            }

            public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant) {
                events.add(who + " got " + message.optString("text") + " from " + participant.getId());
            }
        };
    }

    /**
     * Makes a local track with audio and video on and publishes it; the outcome is recorded as
     * "<who> publish ok" or "<who> publish error <code>".
     */
    private MilatroVideoTrack publish(MilatroRoom room, String who) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(true);
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options);
        room.publish(track, status(who + " publish"));
        return track;
    }

    @Test
    public void videoRoomPublishSubscribeMessageAndLeave() throws Exception {
        // Both users join with the same token, so they share one room.
        String token = Rooms.token("meeting");
        MilatroRoom aliceRoom = MilatroVideo.connect(alice, token, roomListener("alice"));
        await("alice in room");
        MilatroVideoTrack aliceTrack = publish(aliceRoom, "alice");
        await("alice publish ok");
        MilatroRoom bobRoom = MilatroVideo.connect(bob, token, roomListener("bob"));
        await("bob in room", "alice sees bob join");
        // alice published before bob joined, yet bob's view of her already lists one video track.
        assertEquals(1, bobRoom.getRemoteParticipant("alice").getVideoTracks().size());
        publish(bobRoom, "bob");
        await("bob publish ok", "alice sees track of bob");

        // The first queued track is taken as bob's; poll gives up after one second.
        MilatroVideoTrack bobTrack = added.poll(1, TimeUnit.SECONDS);
        // Records the track's media changes under alice's name, since alice is the one
        // subscribing.
        bobTrack.setListener(new MilatroVideoTrack.Listener() {
            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                events.add("alice media " + state);
            }

            public void onMediaAvailable() {
                events.add("alice media available");
            }
        });
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(true);
        // Subscribing with audio and video on must make media available and connected for this
        // track.
        aliceRoom.subscribe(bobTrack, options, status("alice subscribe"));
        await("alice subscribe ok", "alice media available", "alice media CONNECTED");
        // The subscribed stream carries one video track.
        assertEquals(1, bobTrack.getMediaStream().videoTracks.size());
        aliceRoom.unsubscribe(bobTrack, status("alice unsubscribe"));
        aliceRoom.unpublish(aliceTrack, status("alice unpublish"));
        // bob's listener sees alice's unpublished track go; the unsubscribe only has to report
        // success.
        await("alice unsubscribe ok", "alice unpublish ok", "bob sees track of alice go");

        // The message reaches alice's listener, which records its "text" field and bob's id.
        bobRoom.sendMessge(new JSONObject().put("text", "hello"), status("bob message"));
        await("bob message ok", "alice got hello from bob");
        bobRoom.leave(true, status("bob leave"));
        // Leaving disconnects bob's room and makes alice see both bob and his track go.
        await("bob leave ok", "bob out of room", "alice sees bob leave", "alice sees track of bob go");
        // bob is gone from alice's participants as well.
        assertNull(aliceRoom.getRemoteParticipant("bob"));
    }

    @Test
    public void unknownRoomTokenAndUnknownTrackAreRefusedOrIgnored() throws Exception {
        // A token with one character appended is refused: the room reports an error with code 2
        // and no connection.
        MilatroVideo.connect(alice, Rooms.token("meeting") + "x", roomListener("alice"));
        await("alice room error 2");
        MilatroRoom room = MilatroVideo.connect(alice, Rooms.token("meeting"), roomListener("alice"));
        await("alice in room");
        // A candidate and an answer for a track the client does not have change nothing.
        backend.signal.sendToUser("alice", ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, Json.obj("localTrackId", "unknown",
                "roomId", room.getId(), "data", Json.write(Json.obj("sdpMid", "audio", "sdpMLineIndex", 0, "candidate", "candidate:1"))));
        // Both messages name a track id the client never created and a room the client is in.
        backend.signal.sendToUser("alice", ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER, Json.obj("localTrackId", "unknown",
                "roomId", room.getId(), "serverPeerConnectionId", "pc-0", "data", Json.obj("type", "answer", "sdp", "v=0")));
        // A publish that succeeds after the unmatched messages shows they left the room usable.
        publish(room, "alice");
        await("alice publish ok");
        // A track made here with only an id set; subscribing to it is refused with code 2, the
        // same code as the bad token.
        MilatroVideoTrack gone = new MilatroVideoTrack();
        gone.setId("track-0");
        room.subscribe(gone, null, status("alice subscribe"));
        await("alice subscribe error 2");
    }
}
