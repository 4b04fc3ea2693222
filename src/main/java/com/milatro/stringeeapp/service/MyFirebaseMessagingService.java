/*
 * Handles push messages and push-token changes for the call client. A push that says a call
 * started looks up the portal by project id and reconnects that portal with its call token. An
 * ended or answered push, while Common.isInCall is set and the app is in the background, hangs up
 * the portal's calls, logs them as missed and cancels notification 28011996. State is shared
 * through static Common fields: the ringtone, the call and foreground flags, and maps from call id
 * to portal id and from portal id to clients and calls.
 */
package com.milatro.stringeeapp.service;

import android.app.NotificationManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.NotifyUtils;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MilatroMessaging";

    /**
     * Finds the portal from the call id through Common.portalIdMap, then hangs up whichever of the
     * two call kinds that portal holds and logs each one as missed. isInCall is cleared here, so a
     * later push for this call no longer passes the check in onMessageReceived.
     */
    private void endCall(String callId) {
        // The ringtone is stopped and released only while it is playing; a ringtone that has
        // already stopped stays referenced in Common.
        if (Common.ringtone != null && Common.ringtone.isPlaying()) {
            Common.ringtone.stop();
            Common.ringtone = null;
        }
        Common.isInCall = false;
        String portalId = Common.portalIdMap.get(callId);
        MilatroCall milatroCall = Common.milatroCallmap.get(portalId);
        if (milatroCall != null) {
            milatroCall.hangup();
            saveCallLog(portalId, milatroCall);
        }
        MilatroCall2 milatroCall2 = Common.milatroCall2map.get(portalId);
        if (milatroCall2 != null) {
            milatroCall2.hangup();
            saveCall2Log(portalId, milatroCall2);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(28011996);
    }

    /**
     * Records a missed MilatroCall2 and shows a missed-call notification. getPortal returning
     * null here throws at portal.getId().
     */
    private void saveCall2Log(String portalId, MilatroCall2 milatroCall2) {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        String userId = PrefUtils.getInstance(getApplicationContext()).getString("com.milatro.milatro_app.user_id", "");
        Portal portal = databaseHandler.getPortal(portalId, userId);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(0));
        callLog.setDateTime(String.valueOf(System.currentTimeMillis()));
        callLog.setHotline(Utils.formatHotline(Utils.formatHotline(milatroCall2.getFrom())));
        callLog.setCallType(milatroCall2.isVideoCall() ? "call_video" : "call_normal");
        callLog.setType("call_missed");
        NotifyUtils.notifyMissedCall(getApplicationContext(), portal.getName());
        databaseHandler.insertCallLog(callLog);
    }

    /**
     * Takes the same steps as saveCall2Log for a MilatroCall. It reads the stored user id, loads
     * the portal, and builds a missed-call row with duration "0" and the current time. It then
     * notifies the user with the portal name and inserts the row.
     */
    private void saveCallLog(String portalId, MilatroCall milatroCall) {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        String userId = PrefUtils.getInstance(getApplicationContext()).getString("com.milatro.milatro_app.user_id", "");
        Portal portal = databaseHandler.getPortal(portalId, userId);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(0));
        callLog.setDateTime(String.valueOf(System.currentTimeMillis()));
        callLog.setHotline(Utils.formatHotline(Utils.formatHotline(milatroCall.getFrom())));
        callLog.setCallType(milatroCall.isVideoCall() ? "call_video" : "call_normal");
        callLog.setType("call_missed");
        NotifyUtils.notifyMissedCall(getApplicationContext(), portal.getName());
        databaseHandler.insertCallLog(callLog);
    }

    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // All handling is wrapped in a Runnable given to Utils.runOnUiThread, including the
        // preference reads, JSON parsing and database lookups.
        Utils.runOnUiThread(new Runnable() {
            public void run() {
                boolean logined = PrefUtils.getInstance(MyFirebaseMessagingService.this).getBoolean("com.milatro.milatro_app.logined", false);
                Log.d(MyFirebaseMessagingService.TAG, "onMessageReceived: " + remoteMessage.getData());
                // Ignored unless logged in and the push carries the milatroPushNotification key;
                // the call fields are read from the "data" JSON string.
                if (logined && remoteMessage.getData().size() > 0 && remoteMessage.getData().get("milatroPushNotification") != null) {
                    // getString throws JSONException when a key is missing, so a push that lacks
                    // callStatus, callId or projectId is dropped by the catch below.
                    String data = remoteMessage.getData().get("data");
                    try {
                        String callStatus = new JSONObject(data).getString("callStatus");
                        String callId = new JSONObject(data).getString("callId");
                        String projectId = new JSONObject(data).getString("projectId");
                        if (callStatus != null) {
                            // For example, data
                            // {"callStatus":"started","callId":"c1","projectId":"p1"} loads the
                            // stored user's portal whose project id is p1 and reconnects it.
                            if (callStatus.equals("started")) {
                                Portal portal = new DatabaseHandler(MyFirebaseMessagingService.this).getPortalByProjectId(projectId, PrefUtils.getInstance(MyFirebaseMessagingService.this.getApplicationContext()).getString("com.milatro.milatro_app.user_id", ""));
                                // A push for a project none of the stored portals has is ignored.
                                if (portal.getId() != null) {
                                    // This runs before connectMilatro, so the existing portal
                                    // connection is closed before this portal connects with its
                                    // stored call token.
                                    Utils.disconnectCurrentPortal(MyFirebaseMessagingService.this, portal.getId());
                                    Utils.connectMilatro(MyFirebaseMessagingService.this, portal.getCallToken(), portal.getId(), false);
                                }
                            } else if ((callStatus.equals("ended") || callStatus.equals("answered")) && Common.isInCall && !Common.isInForeground) {
                                // This is reached only for ended or answered while a call is
                                // active and the app is backgrounded. In the foreground the push
                                // is left alone.
                                MyFirebaseMessagingService.this.endCall(callId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Registers the new push token with the connected client of each stored portal; a portal
     * whose client is not connected is marked unregistered, so its next connect registers it.
     */
    public void onNewToken(String token) {
        super.onNewToken(token);
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        List<Portal> portals = databaseHandler.getAllPortal(PrefUtils.getInstance(getApplicationContext()).getString("com.milatro.milatro_app.user_id", ""));
        // If the user has no stored portals, nothing is registered or marked.
        if (portals.size() > 0) {
            int i = 0;
            while (i < portals.size()) {
                final String id = portals.get(i).getId();
                i++;
                // The flag is cleared before the connection check, so it stays false for a portal
                // whose client is missing or disconnected, or whose registration fails.
                PrefUtils.getInstance(getApplicationContext()).putBoolean("com.milatro.milatro_app.token_new.registered." + id, false);
                MilatroClient client = Common.milatroClientMap.get(id);
                if (client == null || !client.isConnected()) {
                    continue;
                }
                // The callback uses the portal id captured in the final local, because the loop
                // index has already advanced when the callback runs.
                client.registerPushToken(token, new StatusListener() {
                    public void onError(MilatroError milatroError) {
                        super.onError(milatroError);
                        Log.d(MyFirebaseMessagingService.TAG, "onError: " + milatroError.getMessage());
                    }

                    public void onSuccess() {
                        Log.d(MyFirebaseMessagingService.TAG, "onSuccess: ");
                        // On success the flag becomes true and the token is stored under a key
                        // suffixed with the portal id, giving one pair of preferences per portal.
                        PrefUtils.getInstance(getApplicationContext()).putBoolean("com.milatro.milatro_app.token_new.registered." + id, true);
                        PrefUtils.getInstance(getApplicationContext()).putString("com.milatro.milatro_app.firebase.token." + id, token);
                    }
                });
            }
        }
    }
}
