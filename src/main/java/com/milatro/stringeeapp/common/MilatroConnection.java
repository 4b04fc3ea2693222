/*
 * Keeps one MilatroClient per instance and drives its life cycle: newMilatroClient creates the
 * client, and connectMilatro attaches a connection listener and connects it with a call token.
 * When the connection opens, the device's Firebase token is registered for the portal once, using
 * a flag in PrefUtils. Incoming voice and video calls are either rejected and logged as missed
 * when Common.isInCall is set, or stored in the Common maps with a ringtone started, then shown by
 * an activity in the foreground or a full-screen notification in the background. When the server
 * asks for a new token, genTokenAndConnect fetches one over HTTP and reconnects. disconnect
 * unregisters push, clears the Common maps and calls the LogoutListener.
 */
package com.milatro.stringeeapp.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.IncomingVideoCallActivity;
import com.milatro.stringeeapp.activity.IncomingCallActivity;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;
import com.milatro.stringeeapp.service.RejectVideoCallService;
import com.milatro.stringeeapp.service.RejectCallService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MilatroConnection {

    /**
     * Log tag for every Log.d here, including those inside the anonymous listeners.
     */
    private final String TAG = "MilatroConnection";
    /**
     * Set by newMilatroClient and null until then; connectMilatro and genTokenAndConnect both use
     * this field, not a parameter.
     */
    private MilatroClient milatroClient;

    /**
     * Channel name and description appear in the system settings on API 26 and later;
     * notifyIncomingCall2 repeats these same literals, so both methods build an identical channel.
     */
    private static final String CHANNEL_NAME = "Demo App Notification Incoming Call Channel";
    private static final String CHANNEL_DESC = "Channel for Demo App notification";

    /**
     * The same id is written out again as a local in notifyIncomingCall2; changing only one of
     * them would split voice and video calls into different channels.
     */
    private static final String CALL_CHANNEL_ID = "com.stringeeapp.call.notification";
    /**
     * Set by setOnLogoutListener and called by disconnect once the Common maps are cleared.
     */
    private LogoutListener logoutListener;

    /**
     * Builds and posts the incoming-call notification for a MilatroCall when the app is not in
     * the foreground. The portal must exist in the database for the current user, or
     * portal.getName() throws.
     */
    private void notifyIncomingCall(Context context, MilatroCall milatroCall, String portalId) {
        // The user id defaults to an empty string when none is stored; together with portalId it
        // picks the portal row.
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        Portal portal = new DatabaseHandler(context).getPortal(portalId, userId);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = notificationManagerCompat.getNotificationChannel(CALL_CHANNEL_ID);
            }
            // An existing channel below high importance is deleted and created again
            if (channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_MAX
                    && channel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android keeps a channel's importance once it is created, so the only way to
                    // raise a low one is to delete the channel and create it again.
                    notificationManagerCompat.deleteNotificationChannel(CALL_CHANNEL_ID);
                }
            }
            CharSequence name = CHANNEL_NAME;

            // Importance applies to all the notifications in the channel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CALL_CHANNEL_ID, name, importance);

            // If set, the channel description is shown in the application settings.
            notificationChannel.setDescription(CHANNEL_DESC);

            // No sound on this channel
            notificationChannel.setSound(null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not reset its importance, which
                // is why the deletion above must happen first.
                notificationManagerCompat.createNotificationChannel(notificationChannel);
            }
        }

        // Carries only the portal id; onIncomingCall has already stored the call object in
        // Common.milatroCallmap under that id.
        Intent notifyIntent = new Intent(context, IncomingCallActivity.class);
        notifyIntent.putExtra("portal_id", portalId);
        // The mask keeps the low 28 bits so the cast to int is never negative; for example, millis
        // 0x18F2A3B4C5D gives 0xA3B4C5D.
        long requestCode = System.currentTimeMillis() & 0xfffffff;
        // FLAG_IMMUTABLE gives the explicit mutability flag that recent Android versions require,
        // and FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent that already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // One RemoteViews object serves as both the expanded view and the heads-up view (see
        // below).
        RemoteViews notification = new RemoteViews(context.getPackageName(), R.layout.incoming_call_notification);
        notification.setTextViewText(R.id.tv_portal_name, portal.getName());
        notification.setTextViewText(R.id.tv_hotline, Utils.formatHotline(milatroCall.getFrom()));
        String imageUrl = portal.getImageUrl();
        // Computed in both cases but only used by the letter fallback in the else branch.
        String characterOfContact = Utils.getCharacterOfContact(portal.getName());
        // Treats null, empty and the literal text "null" in any letter case as having no image.
        if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equalsIgnoreCase("null")) {
            // submit starts an asynchronous load of a 100x100 bitmap and returns at once, without
            // blocking this thread.
            FutureTarget<Bitmap> futureTarget = Glide
                    .with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(100, 100);
            try {
                // This runs on the UI thread, where get() must not wait: the bitmap is read only
                // once the load is done, as from Glide's memory cache. If it is not done yet, or
                // fails, the logo view keeps its layout default and no letter bitmap is drawn.
                if (futureTarget.isDone()) {
                    Bitmap bitmap = futureTarget.get();
                    notification.setImageViewBitmap(R.id.iv_logo, bitmap);
                }

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Without a usable URL, a bitmap drawn from the portal name's character stands in as
            // the logo.
            notification.setImageViewBitmap(R.id.iv_logo, Utils.createBitmapByCharacter(context, characterOfContact, 0));
        }

        // The reject service is given the user and portal ids but no call id.
        Intent rejectIntent = new Intent(context, RejectCallService.class);
        rejectIntent.putExtra("user_id", userId);
        rejectIntent.putExtra("portal_id", portalId);
        // A fresh request code lets this reject intent be stored apart from the full-screen
        // intent.
        requestCode = System.currentTimeMillis() & 0xfffffff;
        PendingIntent pendingReject = PendingIntent.getService(context, (int) requestCode, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping reject starts the service directly, without opening any screen.
        notification.setOnClickPendingIntent(R.id.v_reject, pendingReject);

        Intent answerIntent = new Intent(context, IncomingCallActivity.class);
        answerIntent.putExtra("portal_id", portalId);
        // The "answer" extra is what separates a tap on the answer button from a tap on the
        // full-screen intent, which carries no such extra.
        answerIntent.putExtra("answer", true);
        // The answer intent targets the same activity as the full-screen intent; its own action
        // keeps the two PendingIntents apart even when they get the same request code.
        answerIntent.setAction("answer");
        requestCode = System.currentTimeMillis() & 0xfffffff;
        PendingIntent pendingAnswer = PendingIntent.getActivity(context, (int) requestCode, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setOnClickPendingIntent(R.id.v_answer, pendingAnswer);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_CHANNEL_ID);
        // On versions before API 26, PRIORITY_MAX and the call category decide heads-up display;
        // on newer versions the channel importance decides it.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true);
        Notification incomingCallNotification = builder.build();
        // Only the expanded and heads-up views use the custom layout; the collapsed view keeps the
        // builder's default content, which has no title or text set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            incomingCallNotification.bigContentView = notification;
            incomingCallNotification.headsUpContentView = notification;
        }
        // The id is fixed and shared with notifyIncomingCall2, so each new incoming-call
        // notification replaces the one before it, whether voice or video.
        int notifyId = 28011996;
        notificationManagerCompat.notify(notifyId, incomingCallNotification);
    }

    /**
     * Does the same as notifyIncomingCall for MilatroCall2, but opens IncomingVideoCallActivity and
     * RejectVideoCallService. It uses the same channel id and notification id, so both call kinds
     * share one channel and one slot.
     */
    private void notifyIncomingCall2(Context context, MilatroCall2 milatroCall2, String portalId) {
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        Portal portal = new DatabaseHandler(context).getPortal(portalId, userId);

        // These locals shadow the static constants and have the same values.
        String CHANNEL_DESC = "Channel for Demo App notification";
        String CHANNEL_ID = "com.stringeeapp.call.notification";
        NotificationManager notificationManager;
        // Unlike notifyIncomingCall, this method does not check or delete an existing
        // low-importance channel first, so a channel created earlier with lower importance keeps
        // that importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Demo App Notification Incoming Call Channel";

            // Importance applies to all the notifications in the channel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // If set, the channel description is shown in the application settings.
            notificationChannel.setDescription(CHANNEL_DESC);

            // No sound on this channel
            notificationChannel.setSound(null, null);

            // Adds the channel to the system.
            notificationManager = context.getSystemService(NotificationManager.class);
            // Uses the typed getSystemService overload on API 26 and later; older versions fall
            // back to the service-name lookup below.
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        int notifyId = 28011996;
        Intent notifyIntent = new Intent(context, IncomingVideoCallActivity.class);
        notifyIntent.putExtra("portal_id", portalId);
        // Uses the same 28-bit mask as notifyIncomingCall to produce a non-negative request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews notification = new RemoteViews(context.getPackageName(), R.layout.incoming_call_notification);
        notification.setTextViewText(R.id.tv_portal_name, portal.getName());
        notification.setTextViewText(R.id.tv_hotline, Utils.formatHotline(milatroCall2.getFrom()));
        String imageUrl = portal.getImageUrl();
        String characterOfContact = Utils.getCharacterOfContact(portal.getName());
        if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equalsIgnoreCase("null")) {
            FutureTarget<Bitmap> futureTarget = Glide
                    .with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(100, 100);
            try {
                // As in notifyIncomingCall, the UI thread reads the bitmap only once it is loaded.
                if (futureTarget.isDone()) {
                    Bitmap bitmap = futureTarget.get();
                    notification.setImageViewBitmap(R.id.iv_logo, bitmap);
                }

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            notification.setImageViewBitmap(R.id.iv_logo, Utils.createBitmapByCharacter(context, characterOfContact, 0));
        }

        Intent rejectIntent = new Intent(context, RejectVideoCallService.class);
        rejectIntent.putExtra("user_id", userId);
        rejectIntent.putExtra("portal_id", portalId);
        PendingIntent pendingReject = PendingIntent.getService(context, (int) (System.currentTimeMillis() & 0xfffffff), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setOnClickPendingIntent(R.id.v_reject, pendingReject);

        Intent answerIntent = new Intent(context, IncomingVideoCallActivity.class);
        answerIntent.putExtra("portal_id", portalId);
        answerIntent.putExtra("answer", true);
        answerIntent.setAction("answer");
        PendingIntent pendingAnswer = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setOnClickPendingIntent(R.id.v_answer, pendingAnswer);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true);
        Notification incomingCallNotification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            incomingCallNotification.bigContentView = notification;
            incomingCallNotification.headsUpContentView = notification;
        }
        // Posts through the platform NotificationManager instead of the compat one, but with the
        // same id, so it replaces any incoming-call notification already shown.
        notificationManager.notify(notifyId, incomingCallNotification);
    }

    /**
     * Registers the Firebase token with the given client only when the per-portal flag is false.
     * The flag is set only on success, so a failure leaves it false and the next connection tries
     * again.
     */
    private void registerpush(Context context, MilatroClient milatroClient, String portalId) {
        // Each portal has its own flag key, so registering one portal does not mark any other
        // portal as registered.
        boolean isRegisteredToken = PrefUtils.getInstance(context).getBoolean("com.milatro.milatro_app.token_new.registered." + portalId, false);
        if (!isRegisteredToken) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token fetch saves nothing, leaving the flag false.
                            if (!task.isSuccessful()) {
                                Log.d(TAG, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new push token
                            String token = task.getResult();

                            // Uses the milatroClient parameter (the client that reported the
                            // connection), which shadows the field.
                            milatroClient.registerPushToken(token, new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, "registerPushToken success: " + portalId);
                                    PrefUtils.getInstance(context).putBoolean("com.milatro.milatro_app.token_new.registered." + portalId, true);
                                    // The token is stored under a per-portal key so that
                                    // disconnect can later unregister exactly this token.
                                    PrefUtils.getInstance(context).putString("com.milatro.milatro_app.firebase.token." + portalId, token);
                                    Log.d(TAG, "com.milatro.milatro_app.firebase.token." + portalId + " saved");
                                }

                                @Override
                                public void onError(MilatroError error) {
                                    Log.d(TAG, "registerPushToken " + portalId + "\nerror: " + error.getMessage());
                                }
                            });

                        }
                    });
        }
    }

    /**
     * Gets a fresh call token from the login endpoint, saves it to the database and reconnects the
     * field client. It is called from onRequestNewToken.
     */
    private void genTokenAndConnect(Context context, String portalId) {
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        // Each call builds a new Volley queue instead of reusing a shared one.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url = " https://api.demo.example/softphone-new-api/public_html/account/login";
        Map<String, String> auth = new HashMap<>();
        auth.put("portal_id", portalId);
        // The request body is a JSON object with a single portal_id key.
        JSONObject data = new JSONObject(auth);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // "r" is the result code: 0 means the token is in data.call_token, -2 leads to
                    // Utils.disconnect, and any other value shows the generic error message.
                    int success = response.getInt("r");
                    if (success == 0) {
                        JSONObject dataObject = response.getJSONObject("data");
                        String callToken = dataObject.getString("call_token");
                        DatabaseHandler databaseHandler = new DatabaseHandler(context);

                        databaseHandler.updateCallToken(portalId, userId, callToken);
                        // Connects the client currently held in the field, which is the one from
                        // the latest newMilatroClient call.
                        milatroClient.connect(callToken);
                    } else if (success == -2) {
                        Utils.disconnect(context);
                    } else {
                        Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    // Also reached when "r", "data" or "call_token" is missing from the response.
                    e.printStackTrace();
                    Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors show the same generic message; there is no retry.
                Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The auth token comes from prefs and is sent as an empty string when none is
                // stored.
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(context).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Records a call that was rejected because another call was in progress, as a missed call with
     * zero duration, and posts a missed-call notification. The portal must exist for the current
     * user, or portal.getName() throws.
     */
    private void saveCallLog(Context context, String from, String portalId, boolean isVideoCall) {
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        Portal portal = databaseHandler.getPortal(portalId, userId);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        // The duration is stored as the text "0", not as a number.
        callLog.setCallDuration(String.valueOf(0));
        // The time is stored as epoch milliseconds converted to a string.
        callLog.setDateTime(String.valueOf(System.currentTimeMillis()));
        callLog.setHotline(Utils.formatHotline(from));
        callLog.setCallType(isVideoCall ? "call_video" : "call_normal");
        callLog.setType("call_missed");
        // The missed-call notification is posted before the database insert, so it still appears
        // if the insert fails.
        NotifyUtils.notifyMissedCall(context, portal.getName());

        databaseHandler.insertCallLog(callLog);
    }

    /**
     * newMilatroClient must be called first, because this method uses the client held in the
     * field. Every callback is moved to the UI thread before it touches shared state.
     */
    public void connectMilatro(Context context, String callToken, String portalId, boolean requiredLogout) {
        // Setting a new listener replaces any earlier one, so calling this again takes over all
        // event handling for the client.
        milatroClient.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient milatroClient, boolean isReconnecting) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onConnectionConnected as: " + milatroClient.getUserId() + "\n portalId: " + portalId);
                        // Runs on every connection, reconnects included; the prefs flag inside
                        // registerpush stops the token from being registered twice.
                        registerpush(context, milatroClient, portalId);
                        // With requiredLogout, the client connects only so it can unregister push
                        // and disconnect, since disconnect does nothing unless the client is
                        // connected.
                        if (requiredLogout) {
                            disconnect(context, milatroClient, portalId);
                        }
                    }
                });
            }

            @Override
            public void onConnectionDisconnected(MilatroClient milatroClient, boolean isReconnecting) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "disconnected: " + portalId);
                    }
                });
            }

            @Override
            public void onIncomingCall(MilatroCall milatroCall) {
                // new call
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: call1");
                        // Only one call is handled at a time: a call that arrives while another is
                        // in progress is rejected at once and logged as missed.
                        if (Common.isInCall) {
                            // Đang trong màn hình inprocessCall hoặc incomingCall, reject cuộc gọi mới.
                            milatroCall.reject();
                            saveCallLog(context, milatroCall.getFrom(), portalId, milatroCall.isVideoCall());
                        } else {
                            // The flag is set before any UI starts, so a second call arriving in
                            // the meantime is rejected by the branch above.
                            Common.isInCall = true;
                            Common.milatroCallmap.put(portalId, milatroCall);
                            // The two maps link portal to call and call id to portal, so the call
                            // can be found from either key.
                            Common.portalIdMap.put(milatroCall.getCallId(), portalId);
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            // The ringtone is kept in Common so that code elsewhere can stop it.
                            Common.ringtone = RingtoneManager.getRingtone(context, notification);
                            Common.ringtone.play();

                            Intent intent = null;
                            // In the foreground the activity is started directly; in the
                            // background on API 21 and later a full-screen notification is shown
                            // instead.
                            if (Common.isInForeground) {
                                intent = new Intent(context, IncomingCallActivity.class);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notifyIncomingCall(context, milatroCall, portalId);
                                    // Returning here skips the startActivity below, because the
                                    // notification's full-screen intent opens the screen.
                                    return;
                                } else {
                                    intent = new Intent(context, IncomingCallActivity.class);
                                }
                            }
                            intent.putExtra("portal_id", portalId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Starting from the application context, which is not an Activity,
                            // requires FLAG_ACTIVITY_NEW_TASK.
                            context.getApplicationContext().startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onIncomingCall2(MilatroCall2 milatroCall2) {
                // new call
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: call2");
                        // Shares Common.isInCall with onIncomingCall, so a voice call and a video
                        // call can never ring at the same time.
                        if (Common.isInCall) {
                            // Đang trong màn hình inprocessCall hoặc incomingCall, reject cuộc gọi mới.
                            milatroCall2.reject();
                            saveCallLog(context, milatroCall2.getFrom(), portalId, milatroCall2.isVideoCall());
                        } else {
                            Common.isInCall = true;
                            // Video calls go into their own map, keyed by portal like the voice
                            // call map.
                            Common.milatroCall2map.put(portalId, milatroCall2);
                            Common.portalIdMap.put(milatroCall2.getCallId(), portalId);
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            Common.ringtone = RingtoneManager.getRingtone(context, notification);
                            Common.ringtone.play();

                            Intent intent = null;
                            if (Common.isInForeground) {
                                // Opens the video screen; otherwise this handler follows the same
                                // steps as onIncomingCall.
                                intent = new Intent(context, IncomingVideoCallActivity.class);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notifyIncomingCall2(context, milatroCall2, portalId);
                                    return;
                                } else {
                                    intent = new Intent(context, IncomingVideoCallActivity.class);
                                }
                            }
                            intent.putExtra("portal_id", portalId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onConnectionError(MilatroClient milatroClient, MilatroError milatroError) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connection errors are only logged; the client is not reconnected here.
                        Log.d(TAG, "onConnectionError: " + milatroError);
                    }
                });
            }

            @Override
            public void onRequestNewToken(MilatroClient milatroClient) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches a new token and reconnects the field client with it.
                        genTokenAndConnect(context, portalId);
                    }
                });
            }

            @Override
            public void onCustomMessage(String from, JSONObject jsonObject) {

            }

            @Override
            public void onTopicMessage(String from, JSONObject jsonObject) {

            }
        });
        // The listener is attached before connect, so no event from this connection is missed.
        milatroClient.connect(callToken);
    }

    /**
     * Does nothing unless the client exists and is connected. Push is unregistered before
     * disconnecting, because that call goes through the open connection: the client disconnects
     * once the server has answered it.
     */
    public void disconnect(Context context, MilatroClient milatroClient, String portalId) {
        if (milatroClient != null) {
            if (milatroClient.isConnected()) {
                // This is the token that registerpush saved for the portal; it is empty if
                // registration never succeeded.
                String fromFirebaseToken = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.firebase.token." + portalId, "");
                milatroClient.unregisterPushToken(fromFirebaseToken, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        // Clearing the flag lets registerpush register the token again on the next
                        // connection.
                        PrefUtils.getInstance(context).putBoolean("com.milatro.milatro_app.token_new.registered." + portalId, false);
                        Log.d(TAG, "unregisterPushToken success : " + portalId);
                        milatroClient.disconnect();
                    }

                    @Override
                    public void onError(MilatroError error) {
                        Log.d(TAG, "unregisterPushToken " + portalId + "\nerror: " + error.getMessage());
                        // The client disconnects even when unregistering fails, so logout goes
                        // ahead in both cases.
                        milatroClient.disconnect();
                    }
                });

                // The maps are cleared right away, before unregisterPushToken has answered.
                Common.milatroClientMap.put(portalId, null);
                Common.milatroCallmap.put(portalId, null);

                // Called synchronously, so the listener runs before the client has actually
                // disconnected.
                logoutListener.onLogoutSuccess();
            }
        }
    }

    /**
     * Replaces the client held by this instance. connectMilatro and genTokenAndConnect always use
     * the most recent one.
     */
    public MilatroClient newMilatroClient(Context context) {
        milatroClient = new MilatroClient(context);
        return milatroClient;
    }

    /**
     * Callback that disconnect fires after it has cleared the portal's entries in the Common maps.
     */
    public interface LogoutListener {
        public void onLogoutSuccess();
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    public void setOnLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }
}
