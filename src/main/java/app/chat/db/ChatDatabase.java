/*
 * Keeps chat data in a local SQLite database, with one table each for conversations, messages,
 * participants, users and chat requests. One shared helper comes from getInstance, and its
 * constructor opens both handles that every other method uses. onCreate builds the newest schema,
 * and onUpgrade brings older files forward by adding columns. Insert and update methods turn model
 * objects into ContentValues or bound SQL. The get methods rebuild model objects by reading cursor
 * columns by position, so those positions must follow the column order written in onCreate.
 * Conversation, message and chat request rows are unique per pair of server id and user_id, and
 * many lookups pass both.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.chat.util.ChatUtils;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so opening a handle for the first time runs onCreate on a new file, or
 * onUpgrade when the stored version is lower than DB_VERSION.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Holds the shared helper once getInstance has built it. Every later call returns this same
     * object, whatever Context it is given.
     */
    public static ChatDatabase instance;
    /**
     * Must match the highest step in onUpgrade: the last block handles oldVersion 9 going above 9,
     * which brings a file up to 10. Raising this number without adding a matching block leaves
     * older files on the old schema.
     */
    private static final int DB_VERSION = 10;

    /**
     * Opened once in the constructor and used by every insert, update and delete method. No method
     * closes it.
     */
    public SQLiteDatabase writableDb;
    /**
     * Opened once in the constructor and used by every query method.
     */
    public SQLiteDatabase readableDb;

    /**
     * Monitor for getInstance, so two threads that call it together cannot both build a helper.
     */
    public static Object lock = new Object();

    public ChatDatabase(Context context) {
        // The file name is the package name with "com.milatro.db" appended, so each app that uses
        // this code gets its own database file.
        super(context, context.getPackageName() + "com.milatro.db", null, DB_VERSION);
        // Opening here runs onCreate or onUpgrade right away, inside the constructor, rather than
        // on the first query.
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }

    /**
     * Lazy singleton guarded by lock. Only the first Context passed in is used to build the
     * helper; later arguments are ignored once instance is set.
     */
    public static ChatDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatDatabase(context);
            }
            return instance;
        }
    }

    /**
     * Runs only for a database file that does not exist yet, so it holds the full current schema.
     * Any column added here for a new version also needs an ALTER step in onUpgrade, and it must
     * go at the same position, because the get methods read columns by index.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // UNIQUE(conversation_id,user_id) lets the same server conversation be stored once per
        // user_id. Inserting a second row with that same pair fails, and insertConversation then
        // returns -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (id INTEGER PRIMARY KEY,"
                + "local_id TEXT,"
                + "conversation_id TEXT,"
                + "name TEXT,"
                + "is_group INTEGER DEFAULT 0,"
                + "is_distinct INTEGER DEFAULT 0,"
                + "user_id TEXT,"
                + "last_update_time INTEGER,"
                + "last_message_text TEXT,"
                + "last_sender_id TEXT,"
                + "last_message_type INTEGER,"
                + "total_unread INTEGER,"
                + "creator TEXT,"
                + "last_time_new_message INTEGER,"
                + "last_message_state INTEGER,"
                + "type INTEGER,"
                + "state INTEGER,"
                + "last_sequence INTEGER,"
                + "last_message_id TEXT,"
                + "created_at INTEGER,"
                + "last_message TEXT,"
                + "last_msg_seq_received INTEGER,"
                + "pinned_msg_id TEXT, "
                + "channel_type INTEGER,"
                + "ended INTEGER DEFAULT 0, "
                + "UNIQUE(conversation_id,user_id))");

        // The columns are read back by index 0 to 30 in this order: id is 0, message_id is 1, and
        // so on down to user_id at 26, custom_data at 29 and deleted at 30. Reordering or
        // inserting a column shifts every getter in the three message readers.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY,"
                + "message_id TEXT,"
                + "local_id TEXT,"
                + "conv_local_id TEXT,"
                + "conversation_id TEXT,"
                + "author TEXT,"
                + "create_at INTEGER,"
                + "server_created_at INTEGER,"
                + "update_at INTEGER,"
                + "state INTEGER,"
                + "type INTEGER,"
                + "file_path TEXT,"
                + "thumbnail TEXT,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "address TEXT,"
                + "sequence INTEGER,"
                + "message_type INTEGER,"
                + "text TEXT,"
                + "file_url TEXT,"
                + "thumbnail_url TEXT,"
                + "duration INTEGER,"
                + "ratio REAL,"
                + "contact TEXT,"
                + "file_name TEXT,"
                + "file_length INTEGER,"
                + "user_id TEXT,"
                + "sticker_category TEXT,"
                + "sticker_name TEXT,"
                + "custom_data TEXT,"
                + "deleted INTEGER, "
                + "UNIQUE(message_id,user_id))");

        // This table has no UNIQUE constraint, so calling insertParticipant or insertParticipants
        // twice for the same pair stores two rows. isParticipant and the participant joins would
        // then see both.
        db.execSQL("CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY,"
                + "conversation_id TEXT,"
                + "user_id TEXT,"
                + "last_msg_received_seq INTEGER,"
                + "last_msg_seen_seq INTEGER,"
                + "role TEXT)");

        // user_id is UNIQUE on its own, so a second insertUser with the same id fails. Use
        // updateUser to change the name or avatar.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY,"
                + "user_id TEXT UNIQUE,"
                + "full_name TEXT,"
                + "avatar TEXT)");

        // Read back by index in getChatRequest: id is 0, conversation_id is 1, and so on up to
        // transfer_from at 10.
        db.execSQL("CREATE TABLE IF NOT EXISTS chatRequest("
                + "id INTEGER PRIMARY KEY,"
                + "conversation_id TEXT,"
                + "state INTEGER,"
                + "name TEXT,"
                + "created_at INTEGER,"
                + "updated_at INTEGER,"
                + "user_id TEXT,"
                + "customer_Id TEXT,"
                + "channel_type INTEGER,"
                + "request_type INTEGER,"
                + "transfer_from TEXT, "
                + "UNIQUE(conversation_id,user_id))");

        // These CREATE INDEX statements have no IF NOT EXISTS. They are safe here only because
        // onCreate runs on an empty file.
        db.execSQL("CREATE INDEX conv_id_index ON conversations(conversation_id)");
        db.execSQL("CREATE INDEX author_index ON messages(author)");
        db.execSQL("CREATE INDEX par_conv_id_index ON participants(conversation_id)");
        db.execSQL("CREATE INDEX request_index ON chatRequest(conversation_id)");

    }

    /**
     * Each block is guarded by a range rather than a single version, so one upgrade runs every
     * later block in order. For example, going from 7 to 10 runs the blocks for 7, 8 and 9: first
     * pinned_msg_id, then channel_type, ended, deleted and role, then the three chatRequest
     * columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Unlike the later steps, this one tests oldVersion == 1 exactly. A file at version 2 or
        // above skips it.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_sequence INTEGER");
        }
        if (oldVersion <= 2 && newVersion > 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN sticker_category TEXT");
            db.execSQL("ALTER TABLE messages ADD COLUMN sticker_name TEXT");
        }
        if (oldVersion <= 3 && newVersion > 3) {
            // Only this step catches its failure. If the ALTER throws, for instance because the
            // column already exists, the error is printed and the later steps still run. A throw
            // in any other step stops the upgrade.
            try {
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_message_id TEXT");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (oldVersion <= 4 && newVersion > 4) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN created_at INTEGER");
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_message TEXT");
        }
        if (oldVersion <= 5 && newVersion > 5) {
            db.execSQL("ALTER TABLE messages ADD COLUMN custom_data TEXT");
        }
        if (oldVersion <= 6 && newVersion > 6) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_msg_seq_received INTEGER");
        }
        if (oldVersion <= 7 && newVersion > 7) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN pinned_msg_id TEXT");
        }
        if (oldVersion <= 8 && newVersion > 8) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN channel_type INTEGER");
            db.execSQL("ALTER TABLE conversations ADD COLUMN ended INTEGER");

            db.execSQL("ALTER TABLE messages ADD COLUMN deleted INTEGER");

            db.execSQL("ALTER TABLE participants ADD COLUMN role TEXT");
        }
        if (oldVersion <= 9 && newVersion > 9) {
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN channel_type INTEGER");
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN request_type INTEGER");
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN transfer_from TEXT");
        }
    }

    /**
     * Booleans are stored as 1 or 0 in is_group, is_distinct and ended. last_time_new_message is
     * not set here and stays NULL until updateConversation writes it. SQLiteDatabase.insert
     * returns the new row id, or -1 when the insert fails, for example on the
     * UNIQUE(conversation_id,user_id) constraint.
     */
    public long insertConversation(Conversation conversation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", conversation.getLocalId());
        contentValues.put("conversation_id", conversation.getId());
        contentValues.put("name", conversation.getName());
        if (conversation.isGroup()) {
            contentValues.put("is_group", 1);
        } else {
            contentValues.put("is_group", 0);
        }
        if (conversation.isDistinct()) {
            contentValues.put("is_distinct", 1);
        } else {
            contentValues.put("is_distinct", 0);
        }
        contentValues.put("user_id", conversation.getClientId());
        contentValues.put("last_update_time", conversation.getUpdateAt());
        contentValues.put("last_message_text", conversation.getText());
        contentValues.put("last_sender_id", conversation.getLastMsgSender());
        contentValues.put("last_message_type", conversation.getLastMsgType());
        contentValues.put("last_message_state", conversation.getLastMsgState());
        contentValues.put("total_unread", conversation.getTotalUnread());
        contentValues.put("creator", conversation.getCreator());
        contentValues.put("type", conversation.getCategory());
        contentValues.put("state", conversation.getState());
        contentValues.put("last_sequence", conversation.getLastMessageSeq());
        contentValues.put("last_message_id", conversation.getLastMsgId());
        contentValues.put("created_at", conversation.getCreateAt());
        contentValues.put("last_message", conversation.getLastMsg());
        contentValues.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        contentValues.put("pinned_msg_id", conversation.getPinnedMsgId());
        contentValues.put("channel_type", conversation.getChannelType());
        if (conversation.isEnded()) {
            contentValues.put("ended", 1);
        } else {
            contentValues.put("ended", 0);
        }
        return writableDb.insert("conversations", null, contentValues);
    }

    /**
     * custom_data is written only when the message has custom data, and it is stored as the JSON
     * text from toString. The readers parse it back with new JSONObject. deleted is put as a
     * Boolean, which SQLite stores as 1 or 0; the readers turn column 30 back into a boolean by
     * testing it against 0.
     */
    public long insertMessage(Message message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id", message.getId());
        contentValues.put("local_id", message.getLocalId());
        contentValues.put("conv_local_id", message.getConversationLocalId());
        contentValues.put("conversation_id", message.getConversationId());
        contentValues.put("author", message.getSenderId());
        contentValues.put("create_at", message.getTimestamp());
        contentValues.put("server_created_at", message.getCreatedAt());
        contentValues.put("update_at", message.getUpdateAt());
        contentValues.put("state", message.getState().getValue());
        contentValues.put("type", message.getType());
        contentValues.put("thumbnail", message.getThumbnail());
        contentValues.put("latitude", message.getLatitude());
        contentValues.put("longitude", message.getLongitude());
        contentValues.put("address", message.getAddress());
        contentValues.put("sequence", message.getSequence());
        contentValues.put("text", message.getText());
        contentValues.put("message_type", message.getMsgType());
        contentValues.put("file_path", message.getFilePath());
        contentValues.put("file_url", message.getFileUrl());
        contentValues.put("thumbnail_url", message.getThumbnailUrl());
        contentValues.put("duration", message.getDuration());
        contentValues.put("ratio", message.getImageRatio());
        contentValues.put("contact", message.getContact());
        contentValues.put("file_path", message.getFilePath());
        contentValues.put("file_name", message.getFileName());
        contentValues.put("file_length", message.getFileLength());
        contentValues.put("user_id", message.getClientId());
        contentValues.put("sticker_category", message.getStickerCategory());
        contentValues.put("sticker_name", message.getStickerName());
        if (message.getCustomData() != null) {
            contentValues.put("custom_data", message.getCustomData().toString());
        }
        contentValues.put("deleted", message.isDeleted());
        return writableDb.insert("messages", null, contentValues);
    }

    /**
     * Returns the new row id, or -1 if a row with this user_id already exists, since that column
     * is UNIQUE.
     */
    public long insertUser(User user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", user.getUserId());
        contentValues.put("full_name", user.getName());
        contentValues.put("avatar", user.getAvatarUrl());
        return writableDb.insert("users", null, contentValues);
    }

    /**
     * Adds a single participant row with the given sequence numbers and returns its row id.
     * Nothing checks for an existing row with the same conversation and user.
     */
    public long insertParticipant(String convId, String userId, long lastMsgReceivedSeq, long lastMsgSeenSeq, String role) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversation_id", convId);
        contentValues.put("user_id", userId);
        contentValues.put("last_msg_received_seq", lastMsgReceivedSeq);
        contentValues.put("last_msg_seen_seq", lastMsgSeenSeq);
        contentValues.put("role", role);
        return writableDb.insert("participants", null, contentValues);
    }

    /**
     * Looks up the message at one sequence number within a conversation for a user_id, and returns
     * null when nothing matches. Only the first row is read. The cursor is closed on both the
     * found and not-found paths.
     */
    public Message getMessageBySequence(String conversationId, String userId, long sequence) {
        String[] selectionArgs = {conversationId, userId, String.valueOf(sequence)};
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ";
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        Message message = null;
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            // Column 0 is the table's INTEGER PRIMARY KEY, handed to the message through
            // placeholder.
            message.placeholder(cursor.getInt(0));
            message.setId(cursor.getString(1));
            message.setLocalId(cursor.getString(2));
            message.setConversationLocalId(cursor.getString(3));
            message.setConversationId(cursor.getString(4));
            message.setSenderId(cursor.getString(5));
            message.setTimestamp(cursor.getLong(6));
            message.setCreatedAt(cursor.getLong(7));
            message.setUpdateAt(cursor.getLong(8));
            // Turns the stored integer back into a State: 1 is SENDING, 2 is SENT, 3 is DELIVERED
            // and 4 is READ. Any other value, including NULL (which getInt reads as 0), becomes
            // INITIALIZE.
            int state = cursor.getInt(9);
            Message.State messageState = Message.State.INITIALIZE;
            switch (state) {
                case 1:
                    messageState = Message.State.SENDING;
                    break;
                case 2:
                    messageState = Message.State.SENT;
                    break;
                case 3:
                    messageState = Message.State.DELIVERED;
                    break;
                case 4:
                    messageState = Message.State.READ;
                    break;
                default:
                    break;
            }
            message.setState(messageState);
            message.setType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.setThumbnail(cursor.getString(12));
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.setSequence(cursor.getLong(16));
            message.setMsgType(cursor.getInt(17));
            message.setText(cursor.getString(18));
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.setClientId(cursor.getString(26));
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            // A parse failure is only printed, so a message with malformed custom_data still comes
            // back, just without custom data.
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (cursor.getInt(30) == 0) {
                message.setDeleted(false);
            } else {
                message.setDeleted(true);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * isLocalId picks the match column: local_id when true, message_id when false. The bind order
     * stays conversation, id, user_id, and the method returns null when nothing matches. The row
     * is mapped exactly as in getMessageBySequence; any change to the column order has to be made
     * in all three readers.
     */
    public Message getMessageByIds(String convId, String id, String userId, boolean isLocalId) {
        String sql;
        if (isLocalId) {
            sql = "SELECT * FROM messages WHERE conversation_id = ? AND local_id = ? AND user_id = ?";
        } else {
            sql = "SELECT * FROM messages WHERE conversation_id = ? AND message_id = ? AND user_id = ?";
        }
        String[] selectionArgs = {convId, id, userId};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        Message message = null;
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            message.placeholder(cursor.getInt(0));
            message.setId(cursor.getString(1));
            message.setLocalId(cursor.getString(2));
            message.setConversationLocalId(cursor.getString(3));
            message.setConversationId(cursor.getString(4));
            message.setSenderId(cursor.getString(5));
            message.setTimestamp(cursor.getLong(6));
            message.setCreatedAt(cursor.getLong(7));
            message.setUpdateAt(cursor.getLong(8));
            int state = cursor.getInt(9);
            Message.State messageState = Message.State.INITIALIZE;
            switch (state) {
                case 1:
                    messageState = Message.State.SENDING;
                    break;
                case 2:
                    messageState = Message.State.SENT;
                    break;
                case 3:
                    messageState = Message.State.DELIVERED;
                    break;
                case 4:
                    messageState = Message.State.READ;
                    break;
                default:
                    break;
            }
            message.setState(messageState);
            message.setType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.setThumbnail(cursor.getString(12));
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.setSequence(cursor.getLong(16));
            message.setMsgType(cursor.getInt(17));
            message.setText(cursor.getString(18));
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.setClientId(cursor.getString(26));
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (cursor.getInt(30) == 0) {
                message.setDeleted(false);
            } else {
                message.setDeleted(true);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * deliveriedOrSeen 1 targets DELIVERED and 2 targets READ; any other value leaves the target
     * state at 0. The update touches messages of the given message_type in the conversation whose
     * sequence is nonzero and at most lastMsgSequence. It only raises state, because of the "state
     * < ?" clause. For example, with lastMsgSequence 5 and READ, every message at sequences 1 to 5
     * that is below READ becomes READ, while messages above 5 and those with sequence 0 keep their
     * state.
     */
    public void updateMessageState(int deliveriedOrSeen, long lastMsgSequence, String conversationId, String userId, int msgType) {
        short state = 0;
        switch (deliveriedOrSeen) {
            case 1: {
                state = Message.State.DELIVERED.getValue();
                break;
            }
            case 2: {
                state = Message.State.READ.getValue();
                break;
            }
        }
        // The new state is bound twice, once for SET and once for the "state < ?" guard. The
        // values are bound as strings, and SQLite applies the INTEGER affinity of the state and
        // sequence columns to them, so the comparisons are numeric.
        String[] selectionArgs = {String.valueOf(state), String.valueOf(msgType), conversationId, userId, String.valueOf(lastMsgSequence), String.valueOf(state)};
        String sql = "UPDATE messages SET state = ? WHERE message_type = ? AND conversation_id = ?  AND user_id = ? AND sequence <= ? AND state < ? AND sequence  <> 0";
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Overwrites both sequence columns for every participants row that matches the conversation
     * and user. The values are taken as given, with no check that they only grow.
     */
    public void updateParticipantSeqs(String convId, String userId, long lastMsgReceivedSeq, long lastMsgSeenSeq) {
        String[] selectionArgs = {String.valueOf(lastMsgReceivedSeq), String.valueOf(lastMsgSeenSeq), convId, userId};
        String sql = "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Same as updateParticipantSeqs, but leaves last_msg_seen_seq untouched.
     */
    public void updateParticipantReceivedSeq(String convId, String userId, long lastMsgReceivedSeq) {
        String[] selectionArgs = {String.valueOf(lastMsgReceivedSeq), convId, userId};
        String sql = "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ?  AND user_id =? ";
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Builds an IN list with one placeholder per id. For three ids the loop gives "IN (?,?,?," and
     * cutting the last character, then closing, gives "IN (?,?,?)". The bound arguments go
     * conversation, user_id, then the ids in array order, which matches the placeholders.
     */
    public void deleteMessages(String convId, String userId, String[] messageIds) {
        String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";
        for (int i = 0; i < messageIds.length; i++) {
            sql = ChatUtils.join(sql, "?,");
        }
        sql = sql.substring(0, sql.length() - 1);
        sql = ChatUtils.join(sql, ")");
        List<String> params = new ArrayList<>();
        params.add(convId);
        params.add(userId);
        Collections.addAll(params, messageIds);
        String[] selectionArgs = params.toArray(new String[params.size()]);
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Writes all participants in one multi-row INSERT with five bound values per row. Both
     * sequence columns start at "0". For two participants the SQL ends
     * "VALUES(?,?,?,?,?),(?,?,?,?,?);" and bindArgs holds 10 values, where row i uses slots i*5 to
     * i*5+4.
     */
    public void insertParticipants(String convId, JSONArray participants) {
        int length = participants.length();
        String sql = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq,role) VALUES";
        String[] bindArgs = new String[length * 5];
        for (int i = 0; i < length; i++) {
            sql = ChatUtils.join(sql, "(?,?,?,?,?)");
            // Only the last row is followed by ";"; every other row is followed by "," so that the
            // VALUES list stays one statement.
            if (i == (length - 1)) {
                sql = ChatUtils.join(sql, ";");
            } else {
                sql = ChatUtils.join(sql, ",");
            }
            try {
                JSONObject participant = participants.getJSONObject(i);
                bindArgs[i * 5] = convId; // conv id
                bindArgs[i * 5 + 1] = participant.getString("user"); // user id
                bindArgs[i * 5 + 2] = "0"; // last_msg_received_seq
                bindArgs[i * 5 + 3] = "0"; // last_msg_seen_seq
                bindArgs[i * 5 + 4] = participant.getString("role"); // role
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        writableDb.execSQL(sql, bindArgs);
    }

    /**
     * Builds the IN list the same way as deleteMessages. Here the only leading argument is the
     * conversation id, followed by each user id in order.
     */
    public void deleteParticipants(String convId, String[] userIds) {
        String sql = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";
        for (int i = 0; i < userIds.length; i++) {
            sql = ChatUtils.join(sql, "?,");
        }
        sql = sql.substring(0, sql.length() - 1);
        sql = ChatUtils.join(sql, ")");
        List<String> params = new ArrayList<>();
        params.add(convId);
        Collections.addAll(params, userIds);
        String[] selectionArgs = params.toArray(new String[params.size()]);
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Matches the row by its primary key, taken from getDbId, which getConversation fills from
     * column 0. local_id and creator are written only when the new value is non-empty, so a blank
     * value keeps what is stored. created_at and channel_type are not in the set and keep their
     * stored values. Returns the number of rows changed, which is 0 when no row has that id.
     */
    public long updateConversation(Conversation conversation) {
        ContentValues contentValues = new ContentValues();
        String localId = conversation.getLocalId();
        if (localId != null && localId.length() > 0) {
            contentValues.put("local_id", conversation.getLocalId());
        }
        contentValues.put("conversation_id", conversation.getId());
        contentValues.put("name", conversation.getName());
        contentValues.put("is_group", conversation.isGroup() ? 1 : 0);
        contentValues.put("is_distinct", conversation.isDistinct() ? 1 : 0);
        contentValues.put("user_id", conversation.getClientId());
        contentValues.put("last_update_time", conversation.getUpdateAt());
        contentValues.put("last_message_text", conversation.getText());
        contentValues.put("last_sender_id", conversation.getLastMsgSender());
        contentValues.put("last_message_type", conversation.getLastMsgType());
        contentValues.put("last_message_state", conversation.getLastMsgState());
        contentValues.put("total_unread", conversation.getTotalUnread());
        String creator = conversation.getCreator();
        if (creator != null && creator.length() > 0) {
            contentValues.put("creator", creator);
        }
        contentValues.put("last_time_new_message", conversation.getLastTimeNewMsg());
        contentValues.put("state", conversation.getState());
        contentValues.put("type", conversation.getCategory());
        contentValues.put("last_sequence", conversation.getLastMessageSeq());
        contentValues.put("last_message_id", conversation.getLastMsgId());
        contentValues.put("last_message", conversation.getLastMsg());
        contentValues.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        contentValues.put("pinned_msg_id", conversation.getPinnedMsgId());
        contentValues.put("ended", conversation.isEnded() ? 1 : 0);
        return writableDb.update("conversations", contentValues, "id = ? ", new String[]{String.valueOf(conversation.getDbId())});
    }

    /**
     * Builds the IN list as deleteMessages does and sorts by server_created_at in descending
     * order. The first row therefore holds the highest value among the given ids. Returns 0 when
     * none of the ids are stored for this conversation and user_id.
     */
    public long getLatestServerCreatedAt(String convId, String userId, String[] messageIds) {
        String sql = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
        for (int i = 0; i < messageIds.length; i++) {
            sql = ChatUtils.join(sql, "?,");
        }
        sql = sql.substring(0, sql.length() - 1);
        sql = ChatUtils.join(sql, ") ORDER BY server_created_at DESC");
        List<String> params = new ArrayList<>();
        params.add(convId);
        params.add(userId);
        Collections.addAll(params, messageIds);
        String[] selectionArgs = params.toArray(new String[params.size()]);
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        long latest = 0;
        if (cursor != null && cursor.moveToFirst()) {
            latest = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return latest;
    }

    /**
     * Returns the new row id, or -1 when a request for the same conversation_id and user_id
     * already exists.
     */
    public long insertChatRequest(ChatRequest chatRequest) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversation_id", chatRequest.getConversationId());
        contentValues.put("state", chatRequest.getState());
        contentValues.put("name", chatRequest.getName());
        contentValues.put("created_at", chatRequest.getCreatedAt());
        contentValues.put("updated_at", chatRequest.getUpdatedAt());
        contentValues.put("user_id", chatRequest.getUserId());
        contentValues.put("customer_Id", chatRequest.getCustomerId());
        contentValues.put("channel_type", chatRequest.getChannelType());
        contentValues.put("request_type", chatRequest.getRequestType());
        contentValues.put("transfer_from", chatRequest.getTransferFrom());
        return writableDb.insert("chatRequest", null, contentValues);
    }

    /**
     * Changes only state, name and updated_at, matched on the row id from getId, which
     * getChatRequest reads from column 0. The other columns keep their stored values.
     */
    public void updateChatRequest(ChatRequest chatRequest) {
        ContentValues cv = new ContentValues();
        cv.put("state", chatRequest.getState());
        cv.put("name", chatRequest.getName());
        cv.put("updated_at", chatRequest.getUpdatedAt());
        String[] whereArgs = {chatRequest.getId()};
        writableDb.update("chatRequest", cv, "id = ?", whereArgs);
    }

    /**
     * Updates only the three file columns, matched on message_id and user_id. Rows still without a
     * server message_id are not reached by this.
     */
    public void updateMessageFiles(Message message) {
        String sql = "UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?";
        String[] selectionArgs = {message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()};
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Changes name and avatar for the row with this user_id. It changes nothing if insertUser was
     * never called for that id.
     */
    public void updateUser(User user) {
        ContentValues cv = new ContentValues();
        cv.put("full_name", user.getName());
        cv.put("avatar", user.getAvatarUrl());
        String whereArgs[] = {user.getUserId()};
        writableDb.update("users", cv, "user_id = ?", whereArgs);
    }

    /**
     * Removes only the conversations row. Its messages, participants and any chat request stay in
     * their tables.
     */
    public void deleteConversation(String convId, String userId) {
        String sql = "DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?";
        String[] selectionArgs = {convId, userId};
        writableDb.execSQL(sql, selectionArgs);
    }

    /**
     * Runs two queries. The first reads the request row by position; the second runs only when a
     * request was found and loads its participants. Returns null when no request matches.
     */
    public ChatRequest getChatRequest(String convId, String userId) {
        ChatRequest chatRequest = null;
        String sql = "SELECT * FROM chatRequest WHERE conversation_id = ? AND user_id = ?";
        String[] selectionArgs = {convId, userId};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                chatRequest = new ChatRequest();
                chatRequest.setId(cursor.getString(0));
                chatRequest.setConversationId(cursor.getString(1));
                chatRequest.setState(cursor.getInt(2));
                chatRequest.setName(cursor.getString(3));
                chatRequest.setCreatedAt(cursor.getLong(4));
                chatRequest.setUpdatedAt(cursor.getLong(5));
                chatRequest.setUserId(cursor.getString(6));
                chatRequest.setCustomerId(cursor.getString(7));
                chatRequest.setChannelType(cursor.getInt(8));
                chatRequest.setRequestType(cursor.getInt(9));
                chatRequest.setTransferFrom(cursor.getString(10));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (chatRequest != null) {
            // The LEFT JOIN keeps participants that have no users row, and their users columns
            // come back NULL. users.* supplies id at 0, user_id at 1, full_name at 2 and avatar at
            // 3, with role after them at 4. This query filters by conversation only, not by
            // user_id.
            String participantsSql = "SELECT users.*,role FROM participants LEFT JOIN users ON participants.user_id = users.user_id WHERE conversation_id = ?";
            String[] participantsArgs = {convId};
            Cursor participantsCursor = readableDb.rawQuery(participantsSql, participantsArgs);
            if (participantsCursor != null) {
                // setParticipants is called only when at least one row comes back, so a request
                // with no participants keeps whatever list the new ChatRequest starts with.
                if (participantsCursor.moveToFirst()) {
                    ArrayList<User> participants = new ArrayList<>();
                    do {
                        User participant = new User(participantsCursor.getString(1));
                        participant.setName(participantsCursor.getString(2));
                        participant.setAvatarUrl(participantsCursor.getString(3));
                        participant.setRole(participantsCursor.getString(4));
                        participants.add(participant);
                    } while (participantsCursor.moveToNext());
                    chatRequest.setParticipants(participants);
                }
                participantsCursor.close();
            }
        }
        return chatRequest;
    }

    /**
     * Returns null when the id is not stored. The user is built from the id argument, with name
     * and avatar taken from columns 2 and 3 of the users table.
     */
    public User getUser(String id) {
        User user = null;
        String sql = "SELECT * FROM users WHERE user_id = ? ";
        String[] selectionArgs = {id};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(id);
                user.setName(cursor.getString(2));
                user.setAvatarUrl(cursor.getString(3));
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Matched on local_id alone, so this can store the server message_id on a row that so far has
     * only a local id. Every row that shares the local_id gets these values.
     */
    public void updateMessage(Message message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id", message.getId());
        contentValues.put("conversation_id", message.getConversationId());
        contentValues.put("server_created_at", message.getCreatedAt());
        contentValues.put("update_at", message.getUpdateAt());
        contentValues.put("state", message.getState().getValue());
        contentValues.put("sequence", message.getSequence());
        contentValues.put("text", message.getText());
        contentValues.put("deleted", message.isDeleted());
        String[] whereArgs = {message.getLocalId()};
        writableDb.update("messages", contentValues, "local_id = ?", whereArgs);
    }

    /**
     * Returns one row per member, since the conversation is LEFT JOINed to participants, which are
     * themselves LEFT JOINed to users. The conversation fields come from the first row, and member
     * fields are taken from every row. Rows are sorted by member user_id, so members come out in
     * that order. Returns null when the conversation is not stored for this user_id.
     */
    public Conversation getConversation(String convId, String userId) {
        String sql = "SELECT conversations.*,members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id  WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";
        String[] selectionArgs = {convId, userId};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        Conversation conversation = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<User> members = new ArrayList<>();
                conversation = new Conversation();
                // Indices 0 to 24 follow the conversations columns as laid out in onCreate. Note
                // that 13 is last_time_new_message and 14 is last_message_state, the reverse of
                // the order the setters might suggest.
                conversation.setDbId(cursor.getInt(0));
                conversation.setLocalId(cursor.getString(1));
                conversation.setConversationId(cursor.getString(2));
                conversation.setName(cursor.getString(3));
                conversation.setGroup(cursor.getInt(4) == 1);
                conversation.setDistinct(cursor.getInt(5) == 1);
                conversation.setClientId(cursor.getString(6));
                conversation.setUpdateAt(cursor.getLong(7));
                conversation.setText(cursor.getString(8));
                conversation.setLastMsgSender(cursor.getString(9));
                conversation.setLastMsgType(cursor.getInt(10));
                conversation.setTotalUnread(cursor.getInt(11));
                conversation.setCreator(cursor.getString(12));
                conversation.setLastTimeNewMsg(cursor.getLong(13));
                conversation.setLastMsgState(cursor.getInt(14));
                conversation.setCategory(cursor.getInt(15));
                conversation.setState(cursor.getInt(16));
                conversation.setLastMessageSeq(cursor.getInt(17));
                conversation.setLastMsgId(cursor.getString(18));
                conversation.setCreateAt(cursor.getLong(19));
                conversation.setLastMsg(cursor.getString(20));
                conversation.setLastMsgSeqReceived(cursor.getLong(21));
                conversation.setPinnedMsgId(cursor.getString(22));
                conversation.setChannelType(cursor.getInt(23));
                conversation.setEnded(cursor.getInt(24) == 1);
                // After the 25 conversations columns, members adds conversation_id at 25, user_id
                // at 26 and role at 27, then users.* with id at 28, user_id at 29, full_name at 30
                // and avatar at 31. A conversation with no participants gives one row with NULL at
                // 26, so no participant list is set.
                String memberId = cursor.getString(26);
                if (memberId != null) {
                    User member = new User(memberId);
                    member.setRole(cursor.getString(27));
                    member.setName(cursor.getString(30));
                    member.setAvatarUrl(cursor.getString(31));
                    members.add(member);
                    conversation.setParticipants(members);
                }

                // The first member starts a new list through setParticipants, and each later row
                // is appended through addParticipant. If the first row had no member but a later
                // one does, addParticipant runs before any setParticipants call.
                while (cursor.moveToNext()) {
                    memberId = cursor.getString(26);
                    if (memberId != null) {
                        User member = new User(memberId);
                        member.setRole(cursor.getString(27));
                        member.setName(cursor.getString(30));
                        member.setAvatarUrl(cursor.getString(31));
                        conversation.addParticipant(member);
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversation;
    }

    /**
     * Like updateMessage but matched on message_id and user_id, and it does not rewrite message_id
     * itself. Use this one once the server id is known.
     */
    public void updateMessageContent(Message message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversation_id", message.getConversationId());
        contentValues.put("server_created_at", message.getCreatedAt());
        contentValues.put("update_at", message.getUpdateAt());
        contentValues.put("state", message.getState().getValue());
        contentValues.put("sequence", message.getSequence());
        contentValues.put("text", message.getText());
        contentValues.put("deleted", message.isDeleted());
        String[] whereArgs = {message.getId(), message.getClientId()};
        writableDb.update("messages", contentValues, "message_id = ? AND user_id = ?", whereArgs);
    }

    /**
     * Takes the message with the highest server_created_at, using LIMIT 1, and maps it with the
     * same column positions as the other readers. Returns null for a conversation with no stored
     * messages.
     */
    public Message getLatestMessage(String conversationId, String userId) {
        String[] selectionArgs = {conversationId, userId};
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        Message message = null;
        if (cursor != null && cursor.moveToFirst()) {
            message = new Message();
            message.placeholder(cursor.getInt(0));
            message.setId(cursor.getString(1));
            message.setLocalId(cursor.getString(2));
            message.setConversationLocalId(cursor.getString(3));
            message.setConversationId(cursor.getString(4));
            message.setSenderId(cursor.getString(5));
            message.setTimestamp(cursor.getLong(6));
            message.setCreatedAt(cursor.getLong(7));
            message.setUpdateAt(cursor.getLong(8));
            int state = cursor.getInt(9);
            Message.State messageState = Message.State.INITIALIZE;
            switch (state) {
                case 1:
                    messageState = Message.State.SENDING;
                    break;
                case 2:
                    messageState = Message.State.SENT;
                    break;
                case 3:
                    messageState = Message.State.DELIVERED;
                    break;
                case 4:
                    messageState = Message.State.READ;
                    break;
                default:
                    break;
            }
            message.setState(messageState);
            message.setType(cursor.getInt(10));
            message.setFilePath(cursor.getString(11));
            message.setThumbnail(cursor.getString(12));
            message.setLatitude(cursor.getDouble(13));
            message.setLongitude(cursor.getDouble(14));
            message.setAddress(cursor.getString(15));
            message.setSequence(cursor.getLong(16));
            message.setMsgType(cursor.getInt(17));
            message.setText(cursor.getString(18));
            message.setFileUrl(cursor.getString(19));
            message.setThumbnailUrl(cursor.getString(20));
            message.setDuration(cursor.getInt(21));
            message.setImageRatio(cursor.getFloat(22));
            message.setContact(cursor.getString(23));
            message.setFileName(cursor.getString(24));
            message.setFileLength(cursor.getLong(25));
            message.setClientId(cursor.getString(26));
            message.setStickerCategory(cursor.getString(27));
            message.setStickerName(cursor.getString(28));
            String customData = cursor.getString(29);
            if (customData != null) {
                try {
                    message.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (cursor.getInt(30) == 0) {
                message.setDeleted(false);
            } else {
                message.setDeleted(true);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * Returns true when at least one participants row matches; no columns are read.
     */
    public boolean isParticipant(String convId, String userId) {
        String sql = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        String[] selectionArgs = {convId, userId};
        Cursor cursor = readableDb.rawQuery(sql, selectionArgs);
        boolean found = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    /**
     * Moves messages from one conversation local id to another by rewriting conv_local_id on every
     * matching row. The conversations table's own local_id is not touched here.
     */
    public void updateConvLocalId(String oldLocalId, String newLocalId) {
        String sql = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
        String[] selectionArgs = {newLocalId, oldLocalId};
        writableDb.execSQL(sql, selectionArgs);
    }
}
