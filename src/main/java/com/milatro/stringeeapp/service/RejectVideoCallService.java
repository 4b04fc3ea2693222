/*
 * Counterpart of RejectCallService that works on Common.milatroCall2map. It reads the portal_id
 * and user_id extras, hangs up that portal's call, and resets isInCall and the ringtone. It
 * inserts a call_rejected row only when a call was found, then cancels notification 28011996, the
 * same id the other call paths cancel.
 */
package com.milatro.stringeeapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.Ringtone;

import com.milatro.call.MilatroCall2;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

/**
 * Rejects the MilatroCall2 for the portal named in the intent, then logs it as rejected.
 */
public class RejectVideoCallService extends IntentService {
    /**
     * These fields carry the intent's values into saveCallLog. IntentService runs onHandleIntent
     * for one intent at a time, so the fields are not replaced partway through a call.
     */
    private String portalId;
    private MilatroCall2 milatroCall;
    private String userId;

    public RejectVideoCallService() {
        super("com.stringeeapp.service.call2.reject");
    }

    /**
     * Uses fields set in onHandleIntent; onHandleIntent calls it only when the portal had a call.
     */
    private void saveCallLog() {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        // The portal is looked up with the user id from the intent, not with the stored preference
        // that the push handler reads.
        Portal portal = databaseHandler.getPortal(portalId, userId);
        CallLog callLog = new CallLog();
        callLog.setPortalId(portal.getId());
        callLog.setUserId(userId);
        callLog.setCallDuration(String.valueOf(0));
        callLog.setDateTime(String.valueOf(System.currentTimeMillis()));
        callLog.setHotline(Utils.formatHotline(Utils.formatHotline(milatroCall.getFrom())));
        // callType comes from the call itself, so a MilatroCall2 that is not a video call is
        // logged as call_normal.
        callLog.setCallType(milatroCall.isVideoCall() ? "call_video" : "call_normal");
        callLog.setType("call_rejected");
        databaseHandler.insertCallLog(callLog);
    }

    public void onHandleIntent(Intent intent) {
        portalId = intent.getStringExtra("portal_id");
        userId = intent.getStringExtra("user_id");
        milatroCall = Common.milatroCall2map.get(portalId);
        if (milatroCall != null) {
            milatroCall.hangup();
        }
        Common.isInCall = false;
        // Clears every portal's MilatroCall2, not just this one, after the hangup.
        Common.milatroCall2map.clear();
        Ringtone ringtone = Common.ringtone;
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
