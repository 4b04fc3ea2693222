/*
 * Runs the app's voice and video call flows end to end under Robolectric against a local Backend
 * that is started once for the whole class. Each test signs a user in through the AppRun helpers
 * and connects a second MilatroClient as the hotline's agent in the portal's project. It then
 * places or receives calls through the app's screens, notifications and push service. Incoming
 * calls to the agent go into agentCalls, and the agent's call states and the DTMF frames the
 * signal server sees go into events; tests poll both with waitFor. After each test the agents are
 * disconnected and the app's call state in Common is cleared.
 */
package com.milatro.stringeeapp;

import static com.milatro.stringeeapp.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import backend.AppCalls;
import backend.Backend;
import backend.Portals;
import backend.SignalServer;
import backend.Tokens;

import com.google.firebase.messaging.FirebaseMessaging;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.activity.IncomingVideoCallActivity;
import com.milatro.stringeeapp.activity.IncomingCallActivity;
import com.milatro.stringeeapp.activity.LoginActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.activity.OutgoingVideoCallActivity;
import com.milatro.stringeeapp.activity.OutgoingCallActivity;
import com.milatro.stringeeapp.activity.PortalDetailActivity;
import com.milatro.stringeeapp.activity.SplashActivity;
import com.milatro.stringeeapp.activity.StartActivity;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.service.MyFirebaseMessagingService;
import com.milatro.stringeeapp.service.RejectVideoCallService;
import com.milatro.stringeeapp.service.RejectCallService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import socket.packet.ChatRequestType;

/**
 * The app's calls run from its screens against the stand-in backend; the
 * hotline's user is a second SDK client connected as the hotline's number in the portal's project.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * No-op callback for ringing(); the tests read the outcome from events and the app's screens,
     * not from this listener.
     */
    private static final StatusListener DONE = new StatusListener() {
        public void onSuccess() {
        }
    };
    /**
     * Shared by every test and started once, so registered push tokens and portals stay in it;
     * each test signs in with its own phone number.
     */
    private static Backend backend;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every client made by agent() is kept here, so disconnect() can close it after the test.
     */
    private final List<MilatroClient> agents = new ArrayList<>();
    /**
     * Filled from the agents' connection listeners and drained by agentCall(). It holds
     * MilatroCall or MilatroCall2, so callers cast according to the call type they picked.
     */
    private final BlockingQueue<Object> agentCalls = new LinkedBlockingQueue<>();
    /** What the agents' calls saw ("BUSY", "ANSWERED", ...) and the frames the server got ("0912... CALL_DTMF 5"). */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps only frames whose service is CALL_DTMF and records who sent them; the signal server
     * passes every other frame too, and those are ignored.
     */
    private final SignalServer.FrameListener frames = (c, service, body) -> {
        if (service == ChatRequestType.CALL_DTMF.code) {
            events.add(c.getUserId() + " CALL_DTMF " + body.get("digits"));
        }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        // start() returns the same Backend, so the field holds the running server.
        backend = new Backend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // The device plays the app's ring and end tones; here each lasts half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Added before each test; the signal server calls it for each frame it receives.
        backend.signal.addFrameListener(frames);
    }

    @After
    public void disconnect() {
        for (MilatroClient agent : agents) {
            agent.disconnect();
        }
        // After the AppRun reset, the three Common fields below are cleared. Otherwise a call map
        // entry, the in-call flag or the foreground flag left by one test would change how the
        // next test's calls are handled.
        reset();
        Common.milatroCall2map.clear();
        Common.isInCall = false;
        Common.isInForeground = false;
    }

    /** The hotline's user: a second SDK client connected as the number, in the portal's project. */
    private MilatroClient agent(String number, int projectId) {
        MilatroClient agent = new MilatroClient(app);
        agents.add(agent);
        // Only the two incoming-call callbacks do anything: both kinds of call go into the same
        // queue, and the other callbacks are ignored.
        agent.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
            }

            public void onIncomingCall(MilatroCall call) {
                agentCalls.add(call);
            }

            public void onIncomingCall2(MilatroCall2 call) {
                agentCalls.add(call);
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
        // The token expires one hour after the current time, in seconds, in the given project, so
        // the agent takes calls as that number in that portal's project.
        agent.connect(Tokens.issue(number, System.currentTimeMillis() / 1000 + 3600, projectId));
        // Blocks until connected, so a call placed right after this can already reach the agent.
        waitFor("agent connected", agent::isConnected);
        return agent;
    }

    private Object agentCall() throws InterruptedException {
        // Waits up to 15 s; on timeout poll returns null and the assertion fails with a message.
        Object call = agentCalls.poll(15, TimeUnit.SECONDS);
        assertNotNull("the hotline got no call", call);
        return call;
    }

    /** The agent calls the app's user; its call's signalling states go to events. */
    private MilatroCall callUser(MilatroClient agent, String phone) {
        // The call goes from the agent's own user id to the app user's phone number.
        MilatroCall call = new MilatroCall(agent, agent.getUserId(), phone);
        call.setCallListener(new MilatroCall.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall c, MilatroCall.SignalingState state, String reason, int code, String sipReason) {
                // Entries read "<caller> <STATE>", for example "19001001 RINGING". Tests wait for
                // these, and the caller prefix tells two agents' calls apart.
                events.add(c.getFrom() + " " + state);
            }

            public void onHandledOnAnotherDevice(MilatroCall c, MilatroCall.SignalingState state, String reason) {
            }

            public void onMediaStateChange(MilatroCall c, MilatroCall.MediaState state) {
            }

            public void onLocalStream(MilatroCall c) {
            }

            public void onRemoteStream(MilatroCall c) {
            }

            public void onCallInfo(MilatroCall c, JSONObject info) {
            }

            public void onError(MilatroCall c, int code, String message) {
            }
        });
        call.makeCall();
        return call;
    }

    /** The agent makes a video call to the app's user; its states go to events as "video STATE". */
    private MilatroCall2 videoCall(MilatroClient agent, String phone) {
        MilatroCall2 call = new MilatroCall2(agent, agent.getUserId(), phone);
        // Without this flag the app would receive the call as a voice call.
        call.setVideoCall(true);
        call.setCallListener(new MilatroCall2.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall2 c, MilatroCall2.SignalingState state, String reason, int code, String sipReason) {
                // The prefix is the fixed word "video", not the caller, so video states from
                // different agents can't be told apart.
                events.add("video " + state);
            }

            public void onError(MilatroCall2 c, int code, String description) {
            }

            public void onHandledOnAnotherDevice(MilatroCall2 c, MilatroCall2.SignalingState state, String description) {
            }

            public void onMediaStateChange(MilatroCall2 c, MilatroCall2.MediaState state) {
            }

            public void onLocalStream(MilatroCall2 c) {
            }

            public void onRemoteStream(MilatroCall2 c) {
            }

            public void onCallInfo(MilatroCall2 c, JSONObject info) {
            }
        });
        call.makeCall();
        return call;
    }

    /** A signed-in user with portal 101 added and its client connected; RECORD_AUDIO allowed. */
    private MainActivity signedInWithPortal(String phone) {
        MainActivity main = signIn(phone, "Lan");
        addPortal(main, "101", "Acme Support", "acme");
        // Granted after sign-in. A test that needs the permission missing denies it again
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return main;
    }

    /** Picks voice (0) or video (1) in the call-type dialog the app shows. */
    private static void pickCallType(int which) {
        // The picker counts as shown only when the latest dialog is an AlertDialog that is still
        // showing.
        waitFor("call type picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        // The call screen starts once the portal's client is connected, checked every 100 ms.
        waitFor("call screen", () -> {
            // Each poll moves the main looper 100 ms forward, so the app's periodic connection
            // check runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Peeking leaves the intent queued, so follow or nextStarted can still take it
            // afterwards.
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted; tests use this to check that a
        // notification was removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The screen a notification's tap opens. */
    private static String opens(PendingIntent intent) {
        // Reads the intent saved in the PendingIntent and returns the class name of its target
        // component.
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }

    /** The call log of portal 101, newest first. */
    private List<CallLog> logs() {
        // The user id comes from the app's preferences, defaulting to an empty string.
        return new DatabaseHandler(app).getCallLog("101", PrefUtils.getInstance(app).getString("com.milatro.milatro_app.user_id", ""));
    }

    private static void assertLog(CallLog log, String hotline, String type, String callType) {
        // The three fields are compared as one joined string, so a failure shows all of them at
        // once.
        assertEquals(hotline + " " + type + " " + callType, log.getHotline() + " " + log.getType() + " " + log.getCallType());
    }

    private static int icon(ImageView view) {
        // Returns the drawable resource the view's image was made from, which tests compare with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Real time must pass here, because the app measures call durations with the wall clock.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes an AssertionError, so it fails the test without a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void voiceCallFromTheHotlineListIsAnsweredControlledAndLogged() throws Exception {
        MainActivity main = signedInWithPortal("0912000011");
        agent("19001001", 101);
        // Clicks the second row of the hotline list, which places the call to 19001001.
        rows(main, R.id.rv_hotline).getChildAt(1).performClick();
        pickCallType(0);
        OutgoingCallActivity out = follow(OutgoingCallActivity.class);
        MilatroCall in = (MilatroCall) agentCall();
        // From and to are joined so one assertion checks both: the caller is the app user and the
        // callee is the hotline.
        assertEquals("0912000011 19001001", in.getFrom() + " " + in.getTo());
        // Sending ringing makes the app's screen switch to the ringing status.
        in.ringing(DONE);
        waitFor("ringing", () -> text(out, R.id.tv_status).equals(out.getString(R.string.ringing)));
        // The ongoing-call notification reopens this screen (singleTop: no second call).
        assertEquals(OutgoingCallActivity.class.getName(), opens(notification(14101997).contentIntent));
        // The agent answers once the app's offer and a candidate wait on its client, as the SDK applies them then.
        waitFor("offer", () -> in.getClient().getSdpMessages().containsKey(in.getCallId() + in.getSuffix())
                && in.getClient().getPendingCandidates().containsKey(in.getCallId() + in.getSuffix()));
        in.answer();
        waitFor("call started", () -> text(out, R.id.tv_status).equals(out.getString(R.string.outgoing_call)));
        // Taken right after the screen shows the call started; the logged start time must be
        // within 1500 ms of it.
        long answered = System.currentTimeMillis();
        // The app keeps its current voice call in Common.milatroCallmap under the portal id.
        MilatroCall call = Common.milatroCallmap.get("101");
        click(out, R.id.btn_mute);
        assertTrue(call.isMute());
        click(out, R.id.btn_speaker);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // Opens the keypad; pressing 5 sends a DTMF frame, which the frames listener records.
        click(out, R.id.btn_dial);
        click(out, R.id.btn_5);
        waitFor("DTMF 5", () -> events.contains("0912000011 CALL_DTMF 5"));
        // The network icon follows the bytes received between two stats samples, 2 s apart.
        ImageView network = view(out, R.id.im_network);
        // Waits until an icon is set and it is not the no-connection one, which needs at least two
        // stats samples.
        waitFor("network quality", () -> network.getDrawable() != null && icon(network) != R.drawable.signal_no_connect);
        // The 3000 ms lower bound on duration relies on the network wait and this 1 s sleep both
        // falling after the answer.
        sleep(1000);
        click(out, R.id.btn_end);
        // Ending the call removes the ongoing-call notification (id 14101997) at once, before the
        // looper runs.
        assertNull(notification(14101997));
        // Moves the looper 2 s forward so the screen's delayed close runs before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(out.isFinishing());
        // Logged with the time it was answered and how long it lasted; the portal's history shows both.
        CallLog log = logs().get(0);
        assertLog(log, "19001001", "call_outgoing", "call_normal");
        long start = Long.parseLong(log.getDateTime());
        long duration = Long.parseLong(log.getCallDuration());
        assertTrue(start + " vs " + answered, Math.abs(start - answered) < 1500);
        assertTrue(duration + " ms", duration >= 3000 && duration < 15000);
        // Opens the history for portal 101, whose first row must show the same logged start time
        // and duration.
        PortalDetailActivity detail = Robolectric.buildActivity(PortalDetailActivity.class,
                new Intent(app, PortalDetailActivity.class).putExtra("portal_id", "101")).setup().get();
        ViewGroup row = (ViewGroup) rows(detail, R.id.rv_history).getChildAt(0);
        // The row's text must match Utils' own formatting of the logged values.
        assertEquals(Utils.genTime(start), ((android.widget.TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(Utils.genDuration(duration), ((android.widget.TextView) row.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void busyCallIsLoggedOnceWhenBackIsPressedBeforeTheScreenCloses() throws Exception {
        MainActivity main = signedInWithPortal("0912000022");
        agent("19001001", 101);
        rows(main, R.id.rv_hotline).getChildAt(1).performClick();
        pickCallType(0);
        OutgoingCallActivity out = follow(OutgoingCallActivity.class);
        ((MilatroCall) agentCall()).reject();
        waitFor("busy", () -> text(out, R.id.tv_status).equals(out.getString(R.string.busy)));
        // Back is pressed while the busy screen is still waiting to close.
        out.onBackPressed();
        // Moves the looper 2 s forward so the screen's own close runs as well; the log must still
        // hold only one entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, logs().size());
    }

    @Test
    public void callScreensDestroyedWhileCallingReleaseTheirPlayersAndWakeLock() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the app creates, so each can be checked for
        // release at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = signedInWithPortal("0912000023");
        agent("19001001", 101);
        List<Class<? extends Activity>> screens = List.of(OutgoingCallActivity.class, OutgoingVideoCallActivity.class);
        // Type 0 picks voice and 1 picks video; the same index selects the expected screen class.
        for (int type = 0; type < 2; type++) {
            rows(main, R.id.rv_hotline).getChildAt(1).performClick();
            pickCallType(type);
            // The screen is built from the started intent rather than followed, so the test
            // controls its lifecycle directly.
            ActivityController<?> screen = Robolectric.buildActivity(screens.get(type), nextStarted()).setup();
            if (type == 0) {
                // Something near the proximity sensor: the screen turns off through the wake lock.
                ((OutgoingCallActivity) screen.get()).onSensorChanged(SensorEventBuilder.newBuilder()
                        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[]{0}).build());
                assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            }
            // The screen is torn down while the call is still being placed.
            screen.pause().stop().destroy();
        }
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
        // The count of 4 covers the players of both screens; each must have reached END, meaning
        // released.
        assertEquals(4, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void videoCallFromTheDialPadToAnotherPortalsHotline() throws Exception {
        MainActivity main = signedInWithPortal("0912000012");
        agent("19002002", 102);
        click(main, R.id.btn_dial);
        // 19002002 belongs to portal 102, which the user has not added.
        type(main, R.id.et_phone, "19002002");
        click(main, R.id.v_call);
        pickCallType(1);
        OutgoingVideoCallActivity out = follow(OutgoingVideoCallActivity.class);
        // The number is Globex's: its portal was stored, made current and connected for the call.
        assertEquals("102", PrefUtils.getInstance(app).getString("com.milatro.milatro_app.current.portal_id", ""));
        MilatroCall2 in = (MilatroCall2) agentCall();
        assertTrue(in.isVideoCall());
        in.ringing(DONE);
        // The local camera view is attached while the call rings, before the answer; the remote
        // view only after it.
        waitFor("local view", () -> AppRun.<FrameLayout>view(out, R.id.v_local).getChildCount() == 1);
        in.answer();
        waitFor("remote view", () -> AppRun.<FrameLayout>view(out, R.id.v_remote).getChildCount() == 1);
        waitFor("connected", () -> text(out, R.id.tv_status).equals(out.getString(R.string.milatro_video)));
        // Each tap toggles the camera and swaps the button icon between off and on.
        click(out, R.id.btn_camera);
        assertEquals(R.drawable.ic_cam_off_black, icon(view(out, R.id.btn_camera)));
        click(out, R.id.btn_camera);
        assertEquals(R.drawable.ic_cam_on_white, icon(view(out, R.id.btn_camera)));
        click(out, R.id.btn_switch);
        click(out, R.id.btn_end);
        // The call is logged under portal 102, not the portal added at sign-in.
        CallLog log = new DatabaseHandler(app).getCallLog("102", PrefUtils.getInstance(app).getString("com.milatro.milatro_app.user_id", "")).get(0);
        assertLog(log, "19002002", "call_outgoing", "call_video");
        assertTrue(Long.parseLong(log.getDateTime()) > 0);
    }

    @Test
    public void dialPadAsksWhichPortalForASharedNumberAndRefusesAnUnknownOne() {
        MainActivity main = signedInWithPortal("0912000013");
        // The user hides the dial pad before the answer comes.
        click(main, R.id.btn_dial);
        type(main, R.id.et_phone, "19009999");
        // performClick returns true only when a click listener handled the tap.
        assertTrue(view(main, R.id.v_call).performClick());
        assertTrue(view(main, R.id.v_hide).performClick());
        // Runs pending transactions on the framework fragment manager so hiding the pad takes
        // effect now.
        main.getFragmentManager().executePendingTransactions();
        // The reply arrives after the pad was hidden; the wait ends once no fragment tagged with
        // the app's name is shown.
        waitFor("answer", () -> main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.app_name)) == null);
        click(main, R.id.btn_dial);
        type(main, R.id.et_phone, "19009999");
        click(main, R.id.v_call);
        // A number that matches no portal shows the wrong-hotline toast.
        waitFor("wrong hotline", () -> main.getString(R.string.wrong_hotline).equals(ShadowToast.getTextOfLatestToast()));
        // 19001001 is Acme's and Globex's: the user picks Globex, which is stored and offered.
        type(main, R.id.et_phone, "19001001");
        click(main, R.id.v_call);
        // A shared number opens a portal picker dialog tagged LIST_PORTAL.
        waitFor("portal list", () -> main.getSupportFragmentManager().findFragmentByTag("LIST_PORTAL") != null);
        Dialog list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LIST_PORTAL")).getDialog();
        // The rows sit in the list's first child, so its child count is the number of portals
        // offered.
        ViewGroup portals = (ViewGroup) ((ViewGroup) list.findViewById(R.id.rv_portal)).getChildAt(0);
        assertEquals(2, portals.getChildCount());
        // The second entry is portal 102, which is then stored, connected and used for the call.
        portals.getChildAt(1).performClick();
        pickCallType(0);
        waitFor("Globex stored", () -> new DatabaseHandler(app).portalExists("102",
                PrefUtils.getInstance(app).getString("com.milatro.milatro_app.user_id", "")));
        waitFor("Globex connected", () -> connected("102"));
        assertEquals(OutgoingCallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deepLinkCallIsKeptAcrossSignInAndPlaced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        agent("19001001", 101);
        // The link's query carries the portal id and hotline. The app must keep them through the
        // whole sign-in flow and then offer the call.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://acme.portal.example/call?portal=101&hotline=19001001"))).setup();
        // Moves the looper 1 s forward so the splash screen moves on to the start screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        StartActivity start = follow(StartActivity.class);
        type(start, R.id.et_phone, "0912000014");
        click(start, R.id.btn_login);
        waitFor("code screen", () -> start.getSupportFragmentManager().findFragmentByTag("AUTHENTICATION") != null);
        // The verification code is the one the backend sent for this number.
        enterCode(start, Portals.sentCode("0912000014"));
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_name, "Lan");
        click(login, R.id.btn_next);
        follow(MainActivity.class);
        // No extension in the link; the portal is fetched, stored and connected, then offered.
        pickCallType(0);
        follow(OutgoingCallActivity.class);
        MilatroCall in = (MilatroCall) agentCall();
        // The call reaches the agent from the number that just signed in.
        assertEquals("0912000014", in.getFrom());
        assertTrue(new DatabaseHandler(app).portalExists("101", PrefUtils.getInstance(app).getString("com.milatro.milatro_app.user_id", "")));
    }

    @Test
    public void incomingCallInTheForegroundIsAnsweredAndASecondOneIsRejectedAsMissed() throws Exception {
        signedInWithPortal("0912000015");
        // Showing the main screen sets the foreground flag, so incoming calls open a screen
        // instead of a notification.
        assertTrue(Common.isInForeground);
        MilatroClient agent = agent("19001001", 101);
        MilatroCall call = callUser(agent, "0912000015");
        IncomingCallActivity in = follow(IncomingCallActivity.class);
        assertEquals("19001001", text(in, R.id.tv_phone));
        waitFor("ringing", () -> events.contains("19001001 RINGING"));
        click(in, R.id.btn_answer);
        // Moves the looper forward so the answer is sent before the test waits for ANSWERED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("answered", () -> events.contains("19001001 ANSWERED"));
        // A second call while in a call is rejected, logged as missed and notified.
        callUser(agent("02439991012", 101), "0912000015");
        waitFor("second call rejected", () -> events.contains("02439991012 BUSY"));
        assertLog(logs().get(0), "02439991012", "call_missed", "call_normal");
        // The missed call alerts even though the quiet ongoing-call notification came first.
        assertNotNull(notification(14101997));
        // Notification 0 is the missed-call one; its channel must have high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification(0).getChannelId()).getImportance());
        // Waits for the in-call timer, then sleeps 1 s, so the logged duration is at least 1000
        // ms.
        waitFor("call time shown", () -> !text(in, R.id.tv_time).isEmpty());
        sleep(1000);
        call.hangup();
        // Two entries: the missed second call and the answered first one.
        waitFor("incoming logged", () -> logs().size() == 2);
        // The answered call is logged at its start; the missed one came during it, on the same clock.
        CallLog log = logs().get(0).getHotline().equals("19001001") ? logs().get(0) : logs().get(1);
        assertLog(log, "19001001", "call_incoming", "call_normal");
        assertTrue(Long.parseLong(log.getCallDuration()) >= 1000);
    }

    @Test
    public void incomingVideoCallInTheForegroundIsAnswered() throws Exception {
        signedInWithPortal("0912000016");
        // The camera permission is needed for the local video view.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MilatroClient agent = agent("19001001", 101);
        MilatroCall2 call = videoCall(agent, "0912000016");
        IncomingVideoCallActivity in = follow(IncomingVideoCallActivity.class);
        click(in, R.id.btn_answer);
        waitFor("remote view", () -> AppRun.<FrameLayout>view(in, R.id.v_remote).getChildCount() == 1);
        // The local view is already attached when the remote one appears.
        assertEquals(1, AppRun.<FrameLayout>view(in, R.id.v_local).getChildCount());
        click(in, R.id.btn_end2);
        // The caller sees ENDED, which shows the end reached the agent.
        waitFor("caller sees the end", () -> events.contains("video ENDED"));
        assertLog(logs().get(0), "19001001", "call_incoming", "call_video");
    }

    @Test
    public void callEndedWhileRingingIsLoggedMissedAndNotified() throws Exception {
        signedInWithPortal("0912000020");
        MilatroCall call = callUser(agent("19001001", 101), "0912000020");
        IncomingCallActivity in = follow(IncomingCallActivity.class);
        waitFor("ringing", () -> events.contains("19001001 RINGING"));
        // Hanging up before the answer makes the app log a missed call.
        call.hangup();
        waitFor("missed logged", () -> !logs().isEmpty());
        assertLog(logs().get(0), "19001001", "call_missed", "call_normal");
        // The incoming screen stays up showing the call-ended status.
        assertEquals(in.getString(R.string.call_ended), text(in, R.id.tv_status));
        // The missed-call notification names the portal and opens the main screen.
        Notification missed = notification(0);
        // The text is the missed-call string filled in with the portal's name.
        assertEquals(String.format(in.getString(R.string.missed_call_from), "Acme Support"),
                missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opens(missed.contentIntent));
    }

    /** Taps a button of the incoming-call notification. */
    private void tap(int id) {
        // The big content view is built into a throwaway FrameLayout, so its buttons exist as real
        // views with their PendingIntents.
        ViewGroup buttons = (ViewGroup) notification(28011996).bigContentView.apply(app, new FrameLayout(app));
        assertTrue(buttons.findViewById(id).performClick());
        // Idling lets the intent started by the button be recorded before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoCallsInTheBackgroundAreRejectedOrAnsweredFromTheNotification() throws Exception {
        signedInWithPortal("0912000021");
        // With the microphone denied, answering from the notification must go through a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Marked as background, so the call rings in a notification (id 28011996) rather than
        // opening a screen.
        Common.isInForeground = false;
        MilatroClient agent = agent("19001001", 101);
        videoCall(agent, "0912000021");
        waitFor("incoming call notification", () -> notification(28011996) != null);
        tap(R.id.v_reject);
        Intent reject = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built with the notification's intent and its handler is called directly.
        Robolectric.buildService(RejectVideoCallService.class, reject).create().get().onHandleIntent(reject);
        waitFor("caller sees the call declined", () -> events.contains("video BUSY"));
        assertLog(logs().get(0), "19001001", "call_rejected", "call_video");
        assertNull(notification(28011996));
        // A second run with the same intent finds the call gone and must not add another log
        // entry.
        Robolectric.buildService(RejectVideoCallService.class, reject).create().get().onHandleIntent(reject);
        assertEquals(1, logs().size());
        // Answered from the notification: the screen asks for the microphone, then answers.
        MilatroCall2 call = videoCall(agent, "0912000021");
        waitFor("incoming call notification", () -> notification(28011996) != null);
        tap(R.id.v_answer);
        IncomingVideoCallActivity in = follow(IncomingVideoCallActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(in).getLastRequestedPermission();
        assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A zero-filled array means every permission granted, as PackageManager.PERMISSION_GRANTED
        // is 0.
        int[] granted = new int[asked.requestedPermissions.length];
        in.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("remote view", () -> AppRun.<FrameLayout>view(in, R.id.v_remote).getChildCount() == 1);
        // Once answered, the ongoing-call notification is posted.
        assertNotNull(notification(14101997));
        call.hangup();
        waitFor("incoming logged", () -> logs().size() == 2);
        assertLog(logs().get(0), "19001001", "call_incoming", "call_video");
    }

    /** A push delivered to the app's messaging service, as the device's push service does. */
    private void deliver(Map<String, Object> push) {
        // Uses the messaging service's action, with each push field as a string extra; values that
        // are not Strings fail the cast.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, Object> e : push.entrySet()) {
            intent.putExtra(e.getKey(), (String) e.getValue());
        }
        // Runs the service's start command, which hands the push to the app's handler, then drains
        // the main looper.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last push the backend sent to this device's token with the given call status. */
    private Map<String, Object> push(String status) throws Exception {
        // The token Task is read with getResult, so it must already be complete in this
        // environment.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // A one-element array lets the lambda hand the found push back to this method.
        Map<String, Object>[] found = new Map[1];
        waitFor("push " + status, () -> {
            for (Map<String, Object> p : AppCalls.pushes(token)) {
                // Matches the status as a quoted JSON string. If several pushes match, the last
                // one in the list wins.
                if (p.get("data").toString().contains("\"" + status + "\"")) {
                    found[0] = p;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The user signed in with portal 101, then the app left the screen and its process ended. */
    private void backgroundedWithPortal(String phone) {
        signedInWithPortal(phone);
        // Waits until the token is registered for portal 101; without it the backend would have no
        // device to push to.
        waitFor("push token registered", () -> PrefUtils.getInstance(app).getBoolean("com.milatro.milatro_app.token_new.registered.101", false));
        // After the reset the app is treated as a fresh process in the background.
        reset();
        Common.isInForeground = false;
    }

    @Test
    public void pushConnectsTheCallRingsInANotificationAndIsRejectedFromIt() throws Exception {
        backgroundedWithPortal("0912000017");
        MilatroCall call = callUser(agent("19001001", 101), "0912000017");
        // Waits for the backend's "started" push for this call before delivering anything.
        Map<String, Object> started = push("started");
        // A push for a project none of the user's portals has is ignored.
        deliver(Map.of("milatroPushNotification", "true", "data", "{\"callStatus\":\"started\",\"callId\":\"x\",\"projectId\":\"103\"}"));
        // No client was created for it.
        assertTrue(Common.milatroClientMap.isEmpty());
        deliver(started);
        // The real push connects portal 101's client, which then receives the call.
        waitFor("portal connected by the push", () -> connected("101"));
        waitFor("incoming call notification", () -> notification(28011996) != null);
        Notification incoming = notification(28011996);
        // The full-screen intent opens the incoming-call screen.
        assertEquals(IncomingCallActivity.class.getName(), opens(incoming.fullScreenIntent));
        // The notification's reject button runs RejectCallService.
        tap(R.id.v_reject);
        Intent reject = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RejectCallService.class.getName(), reject.getComponent().getClassName());
        Robolectric.buildService(RejectCallService.class, reject).create().get().onHandleIntent(reject);
        // Either ENDED or BUSY is accepted as the caller's view of the rejection.
        waitFor("caller sees the call end", () -> events.contains("19001001 ENDED") || events.contains("19001001 BUSY"));
        assertNull(notification(28011996));
        assertLog(logs().get(0), "19001001", "call_rejected", "call_normal");
        assertTrue(call.getCallId() != null);
        // A second tap that arrives once the call is gone is only dismissed.
        Robolectric.buildService(RejectCallService.class, reject).create().get().onHandleIntent(reject);
        assertEquals(1, logs().size());
    }

    @Test
    public void pushOfACallEndedElsewhereStopsRingingAndLogsItMissed() throws Exception {
        backgroundedWithPortal("0912000018");
        MilatroCall call = callUser(agent("19001001", 101), "0912000018");
        deliver(push("started"));
        waitFor("incoming call notification", () -> notification(28011996) != null);
        // The call ringing in the notification sets the in-call flag; the "ended" push must clear
        // it.
        assertTrue(Common.isInCall);
        call.hangup();
        deliver(push("ended"));
        assertTrue(!Common.isInCall);
        // The ringing notification is removed, a missed call is logged and the missed-call
        // notification (id 0) is posted.
        assertNull(notification(28011996));
        assertLog(logs().get(0), "19001001", "call_missed", "call_normal");
        assertNotNull(notification(0));
    }

    @Test
    public void newPushTokenIsRegisteredAndAPortalNotCurrentIsConnectedToCall() throws Exception {
        MainActivity main = signedInWithPortal("0912000019");
        // Scanning a second portal makes 102 current.
        click(main, R.id.btn_qr);
        addPortal(main, "102", "Globex", "globex");
        // Portal 101 is no longer current: its client was dropped.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        waitFor("token-2 stored", () -> backend.signal.pushTokens().stream().anyMatch(t -> t.deviceToken.equals("token-2")));
        // Exactly one record holds token-2, and it belongs to project 102.
        assertEquals(1, backend.signal.pushTokens().stream().filter(t -> t.deviceToken.equals("token-2")).count());
        assertTrue(backend.signal.pushTokens().stream().anyMatch(t -> t.deviceToken.equals("token-2") && t.projectId == 102));
        PrefUtils prefs = PrefUtils.getInstance(app);
        // The app stores the token per portal under a key ending in the portal id.
        waitFor("102 registered", () -> prefs.getString("com.milatro.milatro_app.firebase.token.102", "").equals("token-2"));
        // The default of true means this passes only if the flag for 101 exists and is false.
        assertTrue(!prefs.getBoolean("com.milatro.milatro_app.token_new.registered.101", true));
        // A hotline of portal 101 called from its detail screen: 101 is connected again first.
        agent("19001001", 101);
        PortalDetailActivity detail = Robolectric.buildActivity(PortalDetailActivity.class,
                new Intent(app, PortalDetailActivity.class).putExtra("portal_id", "101")).setup().get();
        // Calling a hotline of the non-current portal 101 connects it again before the call screen
        // starts.
        rows(detail, R.id.rv_hotline).getChildAt(1).performClick();
        pickCallType(0);
        follow(OutgoingCallActivity.class);
        assertTrue(connected("101"));
        // The agent in portal 101 gets the call from this user.
        assertEquals("0912000019", ((MilatroCall) agentCall()).getFrom());
    }
}
