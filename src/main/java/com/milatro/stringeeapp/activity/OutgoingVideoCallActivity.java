/*
 * Runs an outgoing video call to a portal's hotline. onCreate reads the portal and number from the
 * launching intent, checks microphone and camera permission, then calls initCall directly or from
 * onRequestPermissionsResult. initCall starts ringback and a 60-second answer timeout, places the
 * call and turns its signaling and media callbacks into UI updates on the main thread. callStarted
 * runs once when the call is both answered and media-connected, and starts bandwidth sampling for
 * the signal icon. Every way out (end buttons, back, timeout, remote end, busy, error, another
 * device, refused permission) goes through endCall, which tears down shared state, saves a call
 * log entry and finishes the screen.
 */
package com.milatro.stringeeapp.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.audio.MilatroAudioManager;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Constant;
import com.milatro.stringeeapp.common.NotifyUtils;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class OutgoingVideoCallActivity extends AppCompatActivity implements View.OnClickListener {

    private Timer timer;
    private TimerTask timerTask;
    private String hotline;
    private Vibrator vibrator;
    private TextView tvPortalName, tvHotline, tvStatus, tvPortalName1;
    private ImageButton btnMute, btnEndcall, btnEndcall2, btnCamera;
    private View vControl, vBtnEndCall;
    private LinearLayout vStatus;
    /**
     * Zero means the call has not connected; callStarted sets it to the connect time and endCall
     * resets it, so duration code here treats zero as "no talk time".
     */
    private long startTime;
    private boolean isMute = false;
    private boolean isVideoOn = true;
    private boolean isMirror = true;

    private MediaPlayer ringtonePlayer;
    private MediaPlayer endPlayer;

    private Timer statsTimer;
    private TimerTask statsTimerTask;
    private Timer timeoutTimer;
    private TimerTask timeoutTimerTask;

    private ImageView imNetwork;
    private FrameLayout vLocal, vRemote;

    private Portal portal;

    /**
     * Both states start unconnected. callStarted needs ANSWERED and CONNECTED together, whichever
     * arrives second. The timeout task reads mSignalingState from its timer thread, while the
     * listener writes it on the UI thread.
     */
    private MilatroCall2.SignalingState mSignalingState = MilatroCall2.SignalingState.CALLING;
    private MilatroCall2.MediaState mMediaState = MilatroCall2.MediaState.DISCONNECTED;

    /**
     * Static, so these are shared by every instance of this screen. Null outgoingCall2 means no
     * call has been placed yet or endCall has already run.
     */
    private static MilatroClient milatroClient;
    private static MilatroCall2 outgoingCall2;

    /**
     * Previous stats sample used to derive mCallBw; a zero timestamp marks that no sample has been
     * taken yet.
     */
    private double mPrevCallTimestamp = 0;
    private long mPrevCallBytes = 0;
    private long mCallBw = 0;

    private final String TAG = "MilatroOutgoing";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on and wakes it while this screen is shown; endCall clears these flags
        // again.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        portal = new Portal();

        Intent intent = getIntent();
        // The portal must be present, since initViews, initCall and saveCallLog all read from it.
        portal = (Portal) intent.getSerializableExtra("portal");
        hotline = intent.getStringExtra("hotline");

        setContentView(R.layout.activity_video_call);

        Common.isInCall = true;
        Common.previousNumber = Utils.formatHotline(hotline);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        initViews();

        // The audio manager lives in Common and is created only if none exists; endCall stops it
        // and sets it to null, so the next call screen builds a fresh one.
        if (Common.audioManager == null) {
            Common.audioManager = MilatroAudioManager.create(this);
            Common.audioManager.start(new MilatroAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(MilatroAudioManager.AudioDevice selectedAudioDevice, Set<MilatroAudioManager.AudioDevice> availableAudioDevices) {
                    // Routing for a video call: speakerphone goes on when the earpiece or speaker
                    // is selected and off for Bluetooth or a wired headset, so audio stays on the
                    // accessory when one is connected.
                    switch (selectedAudioDevice) {
                        case BLUETOOTH: {
                            Common.audioManager.setSpeakerphoneOn(false);
                            break;
                        }
                        case EARPIECE: {
                            Common.audioManager.setSpeakerphoneOn(true);
                            break;
                        }
                        case SPEAKER_PHONE: {
                            Common.audioManager.setSpeakerphoneOn(true);
                            break;
                        }
                        case WIRED_HEADSET: {
                            Common.audioManager.setSpeakerphoneOn(false);
                            break;
                        }
                    }

                    Log.d("MilatroAudioManager", "onAudioManagerDevicesChanged: " + availableAudioDevices + ", " + "selected: " + selectedAudioDevice);
                }
            });
        }

        // Only on Android 6.0 and later are runtime grants checked; any missing ones are requested
        // together in one dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (permissionsNeeded.size() > 0) {
                String[] permissions = new String[permissionsNeeded.size()];
                for (int i = 0; i < permissionsNeeded.size(); i++) {
                    permissions[i] = permissionsNeeded.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, Constant.REQUEST_PERMISSION_CALL);
                // Returning here defers initCall until onRequestPermissionsResult, which repeats
                // the two calls below only when every permission was granted.
                return;
            }
        }
        initCall();
        // Must follow initCall, because outgoingCall2 is only assigned there and getTo is read
        // from it.
        NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(outgoingCall2.getTo()), getIntent());
    }

    private void initViews() {
        imNetwork = findViewById(R.id.im_network);
        tvPortalName = findViewById(R.id.tv_portal_name);
        tvPortalName1 = findViewById(R.id.tv_portal_name1);
        tvHotline = findViewById(R.id.tv_hotline);
        tvStatus = findViewById(R.id.tv_status);
        btnMute = findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);
        btnEndcall = findViewById(R.id.btn_end);
        btnEndcall.setOnClickListener(this);
        btnEndcall2 = findViewById(R.id.btn_end2);
        btnEndcall2.setOnClickListener(this);
        tvPortalName.setText(portal.getName());
        tvHotline.setText(hotline);
        tvPortalName1.setText(portal.getName());
        vControl = findViewById(R.id.v_control);
        vStatus = findViewById(R.id.v_status);
        vLocal = findViewById(R.id.v_local);
        vRemote = findViewById(R.id.v_remote);
        vBtnEndCall = findViewById(R.id.v_btn_end);

        findViewById(R.id.btn_switch).setOnClickListener(this);

        btnCamera = findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(this);
    }

    /**
     * Switches the screen into the connected state. Both onSignalingStateChange and
     * onMediaStateChange may call it, and the startTime guard makes the second call a no-op.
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
        // Without this cancel, the timeout task would still be polling, although it only ends
        // calls in CALLING or RINGING.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        imNetwork.setVisibility(View.VISIBLE);
        // Swaps the single pre-answer end button for the in-call control row.
        btnEndcall.setVisibility(View.GONE);
        vBtnEndCall.setVisibility(View.VISIBLE);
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
        // Requests stats every 2000 ms. The callback can arrive off the UI thread, so
        // checkCallStats is posted to it because it updates the signal icon.
        statsTimer = new Timer();
        statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (outgoingCall2 != null) {
                    outgoingCall2.getStats(new MilatroCall2.CallStatsListener() {
                        @Override
                        public void onCallStats(final MilatroCall2.MilatroCallStats statsReport) {
                            Log.d("MilatroCall", "onCallStats: ");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkCallStats(statsReport);
                                }
                            });
                        }
                    });
                }
            }
        };
        statsTimer.schedule(statsTimerTask, 0, 2000);
        vStatus.setGravity(Gravity.LEFT);
        tvStatus.setText(R.string.milatro_video);
    }

    /**
     * Back does not call super; it ends the call the same way the end buttons do, passing the talk
     * time so far and hanging up.
     */
    @Override
    public void onBackPressed() {
        long duration = 0;
        if (startTime > 0) {
            duration = System.currentTimeMillis() - startTime;
        }
        tvStatus.setText(R.string.call_ended);
        endCall(duration, true);
    }

    /**
     * Derives received bandwidth from two consecutive samples. For example, timestamps 1000 and
     * 3000 become 1 and 3, and byte counts 10,000 and 20,000 give (20000 - 10000) * 8 / (3 - 1) =
     * 40000.
     */
    private void checkCallStats(MilatroCall2.MilatroCallStats stats) {
        double curCallTimestamp = stats.timeStamp / 1000;
        Log.d("MilatroCallStats", " \n" + "callBytesReceived: " + stats.callBytesReceived + "\ncallPacketsLost: " + stats.callPacketsLost + "\ncallPacketsReceived: " + stats.callPacketsReceived + "\ntimeStamp: " + stats.timeStamp);
        // The first sample only seeds the previous values, so the icon first changes on the second
        // sample, about 2 s after connect.
        if (mPrevCallTimestamp == 0) {
            mPrevCallTimestamp = curCallTimestamp;
            mPrevCallBytes = stats.callBytesReceived;
        } else {
            long curCallBytes = stats.callBytesReceived;
            // Received bits per second since the previous sample
            mCallBw = (long) ((curCallBytes - mPrevCallBytes) * 8 / (curCallTimestamp - mPrevCallTimestamp));
            mPrevCallTimestamp = curCallTimestamp;
            mPrevCallBytes = curCallBytes;
            checkNetworkQuality();
        }
    }

    /**
     * Maps mCallBw to an icon; the branch order decides the boundaries. 0 or less gives no
     * connection, 10000 poor, 20000 and exactly 25000 average, 30000 good, and 35000 or more
     * excellent.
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
     * Handles the two end buttons, mute, camera on/off and camera switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_end:
            case R.id.btn_end2:
                tvStatus.setText(R.string.call_ended);
                long duration = 0;
                // A call that never connected reports a duration of 0.
                if (startTime > 0) {
                    duration = System.currentTimeMillis() - startTime;
                }
                endCall(duration, true);
                break;
            case R.id.btn_mute:
                isMute = !isMute;
                // The selected background marks the microphone as live, so it shows while not
                // muted.
                btnMute.setBackgroundResource(!isMute ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                btnMute.setImageResource(isMute ? R.drawable.ic_mic_off_black : R.drawable.ic_mic_on_white);
                if (outgoingCall2 != null) {
                    outgoingCall2.mute(isMute);
                }
                break;
            case R.id.btn_camera:
                // The camera state flips only when a call exists, so the icon and the stream
                // cannot drift apart before the call is placed.
                if (outgoingCall2 != null) {
                    isVideoOn = !isVideoOn;
                    vLocal.setVisibility(isVideoOn ? View.VISIBLE : View.GONE);
                    btnCamera.setBackgroundResource(isVideoOn ? R.drawable.btn_ic_selected_selector : R.drawable.btn_ic_selector);
                    btnCamera.setImageResource(isVideoOn ? R.drawable.ic_cam_on_white : R.drawable.ic_cam_off_black);
                    outgoingCall2.enableVideo(isVideoOn);
                }
                break;
            case R.id.btn_switch:
                // The mirror flag flips even without a call, and is applied to the local view only
                // after the switch succeeds. onLocalStream also reads it, so a new preview keeps
                // the current setting.
                isMirror = !isMirror;
                if (outgoingCall2 != null) {
                    outgoingCall2.switchCamera(new StatusListener() {
                        @Override
                        public void onSuccess() {
                            outgoingCall2.getLocalView().setMirror(isMirror);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Places the call. It needs a client already stored in Common.milatroClientMap under this
     * portal's id, and permissions already granted.
     */
    private void initCall() {

        milatroClient = Common.milatroClientMap.get(portal.getId());

        final long callStartTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        // Polls every second rather than firing once, so it can check the signaling state at each
        // tick. It ends the call with hangup and zero duration.
        timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                long curCallTimestamp = System.currentTimeMillis();
                // Give up after 60 seconds without an answer
                if (curCallTimestamp - callStartTime > 60000 && (mSignalingState == MilatroCall2.SignalingState.CALLING || mSignalingState == MilatroCall2.SignalingState.RINGING)) {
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

        // Prepared now so endCall can play the end tone at once; it releases itself when playback
        // completes, and onDestroy releases it if it is still held.
        endPlayer = MediaPlayer.create(OutgoingVideoCallActivity.this, R.raw.call_end);
        endPlayer.setVolume(1.0f, 1.0f);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        endPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                endPlayer.release();
                endPlayer = null;
            }
        });

        // Ringback loops until the callee's phone rings, the call connects, the call ends or the
        // screen is destroyed. Each of those paths stops and releases it and sets it to null.
        if (ringtonePlayer == null) {
            ringtonePlayer = MediaPlayer.create(OutgoingVideoCallActivity.this, R.raw.call_ringing);
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringtonePlayer.setVolume(1.0f, 1.0f);
            ringtonePlayer.setLooping(true);
        }
        if (!ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }

        // The caller is the client's user id and the callee is the formatted hotline; video is
        // enabled and the listener attached before makeCall so no early event is missed.
        outgoingCall2 = new MilatroCall2(milatroClient, milatroClient.getUserId(), Utils.formatPhone(hotline));
        outgoingCall2.setVideoCall(true);
        outgoingCall2.setCallListener(new MilatroCall2.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(MilatroCall2 milatroCall2, final MilatroCall2.SignalingState signalingState, String reason, int sipCode, String sipReason) {
                // Every callback here is moved onto the UI thread because each one touches views
                // or fields that the UI thread also uses.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSignalingState = signalingState;
                        Log.d(TAG, "signalingState: " + signalingState);
                        switch (mSignalingState) {
                            // Starts the call only if media is already connected; otherwise
                            // onMediaStateChange does it.
                            case ANSWERED: {
                                tvStatus.setText(R.string.call_starting);
                                if (mMediaState == MilatroCall2.MediaState.CONNECTED) {
                                    callStarted();
                                }
                                break;
                            }
                            case CALLING: {
                                tvStatus.setText(R.string.calling);
                                break;
                            }
                            // The far side ended the call, so endCall is told not to hang up, and
                            // it still logs the talk time.
                            case ENDED: {
                                long duration = 0;
                                if (startTime > 0) {
                                    duration = System.currentTimeMillis() - startTime;
                                }
                                tvStatus.setText(R.string.call_ended);

                                endCall(duration, false);
                                break;
                            }
                            case RINGING: {
                                tvStatus.setText(R.string.ringing);
                                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                    ringtonePlayer.stop();
                                    ringtonePlayer.release();
                                    ringtonePlayer = null;
                                }
                                break;
                            }
                            // A busy callee means no talk time, so zero is logged.
                            case BUSY: {
                                tvStatus.setText(R.string.busy);

                                endCall(0, false);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(MilatroCall2 milatroCall2, final int code, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utils.reportMessage(OutgoingVideoCallActivity.this, getResources().getString(R.string.error_occured));
                                Log.d(TAG, "error: " + message);

                                endCall(0, false);
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall2 milatroCall2, final MilatroCall2.SignalingState signalingState, String description) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (signalingState) {
                            case ANSWERED: {
                                Utils.reportMessage(OutgoingVideoCallActivity.this, "This call is answered from another device.");
                                break;
                            }
                            case ENDED: {
                                Utils.reportMessage(OutgoingVideoCallActivity.this, "This call is ended from another device.");
                                break;
                            }
                            case BUSY: {
                                Utils.reportMessage(OutgoingVideoCallActivity.this, "This call is rejected from another device.");
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        endCall(0, false);
                    }
                });
            }

            @Override
            public void onMediaStateChange(MilatroCall2 milatroCall2, final MilatroCall2.MediaState mediaState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMediaState = mediaState;
                        if (mediaState == MilatroCall2.MediaState.CONNECTED) {
                            if (mSignalingState == MilatroCall2.SignalingState.ANSWERED) {
                                callStarted();
                            }
                        }
                    }
                });
            }

            @Override
            public void onLocalStream(final MilatroCall2 milatroCall2) {
                if (milatroCall2.isVideoCall()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SurfaceViewRenderer localView = milatroCall2.getLocalView();
                            vLocal.removeAllViews();
                            vLocal.addView(localView);
                            milatroCall2.renderLocalView(true);
                            milatroCall2.getLocalView().setMirror(isMirror);
                        }
                    });
                }
            }

            @Override
            public void onRemoteStream(final MilatroCall2 milatroCall2) {
                if (milatroCall2.isVideoCall()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vLocal.getLayoutParams();
                            params.width = Utils.dpToPx(OutgoingVideoCallActivity.this, 120);
                            params.height = Utils.dpToPx(OutgoingVideoCallActivity.this, 180);
                            params.setMargins(0, Utils.dpToPx(OutgoingVideoCallActivity.this, 30), Utils.dpToPx(OutgoingVideoCallActivity.this, 20), 0);
                            vLocal.setLayoutParams(params);
                            tvPortalName.setVisibility(View.GONE);
                            tvPortalName1.setVisibility(View.VISIBLE);
                            vStatus.setGravity(Gravity.LEFT);

                            SurfaceView surfaceView = milatroCall2.getRemoteView();
                            surfaceView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    vControl.setVisibility(vControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                }
                            });
                            vRemote.removeAllViews();
                            vRemote.addView(surfaceView);
                            milatroCall2.renderRemoteView(false);
                        }
                    });
                }
            }

            @Override
            public void onCallInfo(MilatroCall2 milatroCall2, JSONObject jsonObject) {

            }
        });

        // The call is registered under the portal's id; endCall later clears the whole map.
        outgoingCall2.makeCall();
        Common.milatroCall2map.put(portal.getId(), outgoingCall2);
    }

    /**
     * Stores the call with its start as its date: endCall has reset startTime by then, so the
     * start is now less the duration (now, for a call that never connected).
     */
    private void saveCallLog(String duration) {
        // Falls back to an empty user id when none is stored. parseLong below needs a numeric
        // duration string, which endCall supplies through String.valueOf.
        String userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");
        DatabaseHandler db = new DatabaseHandler(this);
        CallLog log = new CallLog();
        log.setPortalId(portal.getId());
        log.setUserId(userId);
        log.setCallDuration(duration);
        log.setDateTime(String.valueOf(System.currentTimeMillis() - Long.parseLong(duration)));
        log.setHotline(Utils.formatHotline(hotline));
        log.setCallType("call_video");
        log.setType("call_outgoing");
        db.insertCallLog(log);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Common.isInCall = false;
        // The timers and players are stopped here as well as in endCall, for an activity destroyed
        // without ending through endCall.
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
        // The same id is cancelled in endCall, so this covers a screen that closes without
        // reaching it.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(14101997);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            case Constant.REQUEST_PERMISSION_CALL: {
                if (granted) {
                    initCall();
                    NotifyUtils.showCallNotify(this, portal.getName(), Utils.formatHotline(outgoingCall2.getTo()), getIntent());
                } else {
                    // On refusal the user is told and the screen closes 1000 ms later. No call
                    // exists yet, so endCall finishes at once without saving a log.
                    Utils.reportMessage(OutgoingVideoCallActivity.this, getResources().getString(R.string.recording_required));
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endCall(0, false);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Single exit path for every way a call ends. duration is in milliseconds, and hangup is true
     * only when this side ends the call, so the server is told to hang up.
     */
    private void endCall(long duration, final boolean hangup) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(14101997);
        }
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        // Clears the screen-on flags set in onCreate, along with the keyguard and lock-screen
        // flags.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Plays the end tone that initCall prepared; it is null if initCall never ran or the tone
        // has already finished and released itself.
        if (endPlayer != null && !endPlayer.isPlaying()) {
            endPlayer.start();
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            if (duration == 0)
                duration = startTime - System.currentTimeMillis();
        }
        // Resetting startTime lets a later back press or button tap see no connected call.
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
        // Clears call entries for every portal, not only this one.
        Common.milatroCall2map.clear();
        vControl.setVisibility(View.GONE);
        imNetwork.setVisibility(View.GONE);
        // Releases the shared audio manager so that onCreate on the next call screen makes a new
        // one.
        if (Common.audioManager != null) {
            Common.audioManager.stop();
            Common.audioManager = null;
        }
        // A missing call means either no call was placed or endCall has already run once, for
        // example a hangup followed by the ENDED callback. The screen then finishes at once and no
        // second log entry is written.
        if (outgoingCall2 == null) {
            finish();
            return;
        } else if (outgoingCall2 != null) {
            if (hangup) {
                outgoingCall2.hangup();
            }
            outgoingCall2 = null;
        }
        // The log is saved only for a call that existed, and the screen closes 2000 ms later,
        // which leaves time for the end tone and the "call ended" status.
        saveCallLog(String.valueOf(duration));
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
