/*
 * Holds the SQLite table and column names for call logs, portals, hotlines, agent numbers and
 * users, and builds the CREATE TABLE and DELETE FROM statements from them. DatabaseHandler imports
 * every member statically. Its onCreate runs the CREATE strings and its cleardb runs the DELETE
 * strings. Its queries read each column by position, in the order these CREATE strings set.
 */
package com.milatro.stringeeapp.database;

public class DatabaseConstant {
    //Bảng Call Log
    public static final String TABLE_CALL_LOG = "call_log";
    /**
     * call_log has no primary key or unique column, so the same call can be stored as several
     * identical rows.
     */
    public static final String CALL_LOG_PORTAL_ID = "portal_id";
    public static final String CALL_LOG_USER_ID = "user_id";
    public static final String CALL_LOG_DATE_TIME = "date_time";
    public static final String CALL_LOG_CALL_DURATION = "call_duration";
    public static final String CALL_LOG_HOTLINE = "hotline";
    public static final String CALL_LOG_TYPE = "type";
    public static final String CALL_LOG_CALL_TYPE = "call_type";

    //Bảng portal
    public static final String TABLE_PORTAL = "portal";
    /**
     * The portal id is plain TEXT, not a key. One id can appear once for each user_id, and
     * insertPortal keeps it that way by checking the (id, user_id) pair before it inserts.
     */
    public static final String PORTAL_ID = "id";
    public static final String PORTAL_USER_ID = "user_id";
    public static final String PORTAL_NAME = "name";
    public static final String PORTAL_IMAGE_URL = "image_url";
    public static final String PORTAL_LINK_PORTAL = "link_portal";
    public static final String PORTAL_CALL_TOKEN = "call_token";
    public static final String PORTAL_EXPIRE_TIME = "expire_time";
    public static final String PORTAL_PROJECT_ID = "project_id";

    //Bảng Hotline
    public static final String TABLE_HOTLINE = "hotline";
    /**
     * The hotline id is this table's TEXT PRIMARY KEY, so inserting an id that is already stored
     * fails for that row.
     */
    public static final String HOTLINE_ID = "id";
    public static final String HOTLINE_PORTAL_ID = "portal_id";
    public static final String HOTLINE_NUMBER = "number";
    public static final String HOTLINE_NICK_NAME = "nick_name";

    //Bảng Agent number
    public static final String TABLE_AGENT_NUMBER = "agnet_number";
    public static final String AGENT_NUMBER_PORTAL_ID = "portal_id";
    public static final String AGENT_NUMBER_USER_ID = "user_id";
    public static final String AGENT_NUMBER_NUMBER = "number";

    //Bảng User
    public static final String TABLE_USER = "user";
    /**
     * The user id is the only INTEGER column here, and SQLite assigns it through AUTOINCREMENT
     * when a row is inserted without it.
     */
    public static final String USER_ID = "id";
    public static final String USER_NAME = "name";
    public static final String USER_EMAIL = "email";
    public static final String USER_PHONE = "phone";
    public static final String USER_AUTH_TOKEN = "auth_token";

    /**
     * The column order written in these statements fixes the positions the handler reads with
     * cursor.getString(index). Moving a column shifts every read that follows it.
     */
    public static final String CREATE_TABLE_CALL_LOG = "CREATE TABLE " + TABLE_CALL_LOG + "(" + CALL_LOG_PORTAL_ID + " TEXT" + " ," + CALL_LOG_USER_ID + " TEXT" + " ," + CALL_LOG_DATE_TIME + " TEXT," + CALL_LOG_CALL_DURATION + " TEXT," + CALL_LOG_HOTLINE + " TEXT," + CALL_LOG_TYPE + " TEXT," + CALL_LOG_CALL_TYPE + " TEXT" + ")";
    /**
     * In this table link_portal comes before image_url, unlike the declaration order above, so the
     * link is column 3 and the image URL is column 4.
     */
    public static final String CREATE_TABLE_PORTAL = "CREATE TABLE " + TABLE_PORTAL + "(" + PORTAL_ID + " TEXT," + PORTAL_USER_ID + " TEXT," + PORTAL_NAME + " TEXT," + PORTAL_LINK_PORTAL + " TEXT," + PORTAL_IMAGE_URL + " TEXT," + PORTAL_CALL_TOKEN + " TEXT," + PORTAL_EXPIRE_TIME + " TEXT," + PORTAL_PROJECT_ID + " TEXT" + ")";
    public static final String CREATE_TABLE_PHONE = "CREATE TABLE " + TABLE_HOTLINE + "(" + HOTLINE_ID + " TEXT PRIMARY KEY," + HOTLINE_PORTAL_ID + " TEXT," + HOTLINE_NUMBER + " TEXT," + HOTLINE_NICK_NAME + " TEXT" + ")";
    public static final String CREATE_TABLE_AGENT_NUMBER = "CREATE TABLE " + TABLE_AGENT_NUMBER + "(" + AGENT_NUMBER_PORTAL_ID + " TEXT," + AGENT_NUMBER_USER_ID + " TEXT," + AGENT_NUMBER_NUMBER + " TEXT" + ")";
    public static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER + "(" + USER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_NAME + " TEXT," + USER_EMAIL + " TEXT," + USER_PHONE + " TEXT," + USER_AUTH_TOKEN + " TEXT" + ")";

    /**
     * DELETE FROM with no WHERE clause removes every row but keeps the table and its schema.
     */
    public static final String DELETE_TABLE_AGENT_NUMBER = "DELETE FROM " + TABLE_AGENT_NUMBER;
    public static final String DELETE_TABLE_CALL_LOG = "DELETE FROM " + TABLE_CALL_LOG;
    public static final String DELETE_TABLE_PORTAL = "DELETE FROM " + TABLE_PORTAL;
    public static final String DELETE_TABLE_HOTLINE = "DELETE FROM " + TABLE_HOTLINE;
    public static final String DELETE_TABLE_USER = "DELETE FROM " + TABLE_USER;
}
