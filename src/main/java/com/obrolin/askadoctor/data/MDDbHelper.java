/*
 * Creates and migrates the app's local SQLite store of users, chat messages, per-chat state, media
 * records, media parts and dropdown items, through the Android SQLiteOpenHelper lifecycle. On
 * first open, onCreate builds all six tables at version 8. An older database goes through
 * onUpgrade instead, where a fall-through switch adds columns with ALTER TABLE and fills them in
 * from existing rows. The fill-in helpers read chats and users through cursors and write derived
 * values back. The media step also reads image files from disk and updates shared preferences. The
 * two resetDatabase methods drop and recreate the tables and delete the base image directory, and
 * getInstance hands out one shared helper.
 */
package com.obrolin.askadoctor.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.MediaUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The framework calls onCreate or onUpgrade on the first getReadableDatabase or
 * getWritableDatabase call, depending on whether a database file exists and how its stored version
 * compares with DATABASE_VERSION.
 */
public class MDDbHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the framework open a different, empty file, so onCreate runs and no
     * existing rows are migrated.
     */
    static final String DATABASE_NAME = "obrolin.db";

    /**
     * device_id is UNIQUE, so there is at most one users row per device_id, and a plain insert of
     * a duplicate fails. Columns from last_message_at to invite_link_for_patient are the ones the
     * ALTER constants add to older databases. This list must keep them, so that fresh installs,
     * which skip onUpgrade, end with the same columns as upgraded ones.
     */
    final String SQL_CREATE_PEOPLE_TABLE = "CREATE TABLE users (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "device_id TEXT UNIQUE," +
            "name TEXT," +
            "phone_no TEXT," +
            "age TEXT," +
            "gender TEXT," +
            "public_channel TEXT," +
            "one_to_one_channel TEXT," +
            "user_type INTEGER," +
            "is_gp_chat INTEGER DEFAULT 0," +
            "invite_id INTEGER DEFAULT 0," +
            "invite_type INTEGER," +
            "invite_status INTEGER," +
            "speciality TEXT," +
            "is_connected INTEGER DEFAULT 0," +
            "image_server_url TEXT," +
            "image_local_url TEXT," +
            "image_state INTEGER DEFAULT 1," +
            "archived INTEGER DEFAULT 0," +
            "chat_history_loaded INTEGER DEFAULT 0," +
            "last_message_at INTEGER DEFAULT 0," +
            "is_profile_fetched INTEGER DEFAULT 0," +
            "location TEXT," +
            "description TEXT," +
            "academic_positions TEXT," +
            "education TEXT," +
            "appointment_phone_number TEXT," +
            "patient_count INTEGER DEFAULT 0," +
            "workplace TEXT," +
            "invite_link_for_patient TEXT" +
            ")";

    /**
     * device_id is not unique here, so one user has many message rows, matched to users by the
     * device_id value. media_id holds a medias._id once the media migration fills it, and defaults
     * to 0 otherwise.
     */
    final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE chats (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "device_id TEXT," +
            "data TEXT," +
            "message_type INTEGER DEFAULT -1," +
            "payment_id INTEGER," +
            "amount INTEGER," +
            "actual_timestamp INTEGER," +
            "received_at_timestamp INTEGER," +
            "from_me INTEGER," +
            "doctor_name TEXT," +
            "doctor_consult_count INTEGER," +
            "media_id INTEGER DEFAULT 0," +
            "doctor_last_review TEXT," +
            "doctor_rating REAL," +
            "doctor_image_url TEXT," +
            "message_sync_status INTEGER DEFAULT 3," +
            "first_message_of_the_day INTEGER DEFAULT 0" +
            ")";

    /**
     * device_id is UNIQUE, so each chat has at most one state row.
     */
    final String SQL_CREATE_UNREAD_COUNT_TABLE = "CREATE TABLE chat_state (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "device_id TEXT UNIQUE," +
            "unread_count INTEGER," +
            "payment_state INTEGER DEFAULT not_pending," +
            "payment_id INTEGER," +
            "amount INTEGER DEFAULT 0," +
            "last_updated_at INTEGER," +
            "whole_history_loaded INTEGER DEFAULT 0," +
            "history_loaded_start_timestamp INTEGER" +
            ")";

    /**
     * Each row describes one media item. In the migration, total_parts is set to the number of
     * byte parts read from the file, and media_parts rows point back here through their media_id.
     */
    final String SQL_CREATE_MEDIA_TABLE = "CREATE TABLE medias (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "has_thumb INTEGER DEFAULT 0," +
            "main_media_local_path TEXT," +
            "thumb_media_local_path TEXT," +
            "media_name TEXT," +
            "media_type TEXT," +
            "total_parts_uploaded INTEGER DEFAULT 0," +
            "total_parts INTEGER DEFAULT 0," +
            "report_type INTEGER DEFAULT 0," +
            "is_report INTEGER DEFAULT 0," +
            "media_uuid TEXT," +
            "media_size REAL," +
            "media_description TEXT," +
            "media_main_download_state INTEGER DEFAULT 1," +
            "media_thumb_download_state INTEGER DEFAULT 1," +
            "report_date TEXT," +
            "media_sync_status INTEGER DEFAULT 1," +
            "media_upload_percentage INTEGER DEFAULT 0" +
            ")";

    /**
     * Each row holds one chunk of a medias file in part_data, ordered by part_number, which the
     * migration numbers from 1.
     */
    final String SQL_CREATE_MEDIA_PART_TABLE = "CREATE TABLE media_parts (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "is_part_uploaded INTEGER DEFAULT 0," +
            "media_id INTEGER DEFAULT 0," +
            "part_number INTEGER DEFAULT 0," +
            "part_size INTEGER DEFAULT 0," +
            "part_data BLOB" +
            ")";

    /**
     * Items are grouped by set_id, and within a set they are addressed by set_item_key.
     */
    final String SQL_CREATE_DROPDOWN_LIST_ITEM_TABLE = "CREATE TABLE dropdown_list_items (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "set_id INTEGER DEFAULT 0," +
            "set_item_key INTEGER DEFAULT 0," +
            "set_item_value TEXT" +
            ")";

    /**
     * These ALTER statements are run only from onUpgrade. SQLite rejects ADD COLUMN for a column
     * that already exists, so each one must run only for versions that lack it, which the switch
     * in onUpgrade decides. Existing rows take the DEFAULT value, or NULL when no default is
     * given.
     */
    final String SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_FIRST_MESSAGE_OF_THE_DAY = "ALTER TABLE chats ADD COLUMN first_message_of_the_day INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_LAST_MESSAGE_AT = "ALTER TABLE users ADD COLUMN last_message_at INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_PERCENTAGE_UPLOAD = "ALTER TABLE chats ADD COLUMN image_upload_percentage INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_MEDIA_ID = "ALTER TABLE chats ADD COLUMN media_id INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_IS_PROFILE_UPDATED = "ALTER TABLE users ADD COLUMN is_profile_fetched INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_LOCATION = "ALTER TABLE users ADD COLUMN location TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_DESCRIPTION = "ALTER TABLE users ADD COLUMN description TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_ACADEMIC_POSITIONS = "ALTER TABLE users ADD COLUMN academic_positions TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_EDUCATION = "ALTER TABLE users ADD COLUMN education TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_APPOINTMENT_PHONE_NUMBER = "ALTER TABLE users ADD COLUMN appointment_phone_number TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_PATIENT_COUNT = "ALTER TABLE users ADD COLUMN patient_count INTEGER DEFAULT 0";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_WORKPLACE = "ALTER TABLE users ADD COLUMN workplace TEXT";
    final String SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_INVITE_LINK_FOR_PATIENT = "ALTER TABLE users ADD COLUMN invite_link_for_patient TEXT";

    private static final String TAG = MDDbHelper.class.getSimpleName();

    /**
     * Kept so that the upgrade can reach shared preferences. Through the static singleton, it is
     * held for as long as that instance lives.
     */
    private Context context;

    /**
     * Filled lazily by getInstance and then reused for every later call.
     */
    private static MDDbHelper mOpenHelper;

    /**
     * Raising this number makes the framework call onUpgrade with the old number on the next open.
     * Each raise needs a matching case in the switch, placed so that the older cases fall through
     * into it.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Passing a null CursorFactory makes queries return the default cursor type.
     */
    public MDDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when no database file exists yet, and it builds the full current schema, so
     * onUpgrade is not called for that database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PEOPLE_TABLE);
        db.execSQL(SQL_CREATE_CHAT_TABLE);
        db.execSQL(SQL_CREATE_UNREAD_COUNT_TABLE);
        db.execSQL(SQL_CREATE_MEDIA_TABLE);
        db.execSQL(SQL_CREATE_MEDIA_PART_TABLE);
        db.execSQL(SQL_CREATE_DROPDOWN_LIST_ITEM_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Cases fall through, so entering at an old version runs every later block down to
        // default. For example, oldVersion 3 runs the sync-status rewrite, the version 4 columns,
        // the media tables, and then the nine user columns, while oldVersion 5 starts at the media
        // tables.
        switch (oldVersion) {
            // Versions 1 and 2 are rebuilt rather than migrated. The break stops the fall-through,
            // because the recreated tables already contain every column the later ALTERs would
            // add, and running those ALTERs would fail on duplicates.
            case 1:
            case 2:
                resetDatabase(db);
                // resetDatabase does not create the dropdown table
                db.execSQL(SQL_CREATE_DROPDOWN_LIST_ITEM_TABLE);
                break;
            case 3:
                // This runs before the media block further down, so the media migration maps
                // message_sync_status values that have already been rewritten here.
                updateNewSyncStatusForOlderOne(db);
            case 4:
                // The column has to exist before the back-fill below writes to it. The same order
                // holds for last_message_at just after it.
                db.execSQL(SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_FIRST_MESSAGE_OF_THE_DAY);
                updateChatEntryForFirstMessageOfTheDay(db);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_LAST_MESSAGE_AT);
                updateUserEntryForLastMessageAt(db);
            case 5:
            case 6:
                // Databases entering at 3 or 4 reach this point too, so the media and dropdown
                // tables are created for all versions from 3 to 6.
                db.execSQL(SQL_CREATE_MEDIA_TABLE);
                db.execSQL(SQL_CREATE_MEDIA_PART_TABLE);
                db.execSQL(SQL_CREATE_DROPDOWN_LIST_ITEM_TABLE);

                db.execSQL(SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_PERCENTAGE_UPLOAD);

                // The media migration two lines below writes chats.media_id, so this column must
                // be added first.
                db.execSQL(SQL_UPDATE_TABLE_CHAT_ENTRY_FOR_COLUMN_MEDIA_ID);

                updateMediaAndMediaPartTable(db);
                // This writes a preference file and is not part of the database transaction, so it
                // is not undone if a later step of the upgrade fails.
                updateSharedPrefsHistoryStatus();
            case 7:
                // These nine ALTERs bring the users table from version 7 to the columns that
                // SQL_CREATE_PEOPLE_TABLE lists.
                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_ACADEMIC_POSITIONS);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_APPOINTMENT_PHONE_NUMBER);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_DESCRIPTION);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_EDUCATION);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_INVITE_LINK_FOR_PATIENT);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_IS_PROFILE_UPDATED);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_LOCATION);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_PATIENT_COUNT);

                db.execSQL(SQL_UPDATE_TABLE_USER_ENTRY_FOR_COLUMN_WORKPLACE);

            // An oldVersion of 8 or any value not listed matches no case and changes nothing.
            default:
                break;
        }
    }

    /**
     * The context given on the first call is the one kept. Later calls return the same object and
     * ignore their argument.
     */
    public static MDDbHelper getInstance(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new MDDbHelper(context);
        }
        return mOpenHelper;
    }

    /**
     * The preferences are opened by passing a null name, so they must be read elsewhere with the
     * same null name to see this flag.
     */
    private void updateSharedPrefsHistoryStatus() {
        // Writes only when both device_id and auth_key are stored.
        SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        if (prefs.contains("device_id") && prefs.contains("auth_key")) {
            prefs.edit().putString("fetched_history_status", "fetched").apply();
        }
    }

    /**
     * This rewrites older message_sync_status values in three updates. Rows at 2 become 7 whatever
     * their type. Image rows (type 601) at 1 are set to 1, and text rows (type 600) at 1 become 3.
     * The last two updates only match rows at 1, so the first update's output of 7 is never picked
     * up again.
     */
    private void updateNewSyncStatusForOlderOne(SQLiteDatabase database) {
        final String SQL_UPDATE_WHERE_CLAUSE = "message_sync_status=2";
        ContentValues cv = new ContentValues();
        cv.put("message_sync_status", 7);
        // update returns the number of rows it changed, and that number is what gets logged.
        int count = database.update("chats", cv, SQL_UPDATE_WHERE_CLAUSE, null);
        Log.i(TAG, "updated " + count + " columns");

        final String SQL_UPDATE_WHERE_CLAUSE_IMAGE = "message_sync_status=1 AND message_type=601";
        ContentValues cvImage = new ContentValues();
        cvImage.put("message_sync_status", 1);
        count = database.update("chats", cvImage, SQL_UPDATE_WHERE_CLAUSE_IMAGE, null);
        Log.i(TAG, "updated " + count + " columns");

        final String SQL_UPDATE_WHERE_CLAUSE_TEXT = "message_sync_status=1 AND message_type=600";
        ContentValues cvText = new ContentValues();
        cvText.put("message_sync_status", 3);
        count = database.update("chats", cvText, SQL_UPDATE_WHERE_CLAUSE_TEXT, null);
        Log.i(TAG, "updated " + count + " columns");
    }

    /**
     * For every user, this marks the earliest chat row of each local calendar day with
     * first_message_of_the_day = 1, using one UPDATE per user.
     */
    private void updateChatEntryForFirstMessageOfTheDay(SQLiteDatabase database) {
        Cursor peopleCursor = database.query("users", new String[]{"device_id", "name"}, null, null, null, null, null);
        Log.i(TAG, "Started updating first message of the day column");
        if (peopleCursor != null) {
            int columnIndexUserName = peopleCursor.getColumnIndex("name");
            int columnIndexDeviceId = peopleCursor.getColumnIndex("device_id");
            while (peopleCursor.moveToNext()) {
                String userName = peopleCursor.getString(columnIndexUserName);
                String userDeviceId = peopleCursor.getString(columnIndexDeviceId);
                Log.i(TAG, "Updating first message of the day for user : " + userName);

                final String SQL_WHERE_CLAUSE_CHATS = "device_id=?";
                String whereArgs[] = new String[]{userDeviceId};
                // Sorting by received_at_timestamp in ascending order makes the first row seen for
                // a day the earliest message of that day.
                Cursor chatCursor = database.query("chats", new String[]{"_id", "received_at_timestamp"}, SQL_WHERE_CLAUSE_CHATS, whereArgs, null, null, "received_at_timestamp ASC");
                if (chatCursor != null) {
                    int columnIndexId = chatCursor.getColumnIndex("_id");
                    int columnIndexTimestampReceived = chatCursor.getColumnIndex("received_at_timestamp");
                    HashMap<Long, Long> firstMessageOfTheDay = new HashMap<>();
                    while (chatCursor.moveToNext()) {
                        long chatEntryId = chatCursor.getLong(columnIndexId);
                        // The timestamp is reduced to local midnight, so every message sent on the
                        // same day maps to the same key.
                        long timestampReceivedOfCurrentMessage = getFirstMilliOfTheDay(chatCursor.getLong(columnIndexTimestampReceived));
                        // Only the first id for each day is kept. Because the rows are ascending,
                        // that id belongs to the earliest message, and any later message of that
                        // day is skipped.
                        if (!firstMessageOfTheDay.containsKey(timestampReceivedOfCurrentMessage)) {
                            firstMessageOfTheDay.put(timestampReceivedOfCurrentMessage, chatEntryId);
                        }
                    }
                    chatCursor.close();
                    // Users with no chats leave the map empty, and this skips them, which avoids
                    // building an "_id IN ()" clause.
                    if (firstMessageOfTheDay.size() > 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("first_message_of_the_day", 1);
                        // The list holds long ids read from the database, so only digits and
                        // commas go into the SQL text.
                        final String SQL_WHERE_CLAUSE_FIRST_MESSAGE_OF_THE_DAY = "_id IN " + firstMessageOfTheDayHashmapToStringFormatForInQuery(firstMessageOfTheDay);
                        database.update("chats", contentValues, SQL_WHERE_CLAUSE_FIRST_MESSAGE_OF_THE_DAY, null);
                    }
                }
            }
            peopleCursor.close();
        }
        Log.i(TAG, "Done updating first message of the day column");
    }

    /**
     * This copies each user's newest received_at_timestamp into users.last_message_at. Users with
     * no chat rows keep the column default of 0.
     */
    private void updateUserEntryForLastMessageAt(SQLiteDatabase database) {
        Cursor peopleCursor = database.query("users", new String[]{"device_id", "name"}, null, null, null, null, null);
        Log.i(TAG, "Started updating users last message column");
        if (peopleCursor != null) {
            int columnIndexUserName = peopleCursor.getColumnIndex("name");
            int columnIndexDeviceId = peopleCursor.getColumnIndex("device_id");

            final String SQL_WHERE_CLAUSE_CHATS = "device_id=?";
            final String SQL_WHERE_CLAUSE_PEOPLE = "device_id=?";

            while (peopleCursor.moveToNext()) {
                String userName = peopleCursor.getString(columnIndexUserName);
                String userDeviceId = peopleCursor.getString(columnIndexDeviceId);
                Log.i(TAG, "Updating last message timestamp for user : " + userName);

                String whereArgs[] = new String[]{userDeviceId};
                // Sorting in descending order puts the newest message first, so reading a single
                // row is enough.
                Cursor chatCursor = database.query("chats", new String[]{"received_at_timestamp"}, SQL_WHERE_CLAUSE_CHATS, whereArgs, null, null, "received_at_timestamp DESC");
                if (chatCursor != null) {
                    int columnIndextimestampReceived = chatCursor.getColumnIndex("received_at_timestamp");
                    if (chatCursor.moveToNext()) {
                        long timstampReceived = chatCursor.getLong(columnIndextimestampReceived);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("last_message_at", timstampReceived);
                        // The same whereArgs, holding the user's device_id, selects the users row
                        // to update.
                        database.update("users", contentValues, SQL_WHERE_CLAUSE_PEOPLE, whereArgs);
                    }
                    chatCursor.close();
                }
            }
            peopleCursor.close();
        }
        Log.i(TAG, "Done updating users last message column");
    }

    /**
     * For each image chat row (message_type 601), this creates one medias row and links the chat
     * to it through chats.media_id. It also splits the local file into media_parts rows when the
     * message is still waiting to upload.
     */
    private void updateMediaAndMediaPartTable(SQLiteDatabase database) {
        final String SQL_WHERE_CLAUSE = "message_type=?";
        final String[] selectionArgs = new String[]{String.valueOf(601)};

        // A null projection returns every column, so the image columns stored on the older chats
        // rows can be read.
        Cursor cursorChats = database.query("chats", null, SQL_WHERE_CLAUSE, selectionArgs, null, null, null);
        if (cursorChats != null) {
            int columnIndexId = cursorChats.getColumnIndex("_id");
            int columnIndexMainImageLocalUrl = cursorChats.getColumnIndex("main_image_local_url");
            int columnIndexThumbImageLocalUrl = cursorChats.getColumnIndex("thumb_image_local_url");
            int columnIndexMediaUUID = cursorChats.getColumnIndex("data");
            int columnIndexMessageSyncStatus = cursorChats.getColumnIndex("message_sync_status");
            int columnIndexMainMediaDownloadState = cursorChats.getColumnIndex("main_image_downloaded_state");
            int columnIndexThumbMediaDownloadState = cursorChats.getColumnIndex("thumb_image_downloaded_state");

            while (cursorChats.moveToNext()) {
                ContentValues cvMedia = new ContentValues();
                long chatId = cursorChats.getLong(columnIndexId);
                cvMedia.put("has_thumb",1);
                cvMedia.put("media_main_download_state",cursorChats.getInt(columnIndexMainMediaDownloadState));
                cvMedia.put("media_thumb_download_state",cursorChats.getInt(columnIndexThumbMediaDownloadState));
                cvMedia.put("main_media_local_path",cursorChats.getString(columnIndexMainImageLocalUrl));
                cvMedia.put("thumb_media_local_path",cursorChats.getString(columnIndexThumbImageLocalUrl));
                // The chat's data column is used as the media UUID. If it is null or empty, a
                // random UUID is generated so that every migrated media row has one.
                String uuid = cursorChats.getString(columnIndexMediaUUID);
                if (uuid == null || uuid.isEmpty()) {
                    uuid = UUID.randomUUID().toString();
                }
                cvMedia.put("media_uuid", uuid);
                cvMedia.put("media_name", "");
                // Status 1 maps to media status 1 at 0 percent, and status 2 maps to media status
                // 2 at 0 percent. Any other value, such as 3 or 7, is treated as finished, giving
                // media status 3 at 100 percent.
                int messageSyncStatus = cursorChats.getInt(columnIndexMessageSyncStatus);
                if (messageSyncStatus == 1) {
                    cvMedia.put("media_upload_percentage", 0);
                    cvMedia.put("media_sync_status",1);
                } else if (messageSyncStatus == 2) {
                    cvMedia.put("media_upload_percentage", 0);
                    cvMedia.put("media_sync_status",2);
                } else {
                    cvMedia.put("media_upload_percentage", 100);
                    cvMedia.put("media_sync_status",3);
                }
                List<byte[]> byteArrayList = null;
                String oldLocalPath = cursorChats.getString(columnIndexMainImageLocalUrl);
                // The file is read only when the path is non-null and the file exists. Otherwise
                // media_type stays NULL and total_parts keeps its default of 0, and no parts are
                // stored.
                if (oldLocalPath != null) {
                    File oldFile = new File(oldLocalPath);
                    if (oldFile.exists()) {
                        cvMedia.put("media_type", FileUtils.getMimeTypeOfFile(oldFile.getName()));
                        // The file is split into parts by passing 65536 as the part size, and
                        // total_parts records how many parts came back.
                        byteArrayList = FileUtils.getBytePartsOfFile(65536,oldFile.getAbsolutePath());
                        cvMedia.put("total_parts",byteArrayList.size());
                    }
                }
                // insert returns the new row's _id, which links both the chat row and every part
                // row to this media.
                long mediaId = database.insert("medias",null,cvMedia);
                ContentValues cvChatEntry = new ContentValues();
                cvChatEntry.put("media_id",mediaId);
                final String SQL_WHERE_CLAUSE_UPDATE = "_id=?";
                final String[] selectionArgsUpdate = new String[]{String.valueOf(chatId)};
                database.update("chats",cvChatEntry,SQL_WHERE_CLAUSE_UPDATE,selectionArgsUpdate);
                // Parts are stored only for messages at sync status 1, the ones still to upload.
                // For other statuses the list is read but not saved.
                if (byteArrayList != null && cursorChats.getInt(columnIndexMessageSyncStatus) == 1) {
                    // Part numbers start at 1 and rise by one for each chunk, in the order the
                    // list returns them.
                    int part = 1;
                    for(byte[] bFile : byteArrayList){
                        ContentValues cvMediaPart = new ContentValues();
                        cvMediaPart.put("part_data",bFile);
                        cvMediaPart.put("is_part_uploaded",0);
                        cvMediaPart.put("media_id",mediaId);
                        cvMediaPart.put("part_size",bFile.length);
                        cvMediaPart.put("part_number",part++);
                        database.insert("media_parts",null,cvMediaPart);
                    }
                }
            }
            cursorChats.close();
        }
    }

    /**
     * Uses Calendar.getInstance, so the day boundary follows the device's default time zone. For
     * example, a timestamp at 15:30:12.345 local time becomes 00:00:00.000 of that same local day.
     */
    private long getFirstMilliOfTheDay(long millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecond);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a parenthesised, comma-separated list of the map's values for an SQL IN clause. A map
     * holding ids 12 and 15 yields "(12,15)" or "(15,12)", depending on HashMap iteration order,
     * and IN does not care about order. A comma follows every value except the last, so n values
     * give n-1 commas. An empty map would give "()", which the caller prevents.
     */
    private String firstMessageOfTheDayHashmapToStringFormatForInQuery(HashMap<Long, Long> firstMessageOfTheDay) {
        StringBuilder firstMessageOfTheDayStringBuilder = new StringBuilder();
        firstMessageOfTheDayStringBuilder.append("(");
        int hashmapSize = firstMessageOfTheDay.size();
        int tempCount = 0;
        for (Map.Entry<Long, Long> firstMessageOfTheDayEntry : firstMessageOfTheDay.entrySet()) {
            firstMessageOfTheDayStringBuilder.append(firstMessageOfTheDayEntry.getValue());
            if (++tempCount < hashmapSize) {
                firstMessageOfTheDayStringBuilder.append(",");
            }
        }
        firstMessageOfTheDayStringBuilder.append(")");
        return firstMessageOfTheDayStringBuilder.toString();
    }

    /**
     * This wipes and rebuilds the tables through the given database, or through a newly opened
     * writable one when null is passed. The upgrade path passes its own db, because calling
     * getWritableDatabase from inside onUpgrade is rejected by SQLiteOpenHelper as a recursive
     * open.
     */
    public void resetDatabase(SQLiteDatabase database) {
        if (database == null) {
            database = this.getWritableDatabase();
        }
        // The list includes the older table names linked_user and unread_counts. IF EXISTS makes
        // each drop a no-op when the table is absent, so this works on any version.
        final String SQL_DROP_LINKED_TABLE = "DROP TABLE IF EXISTS " + "linked_user";
        final String SQL_DROP_OLD_CHAT_TABLE = "DROP TABLE IF EXISTS " + "chats";
        final String SQL_DROP_OLD_UNREAD_COUNT_TABLE = "DROP TABLE IF EXISTS " + "unread_counts";
        final String SQL_DROP_PEOPLE_TABLE = "DROP TABLE IF EXISTS " + "users";
        final String SQL_DROP_CHAT_TABLE = "DROP TABLE IF EXISTS " + "chats";
        final String SQL_DROP_CHAT_STATE_TABLE = "DROP TABLE IF EXISTS " + "chat_state";
        final String SQL_DROP_MEDIA_PARTS_TABLE = "DROP TABLE IF EXISTS " + "media_parts";
        // dropdown_list_items is neither dropped nor recreated here, so its rows survive a reset.
        final String SQL_DROP_MEDIA_TABLE = "DROP TABLE IF EXISTS " + "medias";

        database.execSQL(SQL_DROP_LINKED_TABLE);
        database.execSQL(SQL_DROP_OLD_CHAT_TABLE);
        database.execSQL(SQL_DROP_OLD_UNREAD_COUNT_TABLE);
        database.execSQL(SQL_DROP_PEOPLE_TABLE);
        database.execSQL(SQL_DROP_CHAT_TABLE);
        database.execSQL(SQL_DROP_CHAT_STATE_TABLE);
        database.execSQL(SQL_DROP_MEDIA_PARTS_TABLE);
        database.execSQL(SQL_DROP_MEDIA_TABLE);

        // These local CREATE strings have the same text as the fields they shadow. Any schema
        // change has to be made in the fields and in both reset methods, or a reset database will
        // differ from a fresh one.
        final String SQL_CREATE_PEOPLE_TABLE = "CREATE TABLE users (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT UNIQUE," +
                "name TEXT," +
                "phone_no TEXT," +
                "age TEXT," +
                "gender TEXT," +
                "public_channel TEXT," +
                "one_to_one_channel TEXT," +
                "user_type INTEGER," +
                "is_gp_chat INTEGER DEFAULT 0," +
                "invite_id INTEGER DEFAULT 0," +
                "invite_type INTEGER," +
                "invite_status INTEGER," +
                "speciality TEXT," +
                "is_connected INTEGER DEFAULT 0," +
                "image_server_url TEXT," +
                "image_local_url TEXT," +
                "image_state INTEGER DEFAULT 1," +
                "archived INTEGER DEFAULT 0," +
                "chat_history_loaded INTEGER DEFAULT 0," +
                "last_message_at INTEGER DEFAULT 0," +
                "is_profile_fetched INTEGER DEFAULT 0," +
                "location TEXT," +
                "description TEXT," +
                "academic_positions TEXT," +
                "education TEXT," +
                "appointment_phone_number TEXT," +
                "patient_count INTEGER DEFAULT 0," +
                "workplace TEXT," +
                "invite_link_for_patient TEXT" +
                ")";

        final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE chats (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT," +
                "data TEXT," +
                "message_type INTEGER DEFAULT -1," +
                "payment_id INTEGER," +
                "amount INTEGER," +
                "actual_timestamp INTEGER," +
                "received_at_timestamp INTEGER," +
                "from_me INTEGER," +
                "doctor_name TEXT," +
                "doctor_consult_count INTEGER," +
                "media_id INTEGER DEFAULT 0," +
                "doctor_last_review TEXT," +
                "doctor_rating REAL," +
                "doctor_image_url TEXT," +
                "message_sync_status INTEGER DEFAULT 3," +
                "first_message_of_the_day INTEGER DEFAULT 0" +
                ")";

        final String SQL_CREATE_UNREAD_COUNT_TABLE = "CREATE TABLE chat_state (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT UNIQUE," +
                "unread_count INTEGER," +
                "payment_state INTEGER DEFAULT not_pending," +
                "payment_id INTEGER," +
                "amount INTEGER DEFAULT 0," +
                "last_updated_at INTEGER," +
                "whole_history_loaded INTEGER DEFAULT 0," +
                "history_loaded_start_timestamp INTEGER" +
                ")";

        final String SQL_CREATE_MEDIA_TABLE = "CREATE TABLE medias (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "has_thumb INTEGER DEFAULT 0," +
                "main_media_local_path TEXT," +
                "thumb_media_local_path TEXT," +
                "media_name TEXT," +
                "media_type TEXT," +
                "total_parts_uploaded INTEGER DEFAULT 0," +
                "total_parts INTEGER DEFAULT 0," +
                "report_type INTEGER DEFAULT 0," +
                "is_report INTEGER DEFAULT 0," +
                "media_uuid TEXT," +
                "media_size REAL," +
                "media_description TEXT," +
                "media_main_download_state INTEGER DEFAULT 1," +
                "media_thumb_download_state INTEGER DEFAULT 1," +
                "report_date TEXT," +
                "media_sync_status INTEGER DEFAULT 1," +
                "media_upload_percentage INTEGER DEFAULT 0" +
                ")";

        final String SQL_CREATE_MEDIA_PART_TABLE = "CREATE TABLE media_parts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "is_part_uploaded INTEGER DEFAULT 0," +
                "media_id INTEGER DEFAULT 0," +
                "part_number INTEGER DEFAULT 0," +
                "part_size INTEGER DEFAULT 0," +
                "part_data BLOB" +
                ")";

        database.execSQL(SQL_CREATE_PEOPLE_TABLE);
        database.execSQL(SQL_CREATE_CHAT_TABLE);
        database.execSQL(SQL_CREATE_UNREAD_COUNT_TABLE);
        database.execSQL(SQL_CREATE_MEDIA_TABLE);
        database.execSQL(SQL_CREATE_MEDIA_PART_TABLE);

        // Deleting the image directory happens on the filesystem, so it is not rolled back if the
        // surrounding database work fails.
        FileUtils.delete(new File(MediaUtils.getInstance().getBaseImagePath()));
    }

    /**
     * This does the same reset as the method above, but always opens the database itself. For that
     * reason it must not be called from onCreate or onUpgrade, where getWritableDatabase is
     * rejected as a recursive open.
     */
    public void resetDatabase() {
        SQLiteDatabase database = this.getWritableDatabase();
        final String SQL_DROP_LINKED_TABLE = "DROP TABLE IF EXISTS " + "linked_user";
        final String SQL_DROP_OLD_CHAT_TABLE = "DROP TABLE IF EXISTS " + "chats";
        final String SQL_DROP_OLD_UNREAD_COUNT_TABLE = "DROP TABLE IF EXISTS " + "unread_counts";
        final String SQL_DROP_PEOPLE_TABLE = "DROP TABLE IF EXISTS " + "users";
        final String SQL_DROP_CHAT_TABLE = "DROP TABLE IF EXISTS " + "chats";
        final String SQL_DROP_CHAT_STATE_TABLE = "DROP TABLE IF EXISTS " + "chat_state";
        final String SQL_DROP_MEDIA_PARTS_TABLE = "DROP TABLE IF EXISTS " + "media_parts";
        final String SQL_DROP_MEDIA_TABLE = "DROP TABLE IF EXISTS " + "medias";

        database.execSQL(SQL_DROP_LINKED_TABLE);
        database.execSQL(SQL_DROP_OLD_CHAT_TABLE);
        database.execSQL(SQL_DROP_OLD_UNREAD_COUNT_TABLE);
        database.execSQL(SQL_DROP_PEOPLE_TABLE);
        database.execSQL(SQL_DROP_CHAT_TABLE);
        database.execSQL(SQL_DROP_CHAT_STATE_TABLE);
        database.execSQL(SQL_DROP_MEDIA_PARTS_TABLE);
        database.execSQL(SQL_DROP_MEDIA_TABLE);

        final String SQL_CREATE_PEOPLE_TABLE = "CREATE TABLE users (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT UNIQUE," +
                "name TEXT," +
                "phone_no TEXT," +
                "age TEXT," +
                "gender TEXT," +
                "public_channel TEXT," +
                "one_to_one_channel TEXT," +
                "user_type INTEGER," +
                "is_gp_chat INTEGER DEFAULT 0," +
                "invite_id INTEGER DEFAULT 0," +
                "invite_type INTEGER," +
                "invite_status INTEGER," +
                "speciality TEXT," +
                "is_connected INTEGER DEFAULT 0," +
                "image_server_url TEXT," +
                "image_local_url TEXT," +
                "image_state INTEGER DEFAULT 1," +
                "archived INTEGER DEFAULT 0," +
                "chat_history_loaded INTEGER DEFAULT 0," +
                "last_message_at INTEGER DEFAULT 0," +
                "is_profile_fetched INTEGER DEFAULT 0," +
                "location TEXT," +
                "description TEXT," +
                "academic_positions TEXT," +
                "education TEXT," +
                "appointment_phone_number TEXT," +
                "patient_count INTEGER DEFAULT 0," +
                "workplace TEXT," +
                "invite_link_for_patient TEXT" +
                ")";

        final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE chats (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT," +
                "data TEXT," +
                "message_type INTEGER DEFAULT -1," +
                "payment_id INTEGER," +
                "amount INTEGER," +
                "actual_timestamp INTEGER," +
                "received_at_timestamp INTEGER," +
                "from_me INTEGER," +
                "doctor_name TEXT," +
                "doctor_consult_count INTEGER," +
                "media_id INTEGER DEFAULT 0," +
                "doctor_last_review TEXT," +
                "doctor_rating REAL," +
                "doctor_image_url TEXT," +
                "message_sync_status INTEGER DEFAULT 3," +
                "first_message_of_the_day INTEGER DEFAULT 0" +
                ")";

        final String SQL_CREATE_UNREAD_COUNT_TABLE = "CREATE TABLE chat_state (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT UNIQUE," +
                "unread_count INTEGER," +
                "payment_state INTEGER DEFAULT not_pending," +
                "payment_id INTEGER," +
                "amount INTEGER DEFAULT 0," +
                "last_updated_at INTEGER," +
                "whole_history_loaded INTEGER DEFAULT 0," +
                "history_loaded_start_timestamp INTEGER" +
                ")";

        final String SQL_CREATE_MEDIA_TABLE = "CREATE TABLE medias (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "has_thumb INTEGER DEFAULT 0," +
                "main_media_local_path TEXT," +
                "thumb_media_local_path TEXT," +
                "media_name TEXT," +
                "media_type TEXT," +
                "total_parts_uploaded INTEGER DEFAULT 0," +
                "total_parts INTEGER DEFAULT 0," +
                "report_type INTEGER DEFAULT 0," +
                "is_report INTEGER DEFAULT 0," +
                "media_uuid TEXT," +
                "media_size REAL," +
                "media_description TEXT," +
                "media_main_download_state INTEGER DEFAULT 1," +
                "media_thumb_download_state INTEGER DEFAULT 1," +
                "report_date TEXT," +
                "media_sync_status INTEGER DEFAULT 1," +
                "media_upload_percentage INTEGER DEFAULT 0" +
                ")";

        final String SQL_CREATE_MEDIA_PART_TABLE = "CREATE TABLE media_parts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "is_part_uploaded INTEGER DEFAULT 0," +
                "media_id INTEGER DEFAULT 0," +
                "part_number INTEGER DEFAULT 0," +
                "part_size INTEGER DEFAULT 0," +
                "part_data BLOB" +
                ")";

        database.execSQL(SQL_CREATE_PEOPLE_TABLE);
        database.execSQL(SQL_CREATE_CHAT_TABLE);
        database.execSQL(SQL_CREATE_UNREAD_COUNT_TABLE);
        database.execSQL(SQL_CREATE_MEDIA_TABLE);
        database.execSQL(SQL_CREATE_MEDIA_PART_TABLE);
        // The stored image files are removed together with the rows that pointed to them.
        FileUtils.delete(new File(MediaUtils.getInstance().getBaseImagePath()));
    }
}
