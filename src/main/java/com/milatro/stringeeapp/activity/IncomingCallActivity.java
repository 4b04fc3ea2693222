/*
 * Runs the screen for one incoming call: it takes the call and client for a portal from the shared
 * maps in Common, shows the ringing controls, and drives the call through answer, media connection
 * and end. onCreate wires the views, audio routing and proximity sensor, then initCall registers
 * the call listener, starts a 65-second ringing timeout and sends ringing; answer accepts the
 * call, and once media connects while answered, callStarted starts the duration clock and
 * bandwidth sampling. Every exit path (reject, end, back, remote end, error, another device or the
 * timeout) funnels into endCall, which tears down timers, locks and audio, writes a call log and
 * finishes two seconds later. mState, startTime and the static incomingCall are shared between
 * these paths and the timer threads.
 */
package com.milatro.stringeeapp.activity;

import android.Manifest;
import android.app.KeyguardManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.CallStatsListener;
import com.milatro.call.MilatroCall.MediaState;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.call.MilatroCall.MilatroCallStats;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.audio.MilatroAudioManager;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.NotifyUtils;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.fragment.DialForCallFragment;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener {

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_INCOMING_CALL = 1;

    private ImageButton btnDial, btnEndCall;
    private ImageButton btnSpeaker, btnMute;
    private ImageView imAvatar, imNetwork;
    private TextView tvPortalName, tvPhone, tvState, tvName2, tvPhone2, tvState2, tvTime;
    private View vRejectAnswer, vIncoming, vInCall;
    /**
     * timer refreshes the elapsed-time label, statsTimer samples call stats, and timeoutTimer ends
     * a call left ringing too long; each runs its task on its own background thread.
     */
    private Timer timer, statsTimer, timeoutTimer;
    private TimerTask timerTask, statsTimerTask, timeoutTimerTask;
    /**
     * Disabled in onCreate so the call shows over the lock screen, and re-enabled in endCall.
     */
    private KeyguardManager.KeyguardLock lock;
    private PowerManager powerManager;
    /**
     * Created only in answer(); afterwards the proximity sensor acquires and releases it, so
     * before answering, sensor events change nothing.
     */
    private PowerManager.WakeLock wakeLock;
    private Sensor mProximity;
    private SensorManager mSensorManager;
    /**
     * Static, so the call survives across instances of this activity; endCall nulls it after a
     * hangup, which makes later endCall invocations just finish.
     */
    private static MilatroCall incomingCall;
    private static MilatroClient milatroClient;
    private boolean isSpeaker = false;
    private boolean isMute = false;
    private boolean isVideoCall = false;
    private boolean isAnswer = false;
    private Vibrator vibrator;
    private Portal portal;
    private String userId, hotline;
    /**
     * Zero until media first connects after answering; callStarted uses a non-zero value to ignore
     * repeat connections, and endCall resets it to zero after logging.
     */
    private long startTime;
    private MediaPlayer endPlayer;
    private DatabaseHandler databaseHandler;
    /**
     * A zero timestamp means no stats sample has been taken yet, so the next sample only seeds
     * these fields.
     */
    private double mPrevCallTimestamp = 0;
    private long mPrevCallBytes = 0;
    /**
     * Last measured receive bandwidth in bits per second, read by checkNetworkQuality.
     */
    private long mCallBw = 0;
    /**
     * Starts as RINGING so the timeout task can fire; answer() and the signaling listener
     * overwrite it, and the timeout task reads it from its timer thread.
     */
    private SignalingState mState = SignalingState.RINGING;
    private MediaState mMediaState = MediaState.DISCONNECTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        databaseHandler = new DatabaseHandler(this);
        // An empty string is used when no user id has been stored.
        userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");

        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyManager.cancel(28011996);

        // The call and client are looked up by the portal_id extra; without extras, incomingCall
        // keeps whatever the static field already held.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String portalId = bundle.getString("portal_id");
            isAnswer = bundle.getBoolean("answer");
            incomingCall = Common.milatroCallmap.get(portalId);
            milatroClient = Common.milatroClientMap.get(portalId);
            portal = databaseHandler.getPortal(portalId, userId);
        }

        // No call for this portal: the activity closes before any layout, sensor or audio setup
        // happens.
        if (incomingCall == null) {
            finish();
            return;
        }

        // Video calls start on the loudspeaker and voice calls on the earpiece.
        isSpeaker = incomingCall.isVideoCall();
        isVideoCall = incomingCall.isVideoCall();
        setContentView(R.layout.activity_incoming_call);

        Common.isInCall = true;

        // These window flags wake the screen and show the activity above the lock screen; endCall
        // clears the same set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        lock.disableKeyguard();

        // API 27 and above use the activity methods as well as the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        hotline = Utils.formatHotline(incomingCall.getFrom());

        tvPortalName = findViewById(R.id.tv_portal_name);
        tvState = findViewById(R.id.tv_status);
        tvState.setText(R.string.incoming_call);
        btnMute = findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnEndCall = findViewById(R.id.btn_end);
        btnEndCall.setOnClickListener(this);
        btnDial = findViewById(R.id.btn_dial);
        btnDial.setOnClickListener(this);
        findViewById(R.id.btn_answer).setOnClickListener(this);
        findViewById(R.id.btn_reject).setOnClickListener(this);
        imNetwork = findViewById(R.id.im_network);
        vRejectAnswer = findViewById(R.id.v_reject_answer);
        imAvatar = findViewById(R.id.im_avatar);
        tvPhone = findViewById(R.id.tv_phone);
        tvName2 = findViewById(R.id.tv_name2);
        tvPhone2 = findViewById(R.id.tv_phone2);
        tvState2 = findViewById(R.id.tv_status2);
        tvTime = findViewById(R.id.tv_time);
        vIncoming = findViewById(R.id.v_incoming);
        vInCall = findViewById(R.id.v_incall);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnSpeaker.setOnClickListener(this);
        // When isSpeaker is true the button uses btn_ic_selector and the black speaker-on icon,
        // otherwise the selected selector and the white speaker-off icon; the same pairing is
        // repeated wherever the speaker state changes.
        btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
        btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);

        tvPortalName.setText(portal.getName());
        tvPhone.setText(hotline);
        tvName2.setText(portal.getName());
        tvPhone2.setText(hotline);

        // Only one audio manager is shared through Common; it is created here only if none exists,
        // and endCall stops it and clears it so the next call builds a fresh one.
        if (Common.audioManager == null) {
            Common.audioManager = MilatroAudioManager.create(this);
            Common.audioManager.start((audioDevice, availableAudioDevices) -> {
                // Speaker and earpiece routes honour the user's speaker choice; a Bluetooth or
                // wired headset forces the loudspeaker off and locks the toggle until the route
                // changes back.
                switch (audioDevice) {
                    case SPEAKER_PHONE:
                    case EARPIECE:
                        btnSpeaker.setClickable(true);
                        Common.audioManager.setSpeakerphoneOn(isSpeaker);
                        btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                        btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                        break;
                    case BLUETOOTH:
                    case WIRED_HEADSET:
                        btnSpeaker.setClickable(false);
                        Common.audioManager.setSpeakerphoneOn(false);
                        btnSpeaker.setBackgroundResource(R.drawable.btn_ic_selected_selector);
                        btnSpeaker.setImageResource(R.drawable.ic_speaker_off_white);
                        break;
                }
                Log.d("MilatroAudioManager", "onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + audioDevice);
            });
        }

        endPlayer = MediaPlayer.create(this, R.raw.call_end);
        endPlayer.setVolume(1.0f, 1.0f);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The end tone releases its own player after playing once, and the field is nulled so
        // endCall will not start a released player.
        endPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                endPlayer.release();
                endPlayer = null;
            }
        });

        // initCall runs before the permission check, so the ringing signal and the ringing timeout
        // start even while the permission dialog is showing.
        initCall();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            // If the microphone permission is missing, onCreate stops here: auto-answer and the
            // call notification wait for onRequestPermissionsResult, which also handles a denial.
            if (!listPermissionsNeeded.isEmpty()) {
                String[] strings = new String[listPermissionsNeeded.size()];
                for (int i = 0; i < listPermissionsNeeded.size(); i++) {
                    strings[i] = listPermissionsNeeded.get(i);
                }
                ActivityCompat.requestPermissions(this, strings, REQUEST_PERMISSION_INCOMING_CALL);
                return;
            }
        }

        // The answer extra lets the caller of this activity accept the call straight away.
        if (isAnswer) {
            answer();
        }

        NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(incomingCall.getFrom()), getIntent());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reject:
                (incomingCall.isVideoCall() ? tvState : tvState2).setText(R.string.call_ended);
                vRejectAnswer.setVisibility(View.GONE);
                // Reject hangs up with zero duration and is logged as rejected, not missed.
                endCall(0, true, false, true);
                break;

            case R.id.btn_answer:
                answer();
                break;

            case R.id.btn_mute:
                // The flag flips before the call is told, so the button shows the new state even
                // when the call is already gone.
                isMute = !isMute;
                btnMute.setBackgroundResource(isMute ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                btnMute.setImageResource(isMute ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (incomingCall != null) {
                    incomingCall.mute(isMute);
                }
                break;

            case R.id.btn_end:
                tvState.setText(R.string.call_ended);
                // Duration is the time since media connected, or zero if the call never connected.
                endCall(startTime > 0 ? System.currentTimeMillis() - startTime : 0, true, false, false);
                break;

            case R.id.btn_dial:
                // The dial pad is toggled: an existing fragment tagged DIAL is removed, otherwise
                // a new one is added with the call type and portal id.
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragmentByTag = fragmentManager.findFragmentByTag("DIAL");
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);

                if (fragmentByTag != null) {
                    transaction.remove(fragmentByTag);
                } else {
                    DialForCallFragment fragment = new DialForCallFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_video_call", isVideoCall);
                    bundle.putString("portal_id", portal.getId());
                    fragment.setArguments(bundle);
                    transaction.add(R.id.v_fragment, fragment, "DIAL");
                }

                transaction.commit();
                break;

            case R.id.btn_speaker:
                isSpeaker = !isSpeaker;
                btnSpeaker.setBackgroundResource(isSpeaker ? R.drawable.btn_ic_selector : R.drawable.btn_ic_selected_selector);
                btnSpeaker.setImageResource(isSpeaker ? R.drawable.ic_speaker_on_black : R.drawable.ic_speaker_off_white);
                if (Common.audioManager != null) {
                    Common.audioManager.setSpeakerphoneOn(isSpeaker);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        tvState.setText(R.string.call_ended);
        if (tvState2 != null) {
            tvState2.setText(R.string.call_ended);
        }
        long callTime = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        // Leaving by back hangs up; a call that never connected is logged as missed.
        endCall(callTime, true, callTime == 0, false);
    }

    private void answer() {
        // Cancelling the timeout first stops it from ending a call the user has just accepted.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The constant is used as is on API 21 and above; on older versions the value is read from
        // the PowerManager field by reflection, and if that lookup throws the constant stays.
        int proximityScreenOffWakeLock = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                proximityScreenOffWakeLock = field.getInt(null);
            } catch (Exception e) {
                //ignore
            }
        }
        wakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, getLocalClassName());
        // The lock is held from answering until endCall or until the proximity sensor reports the
        // phone moved away.
        wakeLock.acquire();

        // Setting ANSWERED here also lets onMediaStateChange start the call clock when media
        // connects.
        mState = SignalingState.ANSWERED;
        if (Common.ringtone != null) {
            if (Common.ringtone.isPlaying()) {
                Common.ringtone.stop();
                Common.ringtone = null;
            }
        }
        tvState.setText(R.string.call_starting);
        vInCall.setVisibility(View.VISIBLE);
        vIncoming.setVisibility(View.GONE);
        vRejectAnswer.setVisibility(View.GONE);
        // The call is answered 500 ms after the UI switches; the null check covers endCall having
        // cleared the call during that delay.
        Utils.postDelayed(() -> {
            if (incomingCall != null) {
                incomingCall.answer();
            }
        }, 500);
    }

    private void callStarted() {
        // Media can report CONNECTED more than once; a set startTime means timers already run, so
        // repeats return here.
        if (startTime > 0) return;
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
        // The elapsed-time label updates every second from startTime, posted to the UI thread
        // because TimerTask runs on a background thread.
        timer.schedule(timerTask, 0, 1000);
        statsTimer = new Timer();
        statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (incomingCall != null) {
                    // Stats are requested every 2 seconds and handled on the UI thread, since
                    // checkCallStats touches views and the bandwidth fields.
                    incomingCall.getStats(new CallStatsListener() {
                        @Override
                        public void onCallStats(final MilatroCallStats milatroCallStats) {
                            Log.d("MilatroCall", "onCallStats: ");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkCallStats(milatroCallStats);
                                }
                            });
                        }
                    });
                }
            }
        };

        statsTimer.schedule(statsTimerTask, 0, 2000);
    }

    /**
     * Bandwidth comes from two consecutive samples: the bytes received between them, times 8, over
     * the seconds between them. For example, 5000 more bytes over 2 seconds gives 8 × 5000 / 2 =
     * 20000 bits per second.
     */
    private void checkCallStats(MilatroCallStats stats) {
        double timestamp = stats.timeStamp / 1000;
        // The first sample only stores the baseline; no quality icon is set until the second one.
        if (mPrevCallTimestamp == 0) {
            mPrevCallTimestamp = timestamp;
            mPrevCallBytes = stats.callBytesReceived;
        } else {
            mCallBw = (long) ((8 * (stats.callBytesReceived - mPrevCallBytes)) / (timestamp - mPrevCallTimestamp));

            mPrevCallTimestamp = timestamp;
            mPrevCallBytes = stats.callBytesReceived;

            checkNetworkQuality();
        }
    }

    /**
     * Bands: zero or less shows no connection, below 15000 poor, 15000 to 25000 average, above
     * 25000 and below 35000 good, and 35000 or more excellent. Because the average branch comes
     * first, exactly 25000 shows average.
     */
    private void checkNetworkQuality() {
        if (mCallBw <= 0) {
            imNetwork.setImageResource(R.drawable.signal_no_connect);
        } else if (mCallBw < 15000) {
            imNetwork.setImageResource(R.drawable.signal_poor);
        } else if (mCallBw >= 35000) {
            imNetwork.setImageResource(R.drawable.signal_exellent);
        } else if (mCallBw >= 15000 && mCallBw <= 25000) {
            imNetwork.setImageResource(R.drawable.signal_average);
        } else if (mCallBw >= 25000 && mCallBw < 35000) {
            imNetwork.setImageResource(R.drawable.signal_good);
        }
    }

    /**
     * duration is in milliseconds, hangup decides whether the call is hung up here or was already
     * ended remotely, and missed overrides rejected when the log type is chosen.
     */
    private void endCall(long duration, boolean hangup, boolean missed, boolean rejected) {
        // A call already cleared by an earlier endCall has nothing left to tear down, so the
        // activity just closes.
        if (incomingCall == null) {
            finish();
            return;
        }
        // Controls and the network icon are hidden at once, because the screen stays up for two
        // more seconds before finishing.
        btnEndCall.setVisibility(View.INVISIBLE);
        vRejectAnswer.setVisibility(View.INVISIBLE);
        imNetwork.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (lock != null) {
            lock.reenableKeyguard();
        }
        if (Common.ringtone != null) {
            if (Common.ringtone.isPlaying()) {
                Common.ringtone.stop();
                Common.ringtone = null;
            }
        }

        if (endPlayer != null && !endPlayer.isPlaying()) {
            endPlayer.start();
        }

        // A call that never connected has no start time, so the current time is used as the logged
        // date.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            if (duration == 0) {
                duration = startTime - System.currentTimeMillis();
            }
        }

        // The log is written before startTime is reset, so it records the start time or the end
        // time set just above.
        saveCallLog(duration, missed, rejected);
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

        // Only a local hangup clears the call, so a remotely ended call remains set until the
        // activity finishes.
        if (incomingCall != null) {
            if (hangup) {
                incomingCall.hangup();
                incomingCall = null;
            }
        }

        Common.isInCall = false;
        // The whole call map is cleared, not only this portal's entry.
        Common.milatroCallmap.clear();
        if (Common.audioManager != null) {
            Common.audioManager.stop();
            Common.audioManager = null;
        }

        // The delay keeps the ended state on screen while the end tone plays before the activity
        // closes.
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Sets up the ringing timeout and the call listener, then tells the call that this device is
     * ringing.
     */
    private void initCall() {
        final long callStartTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // After 65 seconds still in RINGING the call is hung up and logged as missed; the
                // timer cancels itself first so it cannot fire again, and endCall runs on the UI
                // thread.
                if (time - callStartTime > 65000L && mState == SignalingState.RINGING) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, true, true, false);
                        }
                    });
                }
            }
        };
        timeoutTimer.schedule(timeoutTimerTask, 0, 1000);

        incomingCall.setCallListener(new MilatroCall.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(final MilatroCall milatroCall, final SignalingState signalingState, String reason, int sipCode, String sipReason) {
                runOnUiThread(() -> {
                    // mState is updated on the UI thread; any signaling state is stored, but only
                    // ENDED and BUSY end the call here.
                    mState = signalingState;
                    long callTime = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
                    if (signalingState == SignalingState.ENDED || signalingState == SignalingState.BUSY) {
                        tvState.setText(R.string.call_ended);
                        if (tvState2 != null) {
                            tvState2.setText(R.string.call_ended);
                        }
                        vRejectAnswer.setVisibility(View.GONE);
                        // The remote side already ended the call, so no hangup is sent; zero
                        // elapsed time means it never connected and is logged as missed.
                        endCall(callTime, false, callTime == 0, false);
                    }
                });
            }

            @Override
            public void onMediaStateChange(final MilatroCall milatroCall, final MediaState mediaState) {
                // Stored before switching threads, while the start check itself runs on the UI
                // thread.
                mMediaState = mediaState;
                runOnUiThread(() -> {
                    // The clock starts only when media connects after this side answered; a
                    // connection while still ringing starts nothing.
                    if (mediaState == MediaState.CONNECTED && mState == SignalingState.ANSWERED) {
                        callStarted();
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
            public void onCallInfo(MilatroCall call, JSONObject jsonObject) {

            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState
                    signalingState, String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If another device answered, ended or was busy for this call, this screen
                        // shows that, ends without hanging up and logs the call as missed.
                        switch (signalingState) {
                            case ENDED:
                            case ANSWERED:
                            case BUSY:
                                tvState.setText(R.string.handle_on_another_device);
                                if (tvState2 != null) {
                                    tvState2.setText(R.string.handle_on_another_device);
                                }
                                vRejectAnswer.setVisibility(View.GONE);
                                endCall(0, false, true, false);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(MilatroCall milatroCall, int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an error the call ends without a hangup and is logged as missed,
                        // unless endCall already cleared it.
                        if (incomingCall != null) {
                            endCall(0, false, true, false);
                        }
                    }
                });
            }
        });

        incomingCall.ringing(new StatusListener() {
            @Override
            public void onSuccess() {

            }
        });
    }

    private void saveCallLog(long duration, boolean isMissed, boolean rejected) {
        // A separate handler is made for the insert rather than the one created in onCreate.
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        // Duration and date are stored as strings of milliseconds.
        callLog.setCallDuration(String.valueOf(duration));
        callLog.setDateTime(String.valueOf(startTime));
        callLog.setHotline(Utils.formatHotline(hotline));
        callLog.setCallType("call_normal");

        // A missed call also posts a missed-call notification with the portal name.
        if (isMissed) {
            callLog.setType("call_missed");
            NotifyUtils.notifyMissedCall(this, portal.getName());
        } else {
            callLog.setType(rejected ? "call_rejected" : "call_incoming");
        }
        databaseHandler.insertCallLog(callLog);
    }

    /**
     * Clears the in-call flag and unregisters the sensor even when the activity closes without
     * endCall.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Common.isInCall = false;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(14101997);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission counts as granted only if results are non-empty and every entry is granted;
        // an empty result, as when the request is interrupted, counts as denied.
        boolean isGranted = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                } else {
                    isGranted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            case REQUEST_PERMISSION_INCOMING_CALL: {
                // On denial the user is told recording is required, the ringtone stops, and one
                // second later the call is hung up and logged as missed.
                if (!isGranted) {
                    Utils.reportMessage(this, getResources().getString(R.string.recording_required));
                    if (Common.ringtone != null) {
                        if (Common.ringtone.isPlaying()) {
                            Common.ringtone.stop();
                            Common.ringtone = null;
                        }
                    }
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, true, true, false);
                        }
                    }, 1000);
                } else {
                    if (isAnswer) {
                        answer();
                    }
                    NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(incomingCall.getFrom()), getIntent());
                }
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of zero means something is close to the sensor, so the wake lock is acquired
        // to turn the screen off during the call; any other reading releases it so the screen
        // comes back.
        if (event.values[0] == 0.0) {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
