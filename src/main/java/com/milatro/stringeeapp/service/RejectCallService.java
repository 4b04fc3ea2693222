/*
 * onHandleIntent reads the portal_id and user_id extras into fields and hangs up that portal's
 * call from Common.milatroCallmap. It then resets isInCall, the call map and the ringtone, logs a
 * rejected call when one was found, and cancels notification 28011996.
 */
package com.milatro.stringeeapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.Ringtone;

import com.milatro.call.MilatroCall;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

/**
 * Rejects the MilatroCall for the portal named in the intent, then logs it as rejected.
 */
public class RejectCallService extends IntentService {
    /**
     * These fields carry the intent's values into saveCallLog. IntentService runs onHandleIntent
     * for one intent at a time, so the fields are not replaced partway through a call.
     */
    private String portalId;
    private MilatroCall milatroCall;
    private String userId;

    public RejectCallService() {
        super("com.stringeeapp.service.call.reject");
    }

    /**
     * Uses fields set in onHandleIntent; onHandleIntent calls it only when the portal had a call.
     */
    private void saveCallLog() {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        Portal portal = databaseHandler.getPortal(portalId, userId);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(0));
        callLog.setDateTime(String.valueOf(System.currentTimeMillis()));
        callLog.setHotline(Utils.formatHotline(Utils.formatHotline(milatroCall.getFrom())));
        callLog.setCallType(milatroCall.isVideoCall() ? "call_video" : "call_normal");
        // The row is typed as rejected rather than missed, with duration "0" and the reject time
        // in epoch milliseconds.
        callLog.setType("call_rejected");
        databaseHandler.insertCallLog(callLog);
    }

    public void onHandleIntent(Intent intent) {
        portalId = intent.getStringExtra("portal_id");
        userId = intent.getStringExtra("user_id");
        milatroCall = Common.milatroCallmap.get(portalId);
        if (milatroCall != null) {
            milatroCall.hangup();
        }
        Common.isInCall = false;
        // This clears the calls of every portal, not only portalId, after the hangup.
        Common.milatroCallmap.clear();
        Ringtone ringtone = Common.ringtone;
        // Unlike the push handler, this stops the ringtone whether or not it is still playing.
        if (ringtone != null) {
            ringtone.stop();
            Common.ringtone = null;
        }
        if (milatroCall != null) {
            saveCallLog();
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(28011996);
    }
}
