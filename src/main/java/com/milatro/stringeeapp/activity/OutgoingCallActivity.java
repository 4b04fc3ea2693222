/*
 * Runs one outgoing voice or video call to a portal's hotline: it makes the call, shows its
 * progress and lets the user mute, switch the speaker or open a dial pad. onCreate reads the
 * portal and hotline from the intent and wires the proximity sensor, audio routing and wake lock,
 * then initCall creates the call, right away or once the microphone permission is granted.
 * Signaling and media callbacks drive the screen, and callStarted begins the call clock and a
 * stats poll once the call is both answered and media-connected. Every way a call ends goes
 * through endCall, which tears down shared state, saves a call log and finishes the screen.
 */
package com.milatro.stringeeapp.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.audio.MilatroAudioManager;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Constant;
import com.milatro.stringeeapp.common.NotifyUtils;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.fragment.DialForCallFragment;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class OutgoingCallActivity extends AppCompatActivity implements View.OnClickListener,
        SensorEventListener {

    private final String TAG = "MilatroOutgoing";
    /**
     * Static, so it is shared with any other instance of this screen; endCall sets it to null, and
     * the stats task, mute button and a second endCall all check it for null.
     */
    private static MilatroCall outgoingCall;
    private static MilatroClient milatroClient;
    private ImageView imAvatar;
    private TextView tvPortalName, tvHotline, tvStatus, tvTime, tvPortalName1;
    private ImageButton btnMute, btnSpeaker, btnEndCall, btnDial;
    private boolean isMute = false;
    private boolean isSpeaker = false;
    /**
     * timer updates the call clock each second, and timeoutTimer polls each second to end a call
     * that has not been answered within a minute.
     */
    private Timer timer, timeoutTimer;
    private TimerTask timerTask, timeoutTimerTask;
    private MediaPlayer ringtonePlayer, endPlayer;

    /**
     * Stays 0 until callStarted sets it; a value above 0 marks a connected call and is the base
     * for every duration.
     */
    private long startTime;
    private Vibrator vibrator;

    private boolean isVideoCall = false;

    private Portal portal;
    private String hotline;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private Timer statsTimer;
    private TimerTask statsTimerTask;
    /**
     * 0 means no stats sample yet, so the first sample seeds this field and mPrevCallBytes and
     * yields no bandwidth.
     */
    private double mPrevCallTimestamp = 0.0;
    private long mPrevCallBytes = 0;
    /**
     * Bandwidth from the last two stats samples, in bits per unit of the scaled stats timestamp;
     * checkNetworkQuality maps it to a signal icon.
     */
    private long mCallBw = 0;
    private ImageView imNetwork;
    /**
     * Starts as CALLING so the timeout task counts an unanswered call from the start; the
     * signaling callback updates it on the UI thread.
     */
    private MilatroCall.SignalingState mSignalingState = MilatroCall.SignalingState.CALLING;
    private MilatroCall.MediaState mMediaState = MilatroCall.MediaState.DISCONNECTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the call screen light up the display and keep it lit; endCall clears
        // them along with the lock-screen flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        portal = new Portal();
        portal = (Portal) getIntent().getSerializableExtra("portal");
        hotline = getIntent().getStringExtra("hotline");
        isVideoCall = getIntent().getBooleanExtra("video_call", false);

        setContentView(R.layout.activity_outgoing_call);

        // Marks the app as in a call and stores the formatted hotline in shared state, before any
        // permission check can return early.
        Common.isInCall = true;
        Common.previousNumber = Utils.formatHotline(hotline);
        initViews();

        // check khoảng cách
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // This screen listens to proximity events, so onSensorChanged can switch the screen off by
        // holding the wake lock while the phone is near the face.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        // set vibrator
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Set routing voice
        if (Common.audioManager == null) {
            // The audio manager is shared through Common and is built only when none exists;
            // endCall stops it and sets it to null.
            Common.audioManager = MilatroAudioManager.create(this);
            Common.audioManager.start(new MilatroAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(MilatroAudioManager.AudioDevice selectedAudioDevice, Set<MilatroAudioManager.AudioDevice> availableAudioDevices) {
                    // On earpiece or speakerphone the button works again and the user's isSpeaker
                    // choice is re-applied; on a wired headset or Bluetooth the speaker is forced
                    // off and the button is made unclickable.
                    switch (selectedAudioDevice) {
                        case EARPIECE:
                        case SPEAKER_PHONE:
                            btnSpeaker.setClickable(true);
                            Common.audioManager.setSpeakerphoneOn(isSpeaker);
                            btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                            btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                            break;
                        case WIRED_HEADSET:
                        case BLUETOOTH:
                            btnSpeaker.setClickable(false);
                            Common.audioManager.setSpeakerphoneOn(false);
                            btnSpeaker.setBackgroundResource(R.drawable.btn_ic_selected_selector);
                            btnSpeaker.setImageResource(R.drawable.ic_speaker_off_white);
                            break;
                    }

                    Log.d("MilatroAudioManager", "onAudioManagerDevicesChanged: " + availableAudioDevices + ", " +
                            "selected: " + selectedAudioDevice);
                }
            });
        }

        // Set disable khi check khoảng cách
        int level = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        // The constant is used as is from API 21 onwards. On older versions the level is read
        // reflectively from PowerManager, and a failed lookup keeps the constant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field field = PowerManager.class
                        .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                level = field.getInt(null);
            } catch (Exception e) {
            }
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock uses the proximity level found above, and the tag is the activity's class name;
        // the sensor callback acquires and releases it.
        wakeLock = powerManager.newWakeLock(level, getLocalClassName());

        // From API 23 the microphone permission is asked for at run time, and without it the call
        // is not set up here but in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> PERMISSIONS = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                PERMISSIONS.add(Manifest.permission.RECORD_AUDIO);

                if (PERMISSIONS.size() > 0) {
                    String[] permission = new String[PERMISSIONS.size()];
                    for (int i = 0; i < PERMISSIONS.size(); i++) {
                        permission[i] = PERMISSIONS.get(i);
                    }

                    ActivityCompat.requestPermissions(this, permission, Constant.REQUEST_PERMISSION_CALL);
                    // Returns before initCall and the notification; onRequestPermissionsResult
                    // runs both once the user grants the permission.
                    return;
                }
            }
        }

        initCall();

        // Has to run after initCall, because it reads the callee from outgoingCall, which initCall
        // creates.
        NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(outgoingCall.getTo()), getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, counts as denied, and so does any
        // single denied entry.
        boolean permissionGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case Constant.REQUEST_PERMISSION_CALL: {
                // When denied, the message shows first and the screen ends a second later without
                // a hangup, since initCall never ran for this request.
                if (!permissionGranted) {
                    Utils.reportMessage(OutgoingCallActivity.this, getResources().getString(R.string.recording_required));
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, false);
                        }
                    }, 1000);
                } else {
                    initCall();
                    NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(outgoingCall.getTo()), getIntent());
                }
                break;
            }

        }
    }

    /**
     * Looks up the views and sets the click listeners, and fills the portal name and raw hotline
     * from the intent values read in onCreate.
     */
    private void initViews() {
        imNetwork = findViewById(R.id.im_network);
        imAvatar = findViewById(R.id.im_avatar);
        tvPortalName = findViewById(R.id.tv_portal_name);
        tvPortalName1 = findViewById(R.id.tv_portal_name1);
        tvHotline = findViewById(R.id.tv_hotline);
        tvStatus = findViewById(R.id.tv_status);
        tvTime = findViewById(R.id.tv_time);
        btnMute = findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnEndCall = findViewById(R.id.btn_end);
        btnEndCall.setOnClickListener(this);
        btnDial = findViewById(R.id.btn_dial);
        btnDial.setOnClickListener(this);

        tvPortalName.setText(portal.getName());
        tvHotline.setText(hotline);

        btnSpeaker = findViewById(R.id.btn_speaker);
        btnSpeaker.setOnClickListener(this);
        // With isSpeaker false at start, the button opens in its speaker-off look; the audio
        // device callback and the click handler set it again later.
        btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
        btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 means something is close to the sensor, so the wake lock is held to
        // switch the screen off, and any other reading releases it; the isHeld checks stop a
        // second acquire or release.
        if (event.values[0] == 0) {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Both the ANSWERED signaling state and the CONNECTED media state can call this, in either
     * order, so the startTime guard makes the second caller return at once.
     */
    private void callStarted() {
        if (startTime > 0) {
            return;
        }

        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        // Once the call connects, the one-minute no-answer timeout must not end it.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        tvStatus.setText(R.string.outgoing_call);
        imNetwork.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        vibrator.vibrate(500);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTime.setText(Utils.getCallTime(System.currentTimeMillis(), startTime));
                    }
                });
            }
        };
        // Ticks at once and then each second, redrawing the elapsed time from startTime on the UI
        // thread.
        timer.schedule(timerTask, 0, 1000);

        statsTimer = new Timer();
        statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                // outgoingCall is static and set to null by endCall, so this null check skips polls
                // after the call ends.
                if (outgoingCall != null) {
                    outgoingCall.getStats(new MilatroCall.CallStatsListener() {
                        @Override
                        public void onCallStats(final MilatroCall.MilatroCallStats stats) {
                            Log.d("MilatroCall", "onCallStats: ");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkCallStats(stats);
                                }
                            });
                        }
                    });
                }
            }
        };
        // Asks for stats at once and then every 2 seconds; each result is handed to the UI thread,
        // where checkCallStats keeps the previous sample.
        statsTimer.schedule(statsTimerTask, 0, 2000);
    }

    /**
     * Works out bandwidth from the change in received bytes between two samples. For example, 5000
     * more bytes over a timestamp step of 2 gives 8 × 5000 / 2 = 20000.
     */
    private void checkCallStats(MilatroCall.MilatroCallStats stats) {
        double timestamp = stats.timeStamp / 1000;
        String statsText = " \n" +
                "callBytesReceived: " + stats.callBytesReceived + "\n" +
                "callPacketsLost: " + stats.callPacketsLost + "\n" +
                "callPacketsReceived: " + stats.callPacketsReceived + "\n" +
                "timeStamp: " + stats.timeStamp;
        Log.d("MilatroCallStats", statsText);
        // The first sample has nothing to compare with, so it only stores the base values and
        // leaves the icon as it is.
        if (mPrevCallTimestamp == 0) {
            mPrevCallTimestamp = timestamp;
            mPrevCallBytes = stats.callBytesReceived;
        } else {
            long bytes = stats.callBytesReceived;
            mCallBw = (long) ((8 * (bytes - mPrevCallBytes)) / (timestamp - mPrevCallTimestamp));
            mPrevCallTimestamp = timestamp;
            mPrevCallBytes = bytes;

            checkNetworkQuality();
        }
    }

    /**
     * Maps bandwidth to an icon: 0 or less shows no connection, under 15000 poor, 15000 to 25000
     * average, above 25000 and under 35000 good, and 35000 or more excellent.
     */
    private void checkNetworkQuality() {
        if (mCallBw <= 0) {
            imNetwork.setImageResource(R.drawable.signal_no_connect);
        } else if (mCallBw < 15 * 1000) {
            imNetwork.setImageResource(R.drawable.signal_poor);
        } else if (mCallBw >= 35 * 1000) {
            imNetwork.setImageResource(R.drawable.signal_exellent);
        } else if (mCallBw >= 15 * 1000 && mCallBw <= 25 * 1000) {
            imNetwork.setImageResource(R.drawable.signal_average);
        } else if (mCallBw >= 25 * 1000 && mCallBw < 35 * 1000) {
            imNetwork.setImageResource(R.drawable.signal_good);
        }

    }

    @Override
    public void onClick(View v) {
        // The end button works like the back key, computing a duration only when the call
        // connected; the dial button adds the keypad fragment or removes it if already shown.
        switch (v.getId()) {
            case R.id.btn_mute:
                isMute = !isMute;
                btnMute.setBackgroundResource(isMute ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                btnMute.setImageResource(isMute ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (outgoingCall != null)
                    outgoingCall.mute(isMute);
                break;
            case R.id.btn_end:
                long duration = 0;
                if (startTime > 0) {
                    duration = System.currentTimeMillis() - startTime;
                }
                tvStatus.setText(R.string.call_ended);
                endCall(duration, true);
                break;
            case R.id.btn_dial:
                // The "DIAL" tag is how a second press finds the keypad fragment that is already
                // open so it can close it.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIAL");
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up,
                        R.anim.slide_out_up);
                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                } else {
                    Fragment toFragment = new DialForCallFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_video_call", isVideoCall);
                    // The keypad gets the video flag and portal ID so it can act on the same
                    // portal as this call.
                    bundle.putString("portal_id", portal.getId());
                    toFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.v_fragment, toFragment, "DIAL");
                }
                fragmentTransaction.commit();
                break;
            case R.id.btn_speaker:
                // The choice is kept even without an audio manager, so the device callback can
                // apply it later.
                isSpeaker = !isSpeaker;
                btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                if (Common.audioManager != null) {
                    Common.audioManager.setSpeakerphoneOn(isSpeaker);
                }
                break;
        }
    }

    /**
     * Shared end path for the user, the timeout, remote end, busy, errors and other devices;
     * hangup is true only when this side ends the call, as the other paths learn of an end the
     * signaling already reported.
     */
    private void endCall(long duration, boolean hangup) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification with this fixed ID; onDestroy cancels the same ID.
        if (notificationManager != null)
            notificationManager.cancel(14101997);

        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }

        btnEndCall.setVisibility(View.INVISIBLE);
        imNetwork.setVisibility(View.INVISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The end tone plays here, and its completion listener releases it.
        if (endPlayer != null && !endPlayer.isPlaying()) {
            endPlayer.start();
        }

        // startTime is 0 when the call never connected; saveCallLog then logs it at the end time,
        // with its duration of 0.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();

            if (duration == 0) {
                duration = startTime - System.currentTimeMillis();
            }
        }

        // Resetting to 0 makes any later duration check treat the call as not connected, and lets
        // callStarted run again.
        startTime = 0;
        if (timer != null) {
            timer.cancel();
        }

        if (statsTimer != null) {
            statsTimer.cancel();
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        Common.isInCall = false;
        // Clears every entry in the shared call map, not only this portal's, along with the
        // in-call flag.
        Common.milatroCallmap.clear();

        // Stopping and clearing the shared audio manager means the next call screen builds a new
        // one in onCreate.
        if (Common.audioManager != null) {
            Common.audioManager.stop();
            Common.audioManager = null;
        }

        // With no call object, as after a refused permission or a second endCall, the screen
        // closes at once and no call log is written.
        if (outgoingCall == null) {
            finish();
        } else {
            if (outgoingCall != null && hangup) {
                outgoingCall.hangup();
            }
            // Clearing the static reference stops the stats task from polling a call that has
            // ended, and makes a later endCall finish at once instead of logging it again.
            outgoingCall = null;

            // The log is saved once, then finish waits 2 seconds, so the call-ended status and the
            // end tone are seen and heard before the screen closes.
            saveCallLog(duration);
            Utils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the call screen on its own: like the end button, it ends the call
        // with a hangup and passes the connected duration.
        long duration = 0;
        if (startTime > 0) {
            duration = System.currentTimeMillis() - startTime;
        }
        tvStatus.setText(R.string.call_ended);
        endCall(duration, true);
    }

    /**
     * Repeats the sensor, timer, player, wake lock and notification cleanup in case the activity
     * is destroyed without endCall running. The null checks make a second pass harmless.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Common.isInCall = false;

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }

        if (timer != null) {
            timer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (endPlayer != null) {
            endPlayer.release();
            endPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(14101997);
    }

    private void initCall() {
        // The client comes from the shared map, keyed by portal ID; the call below is built on it.
        milatroClient = Common.milatroClientMap.get(portal.getId());
        // This local start time, unlike the field, counts from setup rather than from connection,
        // and it drives the one-minute no-answer timeout.
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                long duration = System.currentTimeMillis() - startTime;
                // Ends only while still CALLING or RINGING after 60 seconds; for example, after 61
                // seconds of RINGING it hangs up with a duration of 0.
                if (duration > 60 * 1000 && (mSignalingState == MilatroCall.SignalingState.CALLING || mSignalingState == MilatroCall.SignalingState.RINGING)) {
                    // The timer is cancelled on its own thread before endCall is posted, so the
                    // task cannot fire again and post a second endCall.
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, true);
                        }
                    });
                }
            }
        };
        timeoutTimer.schedule(timeoutTimerTask, 0, 1000);

        // A fresh end-tone player is made for each call and is only started by endCall; its
        // completion listener and onDestroy both release it.
        endPlayer = MediaPlayer.create(this, R.raw.call_end);
        endPlayer.setVolume(1, 1);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        endPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                endPlayer.release();
                endPlayer = null;
            }
        });

        // The ringback tone loops until RINGING, until callStarted, or until endCall or onDestroy
        // stops and releases it.
        if (ringtonePlayer == null) {
            ringtonePlayer = MediaPlayer.create(this, R.raw.call_ringing);
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringtonePlayer.setVolume(1, 1);
            ringtonePlayer.setLooping(true);
        }
        if (!ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }

        // The caller is the client's own user ID and the callee is the formatted hotline. This
        // lookup expects a client already registered in Common.milatroClientMap under the portal
        // ID.
        outgoingCall = new MilatroCall(milatroClient, milatroClient.getUserId(), Utils.formatPhone(hotline));
        outgoingCall.setVideoCall(isVideoCall);
        // Each callback hops to the UI thread before it touches views, state fields or endCall.
        outgoingCall.setCallListener(new MilatroCall.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(final MilatroCall milatroCall, final MilatroCall.SignalingState signalingState, final String reason, final int sipCode, final String sipReason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored first so the timeout task and onMediaStateChange see the latest
                        // state.
                        mSignalingState = signalingState;
                        Log.d(TAG, "signalingState: " + signalingState);
                        switch (mSignalingState) {
                            case CALLING:
                                tvStatus.setText(R.string.calling);
                                break;
                            case RINGING:
                                tvStatus.setText(R.string.ringing);

                                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                    ringtonePlayer.stop();
                                    ringtonePlayer.release();
                                    ringtonePlayer = null;
                                }
                                break;
                            case ANSWERED:
                                tvStatus.setText(R.string.call_starting);
                                // An answer only starts the clock if media is already connected;
                                // if not, onMediaStateChange starts it when media connects.
                                if (mMediaState == MilatroCall.MediaState.CONNECTED) {
                                    callStarted();
                                }
                                break;
                            // A busy callee ends the call without a hangup and with a duration of
                            // 0.
                            case BUSY:
                                tvStatus.setText(R.string.busy);
                                endCall(0, false);
                                break;
                            case ENDED:
                                long duration = 0;
                                if (OutgoingCallActivity.this.startTime > 0) {
                                    duration = System.currentTimeMillis() - OutgoingCallActivity.this.startTime;
                                }
                                tvStatus.setText(R.string.call_ended);
                                // The duration comes from the field startTime, written with the
                                // class name because initCall's local startTime hides it; 0 if the
                                // call never connected.
                                endCall(duration, false);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(final MilatroCall milatroCall, final int code, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits a second before the error message and the end, without a hangup.
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utils.reportMessage(OutgoingCallActivity.this, getResources().getString(R.string.error_occured));
                                Log.d("MilatroOutgoing", "error: " + message);
                                endCall(0, false);
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onHandledOnAnotherDevice(final MilatroCall milatroCall, final MilatroCall.SignalingState signalingState, final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If another device answers, ends or rejects the call, this screen shows a
                        // message and ends without a hangup.
                        switch (signalingState) {
                            case ANSWERED:
                                Utils.reportMessage(OutgoingCallActivity.this, "This call is answered from another device.");
                                endCall(0, false);
                                break;
                            case ENDED:
                                Utils.reportMessage(OutgoingCallActivity.this, "This call is ended from another device.");
                                endCall(0, false);
                                break;
                            case BUSY:
                                Utils.reportMessage(OutgoingCallActivity.this, "This call is rejected from another device.");
                                endCall(0, false);
                                break;
                        }

                    }
                });
            }

            @Override
            public void onMediaStateChange(final MilatroCall milatroCall, final MilatroCall.MediaState mediaState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMediaState = mediaState;
                        // Starts the clock when media connects after an answer, which covers the
                        // order in which ANSWERED comes first.
                        if (mMediaState == MilatroCall.MediaState.CONNECTED && mSignalingState == MilatroCall.SignalingState.ANSWERED) {
                            callStarted();
                        }
                    }
                });
            }

            @Override
            public void onLocalStream(MilatroCall milatroCall) {

            }

            @Override
            public void onRemoteStream(MilatroCall milatroCall) {
            }

            @Override
            public void onCallInfo(MilatroCall milatroCall, JSONObject jsonObject) {
            }
        });
        outgoingCall.makeCall();
        // Shares the call under the portal ID after makeCall; endCall clears the whole map.
        Common.milatroCallmap.put(portal.getId(), outgoingCall);
    }

    /**
     * Writes one outgoing call-log row for this portal and hotline, with the duration in
     * milliseconds as a string.
     */
    private void saveCallLog(long duration) {
        // Reads the user ID from preferences, storing an empty string when it is missing.
        String userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(duration));
        // endCall has reset startTime by now: the call started the duration ago (now, for a call
        // that never connected).
        callLog.setDateTime(String.valueOf(System.currentTimeMillis() - duration));
        callLog.setHotline(Utils.formatHotline(hotline));
        callLog.setCallType("call_normal");
        callLog.setType("call_outgoing");

        databaseHandler.insertCallLog(callLog);
    }
}
