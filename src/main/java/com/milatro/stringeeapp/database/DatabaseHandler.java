/*
 * Wraps the app's SQLite file in an SQLiteOpenHelper that creates five tables and stores users,
 * portals with their hotlines and agent numbers, and call logs. Reads build model objects by
 * reading cursor columns by index, and some reads nest: user reads load portals through
 * getAllPortal, and portal reads load hotlines through getHotline and, in getPortal only, agent
 * numbers. insertPortal and inserAgentNumber check for an existing row first, then either update
 * it or skip it. Every method takes its handle from getWritableDatabase, so nested calls share the
 * helper's connection. Most methods close it before returning, but getAgentNumber, getHotline,
 * deleteHotine, cleardb and the three exists checks do not.
 */
package com.milatro.stringeeapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.model.AgentNumber;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;
import com.milatro.stringeeapp.model.User;

import java.util.ArrayList;
import java.util.List;

import static com.milatro.stringeeapp.database.DatabaseConstant.*;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on a device that already has the
     * file, and onUpgrade drops every table along with its data.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com.milatro.milatro_app.db";
    private static final String TAG = "MilatroDatabase";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this on the first open of a file that has no schema yet. The order of
     * creation does not matter, because no table refers to another.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_CALL_LOG);
        database.execSQL(CREATE_TABLE_PORTAL);
        database.execSQL(CREATE_TABLE_PHONE);
        database.execSQL(CREATE_TABLE_AGENT_NUMBER);
        database.execSQL(CREATE_TABLE_USER);
    }

    /**
     * Removes every row from all five tables but keeps the schema. The handle it obtains is not
     * closed here.
     */
    public void cleardb() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_TABLE_CALL_LOG);
        db.execSQL(DELETE_TABLE_PORTAL);
        db.execSQL(DELETE_TABLE_HOTLINE);
        db.execSQL(DELETE_TABLE_AGENT_NUMBER);
        db.execSQL(DELETE_TABLE_USER);
    }

    /**
     * The upgrade ignores oldVersion and newVersion. It drops each table with IF EXISTS, so a
     * missing table does not make it fail, then rebuilds them all through onCreate, and every
     * stored row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_LOG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PORTAL);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_HOTLINE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENT_NUMBER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(database);
    }

    /**
     * Hotline rows carry no user id, so this removes the portal's hotlines for every user.
     * String.valueOf turns a null portalId into the text "null", which matches only a row whose
     * portal_id is literally that text.
     */
    public void deleteHotine(String portalId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HOTLINE, HOTLINE_PORTAL_ID + " = ?", new String[]{String.valueOf(portalId)});
    }


    /**
     * Returns the portal's agent numbers for one user, or an empty list when none match. The
     * number is TEXT, so the ordering is by characters: "100" sorts before "20".
     */
    public List<AgentNumber> getAgentNumber(String portalId, String userId) {
        List<AgentNumber> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Columns are read by position: 0 portal_id, 1 user_id, 2 number. This is the only read
        // that leaves the database open.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_AGENT_NUMBER + " WHERE " + AGENT_NUMBER_PORTAL_ID + " = ? AND " + AGENT_NUMBER_USER_ID + " = ?  ORDER BY " + AGENT_NUMBER_NUMBER + " ASC", new String[]{portalId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    AgentNumber agentNumber = new AgentNumber();
                    agentNumber.setPortalId(cursor.getString(0));
                    agentNumber.setUserId(cursor.getString(1));
                    agentNumber.setNumber(cursor.getString(2));
                    list.add(agentNumber);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Matches on both id and user_id. With no match it returns a fresh Portal with its fields
     * unset, not null, and if several rows match, the last one's values remain.
     */
    public Portal getPortal(String portalId, String userId) {
        Portal portal = new Portal();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_PORTAL + " WHERE " + PORTAL_ID + " = ? AND " + PORTAL_USER_ID + " = ?", new String[]{portalId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // These indices follow the column order of CREATE_TABLE_PORTAL, where
                    // link_portal is index 3 and image_url is index 4.
                    portal.setId(cursor.getString(0));
                    portal.setUserId(cursor.getString(1));
                    portal.setName(cursor.getString(2));
                    portal.setLinkPortal(cursor.getString(3));
                    portal.setImageUrl(cursor.getString(4));
                    portal.setCallToken(cursor.getString(5));
                    portal.setExpireTime(cursor.getString(6));
                    portal.setProjectId(cursor.getString(7));
                    // Hotlines are looked up by portal id alone, while agent numbers are also
                    // filtered by userId.
                    List<Hotline> list = getHotline(portal.getId());
                    portal.setHotlines(list);
                    List<AgentNumber> agentNumbers = getAgentNumber(portal.getId(), userId);
                    // An empty result is not assigned, so in that case the Portal keeps whatever
                    // agentNumbers value it had when constructed.
                    if (agentNumbers.size() > 0) {
                        portal.setAgentNumbers(agentNumbers);
                    }

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return portal;
    }

    /**
     * The lookup is by number alone across all portals. If several hotlines share the number, the
     * portal of the last matching row is returned. matchedHotline is filled but never returned.
     */
    public Portal getPortalByHotline(String hotline, String userId) {
        Portal portal = new Portal();
        Hotline matchedHotline = new Hotline();
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf passes a null number on as the text "null".
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_HOTLINE + " WHERE " + HOTLINE_NUMBER + " = ?", new String[]{String.valueOf(hotline)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    matchedHotline.setId(cursor.getString(0));
                    matchedHotline.setPortalId(cursor.getString(1));
                    matchedHotline.setNumber(cursor.getString(2));
                    matchedHotline.setNickName(cursor.getString(3));
                    // Column 1 is the hotline's portal_id. The portal is then fetched with the
                    // caller's userId, so a hotline whose portal is not stored for this user gives
                    // an empty Portal.
                    portal = getPortal(cursor.getString(1), userId);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return portal;
    }

    /**
     * Works like getPortal but matches on project_id and does not load agent numbers. If one user
     * has several portals with the same project id, the fields come from the last row.
     */
    public Portal getPortalByProjectId(String projectId, String userId) {
        Portal portal = new Portal();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_PORTAL + " WHERE " + PORTAL_PROJECT_ID + " = ? AND " + PORTAL_USER_ID + " = ?", new String[]{projectId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    portal.setId(cursor.getString(0));
                    portal.setUserId(cursor.getString(1));
                    portal.setName(cursor.getString(2));
                    portal.setLinkPortal(cursor.getString(3));
                    portal.setImageUrl(cursor.getString(4));
                    portal.setCallToken(cursor.getString(5));
                    portal.setExpireTime(cursor.getString(6));
                    portal.setProjectId(cursor.getString(7));
                    List<Hotline> list = getHotline(portal.getId());
                    portal.setHotlines(list);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return portal;
    }


    /**
     * Utils.checkEmailAndPhoneNumberType picks the column to search. Any result other than "email"
     * or "phone" leaves query empty, and a null result throws NullPointerException at the switch.
     * With no match the returned User is empty, and with several matches the last row wins.
     */
    public User getUser(String emailOrPhone) {
        User user = new User();
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "";
        String keyString = Utils.checkEmailAndPhoneNumberType(emailOrPhone);
        switch (keyString) {
            case "email":
                query = "SELECT  * FROM " + TABLE_USER + " WHERE " + USER_EMAIL + " = ?";
                break;
            case "phone":
                query = "SELECT  * FROM " + TABLE_USER + " WHERE " + USER_PHONE + " = ?";
                break;
        }
        Cursor cursor = db.rawQuery(query, new String[]{emailOrPhone});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // user.id is an INTEGER but is read as text, so 7 becomes "7". getAllPortal
                    // then compares that text with portal.user_id.
                    user.setId(cursor.getString(0));
                    user.setName(cursor.getString(1));
                    user.setEmail(cursor.getString(2));
                    user.setPhone(cursor.getString(3));
                    user.setAuthenToken(cursor.getString(4));
                    // This nested call closes the database before the enclosing loop goes on.
                    user.setPortalList(getAllPortal(user.getId()));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return user;
    }

    /**
     * Same row mapping as getUser, but the lookup is by the primary key, so at most one row can
     * match.
     */
    public User getUserById(String userId) {
        User user = new User();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_USER + " WHERE " + USER_ID + " = ?", new String[]{userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    user.setId(cursor.getString(0));
                    user.setName(cursor.getString(1));
                    user.setEmail(cursor.getString(2));
                    user.setPhone(cursor.getString(3));
                    user.setAuthenToken(cursor.getString(4));
                    user.setPortalList(getAllPortal(user.getId()));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return user;
    }

    /**
     * This returns true when at least one row matches. The database is left open.
     */
    public boolean userExists(String emailOrPhone) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "";
        String keyString = Utils.checkEmailAndPhoneNumberType(emailOrPhone);
        switch (keyString) {
            case "email":
                query = "SELECT  * FROM " + TABLE_USER + " WHERE " + USER_EMAIL + " = ?";
                break;
            case "phone":
                query = "SELECT  * FROM " + TABLE_USER + " WHERE " + USER_PHONE + " = ?";
                break;
        }
        Cursor cursor = db.rawQuery(query, new String[]{emailOrPhone});
        // moveToFirst returns false on an empty cursor. Unlike the list reads, the cursor is used
        // without a null check.
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * The query matches the number under any portal of this user; only a row of the given portal
     * (column 0) counts as existing.
     */
    public boolean agentNumberExists(String number, String userId, String portalId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_AGENT_NUMBER + " WHERE " + AGENT_NUMBER_NUMBER + " = ? AND " + AGENT_NUMBER_USER_ID + " = ? ", new String[]{number, userId});
        boolean exist = false;
        // The cursor starts before the first row, so moveToNext also reaches the first one. For
        // example, with 555 stored for this user under portals A and B, asking for portal C gives
        // false and asking for B gives true. portalId must not be null, because equals is called
        // on it.
        while (cursor.moveToNext()) {
            exist = exist || portalId.equals(cursor.getString(0));
        }
        cursor.close();
        return exist;
    }

    /**
     * insertPortal uses this to choose between a fresh insert and updatePortal.
     */
    public boolean portalExists(String portalId, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_PORTAL + " WHERE " + PORTAL_ID + " = ? AND " + PORTAL_USER_ID + " = ?", new String[]{portalId, userId});
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * date_time is TEXT, so DESC compares characters. Equal-length timestamps come out newest
     * first, but "99" sorts above "100".
     */
    public List<CallLog> getCallLog(String portalId, String userId) {
        List<CallLog> callLogList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_CALL_LOG + " WHERE " + CALL_LOG_PORTAL_ID + " = ? AND " + CALL_LOG_USER_ID + " = ?  ORDER BY " + CALL_LOG_DATE_TIME + " DESC", new String[]{portalId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CallLog callLog = new CallLog();
                    callLog.setPortalId(cursor.getString(0));
                    callLog.setUserId(cursor.getString(1));
                    callLog.setDateTime(cursor.getString(2));
                    callLog.setCallDuration(cursor.getString(3));
                    callLog.setHotline(cursor.getString(4));
                    callLog.setType(cursor.getString(5));
                    callLog.setCallType(cursor.getString(6));
                    callLogList.add(callLog);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return callLogList;
    }

    /**
     * Only id is selected, so index 0 is the id. Ids come back in the order of the portals' names.
     */
    public List<String> getAllPortalId(String userId) {
        List<String> portalList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + PORTAL_ID + " FROM " + TABLE_PORTAL + " WHERE " + PORTAL_USER_ID + " =?  ORDER BY " + PORTAL_NAME + " ASC", new String[]{userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    portalList.add(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return portalList;
    }

    /**
     * Each Portal gets its hotlines but not its agent numbers. An empty list is returned when the
     * user has no portals.
     */
    public List<Portal> getAllPortal(String userId) {
        List<Portal> portalList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_PORTAL + " WHERE " + PORTAL_USER_ID + " =?  ORDER BY " + PORTAL_NAME + " ASC", new String[]{userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Portal portal = new Portal();
                    portal.setId(cursor.getString(0));
                    portal.setUserId(cursor.getString(1));
                    portal.setName(cursor.getString(2));
                    portal.setLinkPortal(cursor.getString(3));
                    portal.setImageUrl(cursor.getString(4));
                    portal.setCallToken(cursor.getString(5));
                    portal.setExpireTime(cursor.getString(6));
                    portal.setProjectId(cursor.getString(7));
                    List<Hotline> list = getHotline(portal.getId());
                    portal.setHotlines(list);
                    portalList.add(portal);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return portalList;
    }

    /**
     * Returns the portal's hotlines ordered by number as text, or an empty list. It does not close
     * the database, so getPortal, getPortalByProjectId and getAllPortal can call it while
     * iterating their own cursors.
     */
    public List<Hotline> getHotline(String portalId) {
        List<Hotline> hotlineList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_HOTLINE + " WHERE " + HOTLINE_PORTAL_ID + " = ? ORDER BY " + HOTLINE_NUMBER + " ASC", new String[]{portalId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Hotline hotline = new Hotline();
                    hotline.setId(cursor.getString(0));
                    hotline.setPortalId(cursor.getString(1));
                    hotline.setNumber(cursor.getString(2));
                    hotline.setNickName(cursor.getString(3));
                    hotlineList.add(hotline);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return hotlineList;
    }

    /**
     * Every field comes from the row with the largest date_time, the latest call. Long.parseLong
     * throws on a null or non-numeric date_time. With no rows, an empty CallLog is returned.
     */
    public CallLog getLastCallLog(String portalId, String userId) {
        CallLog callLog = new CallLog();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CALL_LOG + " WHERE " + CALL_LOG_USER_ID + " = ? AND " + CALL_LOG_PORTAL_ID + " = ? ", new String[]{userId, portalId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // portal_id and user_id are overwritten on every row, but they always equal
                    // the filter values.
                    callLog.setPortalId(cursor.getString(0));
                    callLog.setUserId(cursor.getString(1));
                    // The comparison is numeric, unlike getCallLog's text ordering. For rows
                    // "100", "250" and "200": the first is taken because dateTime is still null,
                    // 250 replaces it, and 200 is skipped.
                    if (callLog.getDateTime() == null || Long.parseLong(callLog.getDateTime()) < Long.parseLong(cursor.getString(2))) {
                        callLog.setDateTime(cursor.getString(2));
                        callLog.setCallDuration(cursor.getString(3));
                        callLog.setHotline(cursor.getString(4));
                        callLog.setType(cursor.getString(5));
                        callLog.setCallType(cursor.getString(6));
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return callLog;
    }

    /**
     * No duplicate check is made, so repeated calls with the same data store repeated rows.
     */
    public void insertCallLog(CallLog data) {
        SQLiteDatabase db = this.getWritableDatabase();
        //thêm data
        ContentValues dataContentValues = new ContentValues();
        dataContentValues.put(CALL_LOG_PORTAL_ID, data.getPortalId());
        dataContentValues.put(CALL_LOG_USER_ID, data.getUserId());
        dataContentValues.put(CALL_LOG_DATE_TIME, data.getDateTime());
        dataContentValues.put(CALL_LOG_CALL_DURATION, data.getCallDuration());
        dataContentValues.put(CALL_LOG_HOTLINE, data.getHotline());
        dataContentValues.put(CALL_LOG_TYPE, data.getType());
        dataContentValues.put(CALL_LOG_CALL_TYPE, data.getCallType());
        db.insert(TABLE_CALL_LOG, null, dataContentValues);
        db.close();
    }

    //Insert agent number
    public void inserAgentNumber(List<AgentNumber> agentNumbers) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < agentNumbers.size(); i++) {
            // The check runs against rows already inserted in this loop, so if the same number,
            // user and portal appear twice in the list, only the first entry is stored.
            boolean exist = agentNumberExists(agentNumbers.get(i).getNumber(), agentNumbers.get(i).getUserId(), agentNumbers.get(i).getPortalId());
            if (!exist) {
                ContentValues dataContentValues = new ContentValues();
                AgentNumber data = agentNumbers.get(i);
                dataContentValues.put(AGENT_NUMBER_PORTAL_ID, data.getPortalId());
                dataContentValues.put(AGENT_NUMBER_USER_ID, data.getUserId());
                dataContentValues.put(AGENT_NUMBER_NUMBER, data.getNumber());
                db.insert(TABLE_AGENT_NUMBER, null, dataContentValues);
            }
        }
        db.close();
    }

    /**
     * Inserts the portal and its hotlines when the (id, user_id) pair is new, and otherwise hands
     * the portal to updatePortal. Because trim is called, the name and every hotline nick name
     * must be non-null.
     */
    public void insertPortal(Portal portal) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean exist = portalExists(portal.getId(), portal.getUserId());
        if (!exist) {
            //Thêm portal
            ContentValues portalContentValues = new ContentValues();
            portalContentValues.put(PORTAL_ID, portal.getId());
            portalContentValues.put(PORTAL_USER_ID, portal.getUserId());
            portalContentValues.put(PORTAL_NAME, portal.getName().trim());
            portalContentValues.put(PORTAL_IMAGE_URL, portal.getImageUrl());
            portalContentValues.put(PORTAL_LINK_PORTAL, portal.getLinkPortal());
            portalContentValues.put(PORTAL_CALL_TOKEN, portal.getCallToken());
            portalContentValues.put(PORTAL_EXPIRE_TIME, portal.getExpireTime());
            portalContentValues.put(PORTAL_PROJECT_ID, portal.getProjectId());
            db.insert(TABLE_PORTAL, null, portalContentValues);

            //Thêm hotline
            List<Hotline> hotlineList = new ArrayList<>();
            hotlineList = portal.getHotlines();
            for (int i = 0; i < hotlineList.size(); i++) {
                ContentValues hotlineContentValues = new ContentValues();
                Hotline hotline = new Hotline();
                hotline = hotlineList.get(i);
                hotlineContentValues.put(HOTLINE_ID, hotline.getId());
                // Each hotline is stored with its own portalId field, not portal.getId(), so the
                // caller must set that field to match.
                hotlineContentValues.put(HOTLINE_PORTAL_ID, hotline.getPortalId());
                hotlineContentValues.put(HOTLINE_NUMBER, hotline.getNumber());
                hotlineContentValues.put(HOTLINE_NICK_NAME, hotline.getNickName().trim());
                // SQLiteDatabase.insert returns -1 instead of throwing, so a hotline whose id is
                // already stored is skipped while the loop goes on.
                db.insert(TABLE_HOTLINE, null, hotlineContentValues);
            }
        } else {
            updatePortal(portal);
        }
        db.close();
    }

    /**
     * The id is left for AUTOINCREMENT to assign. Nothing checks for an existing user, so a second
     * call with the same email adds a second row, and getUser then returns the later one.
     */
    public void newUser(String name, String emailOrPhone, String authToken) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues userContentValues = new ContentValues();
        userContentValues.put(USER_NAME, name.trim());

        String keyString = Utils.checkEmailAndPhoneNumberType(emailOrPhone);
        switch (keyString) {
            case "email":
                userContentValues.put(USER_EMAIL, emailOrPhone);
                break;
            case "phone":
                userContentValues.put(USER_PHONE, emailOrPhone);
                break;
        }
        // Only one of email or phone is filled. A value that is neither leaves both columns null.
        userContentValues.put(USER_AUTH_TOKEN, authToken);
        db.insert(TABLE_USER, null, userContentValues);
        db.close();
    }

    /**
     * The id and user_id are not changed, because they pick out the row. The listed fields,
     * including a null one, overwrite the stored values.
     */
    public void updatePortal(Portal portal) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues portalContentValues = new ContentValues();

        portalContentValues.put(PORTAL_NAME, portal.getName().trim());
        portalContentValues.put(PORTAL_IMAGE_URL, portal.getImageUrl());
        portalContentValues.put(PORTAL_LINK_PORTAL, portal.getLinkPortal());
        portalContentValues.put(PORTAL_CALL_TOKEN, portal.getCallToken());
        portalContentValues.put(PORTAL_EXPIRE_TIME, portal.getExpireTime());
        portalContentValues.put(PORTAL_PROJECT_ID, portal.getProjectId());
        db.update(TABLE_PORTAL, portalContentValues, PORTAL_ID + " = ? AND " + PORTAL_USER_ID + " = ?", new String[]{portal.getId(), portal.getUserId()});

        // The old hotlines are deleted first, so reinserting the same hotline ids does not collide
        // with the primary key. This happens even when the update above matched no portal row.
        deleteHotine(portal.getId());
        List<Hotline> hotlineList = new ArrayList<>();
        hotlineList = portal.getHotlines();
        for (int i = 0; i < hotlineList.size(); i++) {
            ContentValues hotlineContentValues = new ContentValues();
            Hotline hotline = new Hotline();
            hotline = hotlineList.get(i);
            hotlineContentValues.put(HOTLINE_ID, hotline.getId());
            hotlineContentValues.put(HOTLINE_PORTAL_ID, hotline.getPortalId());
            hotlineContentValues.put(HOTLINE_NUMBER, hotline.getNumber());
            hotlineContentValues.put(HOTLINE_NICK_NAME, hotline.getNickName().trim());
            db.insert(TABLE_HOTLINE, null, hotlineContentValues);
        }


        db.close();
    }


    /**
     * When no row has this id, nothing changes and no error is raised. A null userId becomes the
     * text "null" and matches no integer id.
     */
    public void updateUserAuthToken(String userId, String authToken) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues userContentValues = new ContentValues();
        userContentValues.put(USER_AUTH_TOKEN, authToken);
        db.update(TABLE_USER, userContentValues, USER_ID + " = ?", new String[]{String.valueOf(userId)});
        db.close();
    }

    public void updateUserName(String userId, String userName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues userContentValues = new ContentValues();
        // userName must be non-null, because trim is called on it before the update.
        userContentValues.put(USER_NAME, userName.trim());
        db.update(TABLE_USER, userContentValues, USER_ID + " = ?", new String[]{String.valueOf(userId)});
        db.close();
    }

    /**
     * Changes only call_token, on the row keyed by portal id and user id, and leaves the other
     * fields and the hotlines as they are.
     */
    public void updateCallToken(String portalId, String userId, String callToken) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues portalContentValues = new ContentValues();
        portalContentValues.put(PORTAL_CALL_TOKEN, callToken);
        db.update(TABLE_PORTAL, portalContentValues, PORTAL_ID + " = ? AND " + PORTAL_USER_ID + " = ?", new String[]{portalId, userId});
        db.close();
    }


}
