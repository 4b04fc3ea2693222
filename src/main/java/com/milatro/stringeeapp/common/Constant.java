/*
 * Fixed values shared across the app: preference key names, the API base address and endpoint
 * paths, request parameter names, request codes, tags, action names and call-log type values.
 */
package com.milatro.stringeeapp.common;

public class Constant {
    public static final String PREF_BASE = "com.milatro.milatro_app";

    public static final String PREF_USER_ID = "com.milatro.milatro_app.user_id";
    public static final String PREF_AUTH_TOKEN = "com.milatro.milatro_app.auth_token";
    public static final String PREF_HOTLINE = "com.milatro.milatro_app.hotline";
    public static final String PREF_EXTENSION = "com.milatro.milatro_app.extension";
    public static final String PREF_LOGINED = "com.milatro.milatro_app.logined";
    public static final String PREF_PORTAL_ID = "com.milatro.milatro_app.portal_id";
    public static final String PREF_CURRENT_PORTAL_ID = "com.milatro.milatro_app.current.portal_id";
    public static final String PREF_REQUIRE_CALL = "com.milatro.milatro_app.require_call";
    public static final String PREF_ACTION = "com.milatro.milatro_app.action";
    /**
     * Unlike the keys above, these two end with a dot, so any text concatenated onto them forms a
     * distinct key inside the same dotted namespace.
     */
    public static final String PREF_TOKEN_REGISTERED = "com.milatro.milatro_app.token_new.registered.";
    public static final String PREF_FIREBASE_TOKEN = "com.milatro.milatro_app.firebase.token.";

    public static final String URL_BASE = " https://v2.voice-api.example/softphone-api/public_html";
    /**
     * Each path begins with a slash and carries no host, so it needs URL_BASE in front of it to
     * form a full address.
     */
    public static final String URL_LOGIN = "/account/login";
    public static final String URL_REGISTER = "/account/register";
    public static final String URL_CONFIRM = "/account/confirm";
    public static final String URL_HOTLINE = "/hotline";

    /**
     * TYPE_PHONE and PARAM_PHONE hold the same string, as do TYPE_EMAIL and PARAM_EMAIL, so string
     * comparisons cannot tell the members of each pair apart.
     */
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_AUTH_TOKEN = "auth_token";
    public static final String PARAM_HOTLINE = "hotline";
    public static final String PARAM_EXTENSION = "extension";
    public static final String PARAM_CODE = "code";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_ISO_CODE = "iso_code";
    public static final String PARAM_PORTAL_ID = "portal_id";
    public static final String PARAM_PORTAL = "portal";
    public static final String PARAM_IS_VIDEO_CALL = "is_video_call";
    public static final String PARAM_VIDEO_CALL = "video_call";
    public static final String PARAM_ANSWER = "answer";

    /**
     * The four request codes are distinct integers from 0 to 3, so a single result or permission
     * callback can tell which request returned by comparing the code.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 0;
    public static final int REQUEST_PERMISSION_CALL = 1;
    public static final int REQUEST_QR = 2;
    public static final int REQUEST_SHOW_PORTAL = 3;

    /**
     * The five tag values differ from one another, so a lookup by one tag never matches another.
     */
    public static final String TAG_PORTAL = "PORTAL";
    public static final String TAG_AUTHENTICATION = "AUTHENTICATION";
    public static final String TAG_DIAL = "DIAL";
    public static final String TAG_LIST_PORTAL = "LIST_PORTAL";
    public static final String TAG_CALL_TYPE = "CALL_TYPE";

    public static final String ACTION_SELECT_PORTAL = "select_portal";
    public static final String ACTION_SHOW_PORTAL = "show_portal";
    public static final String ACTION_CALL = "call";
    public static final String ACTION_SCANNED_QR_CODE = "scanned_qr_code";

    /**
     * All six call-log values share the call_ prefix and are distinct, so each one names exactly
     * one kind of log entry.
     */
    public static final String CALL_LOG_INCOMING = "call_incoming";
    public static final String CALL_LOG_OUTGOING = "call_outgoing";
    public static final String CALL_LOG_MISSED = "call_missed";
    public static final String CALL_LOG_REJECTED = "call_rejected";
    public static final String CALL_LOG_NORMAL = "call_normal";
    public static final String CALL_LOG_VIDEO = "call_video";
}
