/*
 * Runs one incoming video call screen from ringing to hang-up. onCreate looks up the call and
 * client for the intent's portal id in Common's maps, builds the UI and starts shared audio
 * routing. initCall then installs a 65-second ring timeout, registers the SDK call listener and
 * sends the ringing signal. Answering comes from the answer button, or happens automatically when
 * the intent carries the answer flag, but only once audio and camera permissions are held. When
 * signaling is ANSWERED and media is CONNECTED, callStarted starts duration tracking and a stats
 * poll that drives the signal icon; timeout, errors, remote end, and the user's end, reject and
 * back actions all go through endCall, which logs the call, tears down timers and shared audio,
 * and finishes the activity.
 */
package com.milatro.stringeeapp.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.audio.MilatroAudioManager;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.NotifyUtils;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class IncomingVideoCallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so the call reference is shared across instances of this activity and read from
     * timer and listener callbacks; endCall sets it to null after sending hangup.
     */
    private static MilatroCall2 incomingCall2;
    private static MilatroClient milatroClient;

    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_INCOMING_CALL = 1;

    private TextView tvPortalName1;
    private TextView tvHotline;
    private TextView tvState;
    private TextView tvPortalName;
    private TextView tvState2;
    private ImageView imNetwork;
    private ImageButton btnEndCall;
    private ImageButton btnEndcall2;
    private ImageButton btnCamera;

    private View vControl;
    private View vIncoming;
    private FrameLayout vLocal;
    private FrameLayout vRemote;
    private View vBtnEndCall;
    private LinearLayout vStatus;
    private ImageButton btnMute;

    private Portal portal;
    private String hotline;
    private String userId;
    /**
     * Wall-clock milliseconds at which media first connected; zero means the call never started,
     * which is what makes duration 0 and marks calls as missed.
     */
    private long startTime;
    private TimerTask timerTask;
    private Timer timer;
    private boolean isMute = false;
    private boolean isVideoOn = true;
    private boolean isMirror = true;
    private Vibrator vibrator;
    private MediaPlayer endPlayer;
    private boolean isAnswer = false;
    private TimerTask statsTimerTask;
    private Timer statsTimer;
    /**
     * Previous stats sample used by checkCallStats; a timestamp of zero means no baseline sample
     * has been taken yet.
     */
    private double mPrevCallTimestamp = 0;
    private long mPrevCallBytes = 0;
    /**
     * Last computed receive bitrate, read by checkNetworkQuality to choose the signal icon.
     */
    private long mCallBw = 0;
    /**
     * Starts as RINGING so the ring timeout can fire before any signaling event arrives; answer()
     * sets it to ANSWERED locally.
     */
    private MilatroCall2.SignalingState mState = MilatroCall2.SignalingState.RINGING;
    private MilatroCall2.MediaState mMediaState = MilatroCall2.MediaState.DISCONNECTED;
    private TimerTask timeoutTimerTask;
    private Timer timeoutTimer;

    private DatabaseHandler databaseHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHandler = new DatabaseHandler(this);
        userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a pending notification with this id before the call screen takes over.
        notificationManager.cancel(28011996);

        Bundle extras = getIntent().getExtras();
        // The call and the client are both looked up by the portal id from the intent; the portal
        // row is read from the local database for the stored user id.
        if (extras != null) {
            String portalId = extras.getString("portal_id");
            isAnswer = extras.getBoolean("answer");
            incomingCall2 = Common.milatroCall2map.get(portalId);
            milatroClient = Common.milatroClientMap.get(portalId);
            portal = databaseHandler.getPortal(portalId, userId);
        }
        // Without a matching call the activity closes before any layout is inflated or shared
        // state is touched.
        if (incomingCall2 == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_call);
        // Set here and cleared again in both endCall and onDestroy.
        Common.isInCall = true;
        // These window flags, plus setShowWhenLocked and setTurnScreenOn on API 27 and later, let
        // the call screen appear over the lock screen and wake the display; endCall clears the
        // same flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        hotline = Utils.formatHotline(incomingCall2.getFrom());

        tvPortalName = findViewById(R.id.tv_portal_name);
        tvState = findViewById(R.id.tv_status);
        tvState.setText(R.string.incoming_call);
        btnMute = findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnEndCall = findViewById(R.id.btn_end);
        btnEndCall.setOnClickListener(this);

        btnEndcall2 = findViewById(R.id.btn_end2);
        btnEndcall2.setOnClickListener(this);

        ImageButton btnAnswer = findViewById(R.id.btn_answer);
        btnAnswer.setOnClickListener(this);

        ImageButton btnReject = findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(this);

        imNetwork = findViewById(R.id.im_network);

        vIncoming = findViewById(R.id.v_incoming);
        vControl = findViewById(R.id.v_control);
        vLocal = findViewById(R.id.v_local);
        vRemote = findViewById(R.id.v_remote);
        vBtnEndCall = findViewById(R.id.v_btn_end);
        ImageButton btnSwitch = findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(this);
        btnCamera = findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(this);

        tvPortalName.setText(portal.getName());

        // Starts in the incoming layout with the in-call controls hidden; answer() swaps the two.
        vControl.setVisibility(View.GONE);
        vIncoming.setVisibility(View.VISIBLE);

        tvPortalName1 = findViewById(R.id.tv_portal_name1);
        tvPortalName1.setText(portal.getName());
        vStatus = findViewById(R.id.v_status);
        tvHotline = findViewById(R.id.tv_hotline);
        tvHotline.setText(hotline);

        // The audio manager is shared through Common and created only when none exists; endCall
        // stops it and sets it back to null, so the next call creates a fresh one.
        if (Common.audioManager == null) {
            Common.audioManager = MilatroAudioManager.create(this);
            Common.audioManager.start(new MilatroAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(MilatroAudioManager.AudioDevice selectedAudioDevice, Set<MilatroAudioManager.AudioDevice> availableAudioDevices) {
                    // Earpiece and speaker selections both turn speakerphone on, while wired
                    // headset and Bluetooth turn it off.
                    switch (selectedAudioDevice) {
                        case EARPIECE:
                            Common.audioManager.setSpeakerphoneOn(true);
                            break;
                        case SPEAKER_PHONE:
                            Common.audioManager.setSpeakerphoneOn(true);
                            break;
                        case WIRED_HEADSET:
                            Common.audioManager.setSpeakerphoneOn(false);
                            break;
                        case BLUETOOTH:
                            Common.audioManager.setSpeakerphoneOn(false);
                            break;
                    }
                    Log.d("MilatroAudioManager", "onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + selectedAudioDevice);
                }
            });
        }

        // Plays the end tone once from endCall; the completion listener releases the player and
        // nulls the field, so endCall's null check never starts a released player.
        endPlayer = MediaPlayer.create(this, R.raw.call_end);
        endPlayer.setVolume(1, 1);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        endPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                endPlayer.release();
                endPlayer = null;
            }
        });

        // initCall runs before the permission check, so the ring timeout and call listener are
        // active even while the permission dialog is showing.
        initCall();

        // When audio or camera permission is missing, onCreate returns before answering and before
        // showing the call notification; onRequestPermissionsResult does both once granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> mPermissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(Manifest.permission.CAMERA);
            }

            if (mPermissions.size() > 0) {
                String[] newPermission = new String[mPermissions.size()];
                for (int i = 0; i < mPermissions.size(); i++) {
                    newPermission[i] = mPermissions.get(i);
                }
                ActivityCompat.requestPermissions(this, newPermission, REQUEST_PERMISSION_INCOMING_CALL);
                return;
            }
        }
        // isAnswer comes from the launching intent; when it is false the user must press the
        // answer button.
        if (isAnswer) {
            answer();
        }

        NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(incomingCall2.getFrom()), getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the in-call flag on every destroy, including when the activity closes without
        // going through endCall.
        Common.isInCall = false;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(14101997);
        }
    }

    private void initCall() {
        // Captured once, so each timer tick measures time since initCall rather than since the
        // previous tick.
        final long callStartTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // Ticks every second from time zero. The first tick past 65 000 ms with the call
                // still RINGING cancels the timer and ends the call as missed with hangup: a tick
                // at 65 400 ms ends it, one at 64 900 ms does not. After answer() the state is no
                // longer RINGING, and answer() also cancels the timer.
                if (timestamp - callStartTime > 65 * 1000) {
                    if (mState == MilatroCall2.SignalingState.RINGING) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                        // endCall changes views and window flags, so it is posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                endCall(0, true, true, false);
                            }
                        });
                    }
                }
            }
        };
        timeoutTimer.schedule(timeoutTimerTask, 0, 1000);

        incomingCall2.setCallListener(new MilatroCall2.MilatroCallListener() {
            @Override
            public void onError(MilatroCall2 milatroCall, int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends locally without sending hangup and without marking the call missed;
                        // the null check skips the work when endCall has already cleared the call.
                        if (incomingCall2 != null) {
                            endCall(0, false, true, false);
                        }
                    }
                });
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall2 milatroCall, final MilatroCall2.SignalingState signalingState, String description) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any of these three states means the call was handled on another device,
                        // so the screen shows that and ends without hanging up; all other states
                        // are ignored.
                        switch (signalingState) {
                            case ENDED:
                            case BUSY:
                            case ANSWERED:
                                tvState.setText(R.string.handle_on_another_device);
                                if (tvState2 != null) {
                                    tvState2.setText(R.string.handle_on_another_device);
                                }
                                endCall(0, false, true, false);
                                break;

                        }
                    }
                });
            }

            @Override
            public void onLocalStream(MilatroCall2 milatroCall) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces whatever sits in the local frame with the SDK's renderer and
                        // applies the current mirror setting, which btn_switch toggles.
                        SurfaceViewRenderer localView = milatroCall.getLocalView();
                        vLocal.removeAllViews();
                        vLocal.addView(localView);
                        milatroCall.renderLocalView(true);
                        milatroCall.getLocalView().setMirror(isMirror);
                    }
                });
            }

            @Override
            public void onRemoteStream(MilatroCall2 milatroCall) {
            }

            @Override
            public void onCallInfo(MilatroCall2 milatroCall, JSONObject jsonObject) {

            }

            @Override
            public void onMediaStateChange(MilatroCall2 milatroCall, final MilatroCall2.MediaState mediaState) {
                // Stored before posting to the UI thread. callStarted runs only when media is
                // CONNECTED and signaling is already ANSWERED, so media connecting while the call
                // still rings does not start it.
                mMediaState = mediaState;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("MilatroInComing", "mediaState: " + mediaState);
                        if (mediaState == MilatroCall2.MediaState.CONNECTED && mState == MilatroCall2.SignalingState.ANSWERED) {
                            callStarted();
                        }
                    }
                });
            }

            @Override
            public void onSignalingStateChange(MilatroCall2 milatroCall, final MilatroCall2.SignalingState signalingState, String reason, int sipCode, String sipReason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Signaling state is written only on the UI thread, where answer() also
                        // writes it.
                        mState = signalingState;
                        Log.d("MilatroInComing", "signalingState: " + signalingState);
                        // On remote end or busy, a call that never started has duration 0 and is
                        // logged as missed; otherwise the time since callStarted is logged. No
                        // hangup is sent because the other side has already ended the call.
                        if (mState == MilatroCall2.SignalingState.ENDED || mState == MilatroCall2.SignalingState.BUSY) {
                            tvState.setText(R.string.call_ended);
                            if (tvState2 != null) {
                                tvState2.setText(R.string.call_ended);
                            }
                            long duration = 0;
                            if (startTime > 0) {
                                duration = System.currentTimeMillis() - startTime;
                            }
                            endCall(duration, false, duration == 0, false);
                        }
                    }
                });
            }
        });

        // Tells the caller that this device is ringing; a failure is only logged and does not end
        // the call.
        incomingCall2.ringing(new StatusListener() {
            @Override
            public void onSuccess() {
                Log.d("MilatroIncoming", "send ringing success");
            }

            @Override
            public void onError(MilatroError error) {
                super.onError(error);
                Log.d("MilatroIncoming", "send ringing error: " + error.getMessage());
            }
        });
    }

    /**
     * Shared end path. remote decides whether hangup is sent, while missed and reject choose the
     * call-log type. Every caller runs it on the UI thread because it changes views and window
     * flags.
     */
    private void endCall(long callDuration, boolean remote, boolean missed, boolean reject) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        vIncoming.setVisibility(View.GONE);
        vControl.setVisibility(View.GONE);
        imNetwork.setVisibility(View.GONE);

        // Stops the ringtone if it is still playing, so an unanswered call goes quiet when it
        // ends.
        if (Common.ringtone != null && Common.ringtone.isPlaying()) {
            Common.ringtone.stop();
            Common.ringtone = null;
        }
        if (endPlayer != null && !endPlayer.isPlaying()) {
            endPlayer.start();
        }
        // When the call never started, startTime is set to now so the saved log entry still
        // carries a date.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            if (callDuration == 0) {
                callDuration = startTime - System.currentTimeMillis();
            }
        }

        // Logged before startTime is reset, because saveCallLog reads startTime as the entry's
        // date.
        saveCallLog(callDuration, missed, reject);

        startTime = 0;
        // All three timers are cancelled so no tick, stats poll or timeout fires after the call is
        // over; each may be null if it was never created.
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
        // Clears every entry in the shared call map, not only this portal's entry.
        Common.milatroCall2map.clear();
        if (Common.audioManager != null) {
            Common.audioManager.stop();
            Common.audioManager = null;
        }
        // If the call was already cleared by an earlier endCall that sent hangup, the activity
        // finishes at once.
        if (incomingCall2 == null) {
            finish();
            return;
        }
        // Only the local actions (end, reject, back, ring timeout, denied permission) pass remote
        // as true and send hangup; endings driven by the listener leave the SDK call alone.
        if (incomingCall2 != null && remote) {
            incomingCall2.hangup();
            incomingCall2 = null;
        }

        // Finishing is delayed by 2 s so the ended status is seen and the end tone heard.
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Writes one video call-log entry. missed takes priority over reject, so a call passed both
     * flags is stored as missed; a missed entry also posts a missed-call notification with the
     * portal name. The date is startTime, which endCall sets to a non-zero value before calling
     * this.
     */
    private void saveCallLog(long callDuration, boolean missed, boolean reject) {
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(callDuration));
        callLog.setDateTime(String.valueOf(startTime));
        callLog.setHotline(Utils.formatHotline(hotline));
        callLog.setCallType("call_video");
        if (missed) {
            callLog.setType("call_missed");
            NotifyUtils.notifyMissedCall(this, portal.getName());
        } else {
            if (reject) {
                callLog.setType("call_rejected");
            } else {
                callLog.setType("call_incoming");
            }
        }
        databaseHandler.insertCallLog(callLog);
    }

    /**
     * Runs once per call: the startTime guard turns any later CONNECTED event into a no-op.
     */
    private void callStarted() {
        if (startTime > 0) {
            return;
        }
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
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);
        tvState.setText(R.string.milatro_video);

        // Polls call stats every 2 s while incomingCall2 is set; results arrive on the SDK's
        // thread and are moved to the UI thread before the icon is updated.
        statsTimer = new Timer();
        statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (incomingCall2 != null)
                    incomingCall2.getStats(new MilatroCall2.CallStatsListener() {
                        @Override
                        public void onCallStats(final MilatroCall2.MilatroCallStats milatroCallStats) {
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
        };

        statsTimer.schedule(statsTimerTask, 0, 2000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shrinks the local preview to a 120 by 180 dp corner window with a 30 dp top and
                // 20 dp right margin, converted to pixels for this screen, then puts the remote
                // renderer in the full frame.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vLocal.getLayoutParams();
                params.width = Utils.dpToPx(IncomingVideoCallActivity.this, 120);
                params.height = Utils.dpToPx(IncomingVideoCallActivity.this, 180);
                params.setMargins(0, Utils.dpToPx(IncomingVideoCallActivity.this, 30), Utils.dpToPx(IncomingVideoCallActivity.this, 20), 0);

                vLocal.setLayoutParams(params);

                vRemote.removeAllViews();
                vRemote.addView(incomingCall2.getRemoteView());
                incomingCall2.renderRemoteView(false);

                // Tapping the remote video shows or hides the control bar.
                incomingCall2.getRemoteView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vControl.getVisibility() == View.VISIBLE) {
                            vControl.setVisibility(View.GONE);
                        } else {
                            vControl.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private void checkCallStats(MilatroCall2.MilatroCallStats stats) {
        // The first sample only records a baseline. Each later sample gives bitrate =
        // received-byte delta × 8 divided by the delta of timeStamp/1000. For example, bytes going
        // from 100 000 to 110 000 over a scaled delta of 2 give 80 000 / 2 = 40 000.
        double callTimestamp = stats.timeStamp / 1000;
        if (mPrevCallTimestamp == 0) {
            mPrevCallTimestamp = callTimestamp;
            mPrevCallBytes = stats.callBytesReceived;
        } else {
            double bytesNow = stats.callBytesReceived;
            double bitRate = (bytesNow - mPrevCallBytes) * 8;
            mCallBw = (long) (bitRate / (callTimestamp - mPrevCallTimestamp));
            mPrevCallTimestamp = callTimestamp;
            mPrevCallBytes = stats.callBytesReceived;
            checkNetworkQuality();
        }
    }

    private void checkNetworkQuality() {
        // Branches are checked in order: 0 or less gives no connection, below 15 000 gives poor,
        // 35 000 or more gives excellent, 15 000 to 25 000 gives average, and the rest up to 35
        // 000 gives good. Exactly 25 000 matches the average branch first, and the 40 000 from the
        // example above shows excellent.
        if (mCallBw <= 0) {
            imNetwork.setImageResource(R.drawable.signal_no_connect);
        } else if (mCallBw < 15_000) {
            imNetwork.setImageResource(R.drawable.signal_poor);
        } else if (mCallBw >= 35_000) {
            imNetwork.setImageResource(R.drawable.signal_exellent);
        } else if (mCallBw >= 15_000 && mCallBw <= 25_000) {
            imNetwork.setImageResource(R.drawable.signal_average);
        } else if (mCallBw >= 25_000 && mCallBw < 35_000) {
            imNetwork.setImageResource(R.drawable.signal_good);
        }
    }

    /**
     * Stops the ring timeout and marks the call ANSWERED before the SDK confirms it, so
     * callStarted can fire as soon as media connects. It then stops the ringtone and switches to
     * the in-call layout.
     */
    private void answer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (incomingCall2 != null) {
            mState = MilatroCall2.SignalingState.ANSWERED;

            if (Common.ringtone != null && Common.ringtone.isPlaying()) {
                Common.ringtone.stop();
                Common.ringtone = null;
            }

            vBtnEndCall.setVisibility(View.VISIBLE);
            btnEndCall.setVisibility(View.GONE);

            vControl.setVisibility(View.VISIBLE);
            vStatus.setGravity(Gravity.LEFT);
            vIncoming.setVisibility(View.GONE);
            // When the activity was launched with the answer flag, the SDK answer is delayed by
            // 500 ms; a button press answers at once.
            if (isAnswer) {
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        incomingCall2.answer();
                    }
                }, 500);
            } else {
                incomingCall2.answer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the call and sends hangup; a call that never connected is logged as missed.
        tvState.setText(R.string.call_ended);
        if (tvState2 != null) {
            tvState2.setText(R.string.call_ended);
        }
        long duration = 0;
        if (startTime > 0) {
            duration = System.currentTimeMillis() - startTime;
        }
        endCall(duration, true, duration == 0, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Either end button sends hangup, and the call is never logged as missed, even when
            // its duration is 0.
            case R.id.btn_end2:
            case R.id.btn_end:
                tvState.setText(R.string.call_ended);
                long duration = 0;
                if (startTime > 0) {
                    duration = System.currentTimeMillis() - startTime;
                }
                endCall(duration, true, false, false);
                break;
            case R.id.btn_answer:
                answer();
                break;
            // Reject sends hangup and logs call_rejected with duration 0.
            case R.id.btn_reject:
                tvState.setText(R.string.call_ended);
                endCall(0, true, false, true);
                break;
            case R.id.btn_mute:
                // Flips the mute state, and the background and icon both change to show it.
                isMute = !isMute;
                btnMute.setBackgroundResource(!isMute ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                btnMute.setImageResource(isMute ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (incomingCall2 != null) {
                    incomingCall2.mute(isMute);
                }
                break;
            case R.id.btn_switch:
                // The mirror flag flips at once but is applied to the local view only when the
                // camera switch succeeds.
                isMirror = !isMirror;
                if (incomingCall2 != null) {
                    incomingCall2.switchCamera(new StatusListener() {
                        @Override
                        public void onSuccess() {
                            incomingCall2.getLocalView().setMirror(isMirror);
                        }
                    });
                }
                break;
            case R.id.btn_camera:
                if (incomingCall2 != null) {
                    // Hides the local preview and turns off outgoing video together.
                    isVideoOn = !isVideoOn;
                    vLocal.setVisibility(isVideoOn ? View.VISIBLE : View.GONE);
                    btnCamera.setBackgroundResource(isVideoOn ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                    btnCamera.setImageResource(isVideoOn ? R.drawable.ic_cam_on_white : R.drawable.ic_cam_off_black);
                    incomingCall2.enableVideo(isVideoOn);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is cancelled, leaves granted false; a single
        // denied permission also makes it false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int ret : grantResults) {
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        switch (requestCode) {
            case REQUEST_PERMISSION_INCOMING_CALL:
                // On denial the code shows a message, stops the ringtone and, after 1 s, ends the
                // call as missed with hangup.
                if (!granted) {
                    Utils.reportMessage(IncomingVideoCallActivity.this, getResources().getString(R.string.recording_required));
                    if (Common.ringtone != null && Common.ringtone.isPlaying()) {
                        Common.ringtone.stop();
                        Common.ringtone = null;
                    }
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, true, true, false);
                        }
                    }, 1000);
                } else {
                    // Once granted, this does what onCreate skipped: it answers when the intent
                    // asked for that, then shows the call notification.
                    if (isAnswer) {
                        answer();
                    }
                    NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(incomingCall2.getFrom()), getIntent());
                }

                break;
        }
    }
}
