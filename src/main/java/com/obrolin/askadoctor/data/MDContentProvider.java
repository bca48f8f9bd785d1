/*
 * Exposes the app's SQLite tables (users, chats, chat_state, medias, media_parts,
 * dropdown_list_items) and two joined views through ContentProvider URIs under one authority. Each
 * operation matches the URI against the static sUriMatcher and then picks a table or join builder.
 * For URIs with path parameters, it builds its own WHERE clause from the path segments instead of
 * using the caller's selection. onCreate creates the shared mOpenHelper, which every operation
 * goes through. After a write the provider notifies the written URI, and also the join URIs
 * wherever the change can alter a join; query cursors register for the URI they were read from, so
 * open cursors learn that their data changed.
 */
package com.obrolin.askadoctor.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class MDContentProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher, grouped by hundreds per table (1xx users, 2xx chats,
     * 3xx chat_state, 4xx to 6xx media, 7xx dropdown items); they must stay distinct, since
     * duplicate case labels in the switches below would not compile.
     */
    static final int USER = 100;
    static final int USER_PATIENTS_DOCTORS = 101;
    static final int USER_CHATS = 102;
    static final int USER_DEVICE_ID = 103;
    static final int CHAT = 200;
    static final int CHAT_DEVICE_ID = 201;
    static final int CHAT_ID = 202;
    static final int CHAT_DEVICE_ID_AND_FROM_TIME = 204;
    static final int CHAT_STATE = 300;
    static final int CHAT_STATE_DEVICE_ID = 301;
    static final int MEDIA = 400;
    static final int MEDIA_PART = 500;
    static final int MEDIA_BY_CHAT = 600;
    static final int MEDIA_BY_REPORT_TYPE = 601;
    static final int MEDIA_PART_FOR_MEDIA_ID = 502;
    static final int DROPDOWN_LIST_ITEM = 700;
    static final int DROPDOWN_LIST_ITEM_FOR_DROPDOWN_SET_ID = 701;

    /**
     * Built once when the class loads and shared by every provider instance; an unmatched URI
     * gives UriMatcher.NO_MATCH (-1), which falls to the default branch of each switch and throws.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final String TAG = MDContentProvider.class.getSimpleName();
    /**
     * Assigned in onCreate and used by query, insert, update, delete and bulkInsert to reach the
     * database, so none of them may run before onCreate.
     */
    private MDDbHelper mOpenHelper;
    private static final SQLiteQueryBuilder sMediaByChatQueryBuilder;
    private static final SQLiteQueryBuilder sMediaWithReportTypesQueryBuilder;

    static{
        // Pairs each chat with the medias row whose _id equals its media_id; LEFT OUTER keeps
        // chats with no matching media, and their media columns come back null.
        sMediaByChatQueryBuilder = new SQLiteQueryBuilder();
        sMediaByChatQueryBuilder.setTables(
                "chats LEFT OUTER JOIN medias ON medias._id = chats.media_id");
    }

    static{
        // Pairs each media with the dropdown items whose set_item_key equals its report_type;
        // media with no matching item still appear with null item columns, and a report_type that
        // matches several items yields one row per item.
        sMediaWithReportTypesQueryBuilder = new SQLiteQueryBuilder();
        sMediaWithReportTypesQueryBuilder.setTables(
                "medias LEFT OUTER JOIN dropdown_list_items ON medias.report_type = dropdown_list_items.set_item_key"
        );
    }

    /**
     * '#' matches a single all-digit segment and '*' any single segment, so the segment count and
     * content pick the code: users/2 gives USER_PATIENTS_DOCTORS, users/1/0 gives USER_CHATS,
     * users/abc gives USER_DEVICE_ID, and an all-digit device id such as users/123 lands on
     * USER_PATIENTS_DOCTORS because users/# was added first.
     */
    private static UriMatcher buildUriMatcher() {
        Log.i(TAG, "build uri matcher");
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs under any other authority return NO_MATCH from every pattern.
        final String authority = "com.obrolin.askadoctor";

        matcher.addURI(authority, "users", USER);
        matcher.addURI(authority, "users/#", USER_PATIENTS_DOCTORS);
        matcher.addURI(authority, "users/#/#", USER_CHATS);
        matcher.addURI(authority, "users/*", USER_DEVICE_ID);
        matcher.addURI(authority, "chats", CHAT);
        // chats/# comes before chats/*: the first pattern added that fits a segment wins.
        matcher.addURI(authority, "chats/#", CHAT_ID);
        matcher.addURI(authority, "chats/*", CHAT_DEVICE_ID);
        // Matches chats/{deviceId}/{fromTime} only when the last segment is digits, e.g.
        // chats/abc/1500 matches but chats/abc/x does not.
        matcher.addURI(authority, "chats/*/#", CHAT_DEVICE_ID_AND_FROM_TIME);
        matcher.addURI(authority, "chat_state", CHAT_STATE);
        matcher.addURI(authority, "chat_state/*", CHAT_STATE_DEVICE_ID);
        matcher.addURI(authority, "media", MEDIA);
        matcher.addURI(authority, "media_part", MEDIA_PART);
        // Accepts any segment as the media id, which query and update compare with media_id.
        matcher.addURI(authority, "media_part/*", MEDIA_PART_FOR_MEDIA_ID);
        matcher.addURI(authority, "chat_media", MEDIA_BY_CHAT);
        matcher.addURI(authority, "media_report_type", MEDIA_BY_REPORT_TYPE);
        matcher.addURI(authority, "dropdown_list_items", DROPDOWN_LIST_ITEM);
        matcher.addURI(authority, "dropdown_list_items/*", DROPDOWN_LIST_ITEM_FOR_DROPDOWN_SET_ID);

        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int noOfRowsDeleted;
        // this makes delete all rows return the number of rows deleted
        if ( null == selection ) selection = "1";

        switch (sUriMatcher.match(uri)) {
            case USER:
                noOfRowsDeleted = db.delete("users", selection,
                        selectionArgs);
                break;
            case MEDIA_PART:
                noOfRowsDeleted = db.delete("media_parts", selection,
                        selectionArgs);
                break;
            case DROPDOWN_LIST_ITEM:
                noOfRowsDeleted = db.delete("dropdown_list_items",selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Observers are told only when rows were actually removed, so a delete that matches
        // nothing causes no reload.
        if(noOfRowsDeleted != 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return noOfRowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match){
            case MEDIA:
                // media
            case MEDIA_BY_CHAT:
                // chat_media
            case MEDIA_BY_REPORT_TYPE:
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/media";
            case MEDIA_PART:
            case MEDIA_PART_FOR_MEDIA_ID:
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/media_part";
            case CHAT:
                // chats/*
            case CHAT_DEVICE_ID:
            case CHAT_DEVICE_ID_AND_FROM_TIME:
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/chats";
            case CHAT_ID:
                return "vnd.android.cursor.item/com.obrolin.askadoctor/chats";
            // users/#/# and users/# can return many users, so they share the dir type with the
            // bare users URI, while users/{deviceId} is typed as one item.
            case USER_CHATS:
                // users/#/#
            case USER:
            case USER_PATIENTS_DOCTORS:
                // users/#
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/users";
            case USER_DEVICE_ID:
                // users/*
                return "vnd.android.cursor.item/com.obrolin.askadoctor/users";
            case CHAT_STATE:
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/media";
            case CHAT_STATE_DEVICE_ID:
                return "vnd.android.cursor.item/com.obrolin.askadoctor/chat_state";
            case DROPDOWN_LIST_ITEM:
            case DROPDOWN_LIST_ITEM_FOR_DROPDOWN_SET_ID:
                return "vnd.android.cursor.dir/com.obrolin.askadoctor/dropdown_list_items";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;

        switch (match) {
            case USER: {
                long _poepleid = db.insert("users", null, values);
                if (_poepleid > 0) {
                    returnUri = MDContract.UserEntry.buildLinkedUserUri(_poepleid);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case CHAT: {
                long _chatid = db.insert("chats", null, values);
                if (_chatid > 0)
                    returnUri = MDContract.ChatEntry.buildChatUri(_chatid);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                // A new chat can appear in the chats-with-media join, so that URI is notified here
                // in addition to the chats URI notified after the switch.
                getContext().getContentResolver().notifyChange(MDContract.MEDIA_BY_CHAT_CONTENT_URI,null);
                break;
            }
            case CHAT_STATE: {
                long _countid = db.insert("chat_state", null, values);
                if (_countid > 0)
                    returnUri = MDContract.ChatStateEntry.buildChatStateUri(_countid);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case MEDIA: {
                long _mediaid = db.insert("medias", null, values);
                if (_mediaid > 0)
                    returnUri = MDContract.MediaEntry.buildMediaUri(_mediaid);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                // A new media row can change the chats-with-media and the reports joins too, so
                // those URIs are notified besides the media URI.
                getContext().getContentResolver().notifyChange(MDContract.MEDIA_BY_CHAT_CONTENT_URI,null);
                getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI,null);
                break;
            }
            case MEDIA_PART: {
                long _mediapartid = db.insert("media_parts", null, values);
                if (_mediapartid > 0)
                    returnUri = MDContract.MediaPartsEntry.buildMediaPartUri(_mediapartid);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case DROPDOWN_LIST_ITEM: {
                long _dropdownitemid = db.insert("dropdown_list_items", null, values);
                if (_dropdownitemid > 0)
                    returnUri = MDContract.DropdownSetItemEntry.buildDropdownSetItemUri(_dropdownitemid);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only when the insert succeeded; notifies the table URI that was inserted into,
        // which reaches cursors that query registered on it.
        getContext().getContentResolver().notifyChange(uri,null);
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        Log.i(TAG, "creating content provider");
        mOpenHelper = new MDDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case USER: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case USER_PATIENTS_DOCTORS: {
                // getPathSegments() leaves out the authority, so for users/2 index 0 is "users"
                // and index 1 is "2", the user type; rows whose is_gp_chat is not 0 are left out.
                String userType = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        "user_type = ? AND is_gp_chat = 0",
                        new String[]{userType},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case USER_CHATS: {
                // For users/1/0, isConnected is "1" and isArchived is "0"; both are bound as
                // arguments rather than written into the SQL text.
                String isConnected = uri.getPathSegments().get(1);
                String isArchived = uri.getPathSegments().get(2);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        "is_connected = ? AND archived = ?",
                        new String[]{isConnected, isArchived},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case USER_DEVICE_ID: {
                String deviceId = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        "device_id = ?",
                        new String[]{deviceId},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case CHAT: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chats",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case CHAT_DEVICE_ID: {
                String deviceId = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chats",
                        projection,
                        "device_id = ?",
                        new String[]{deviceId},
                        null,
                        null,
                        "received_at_timestamp ASC");
                break;
            }
            case CHAT_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chats",
                        projection,
                        "_id = ?",
                        new String[]{uri.getPathSegments().get(1)},
                        null,
                        null,
                        sortOrder);
                break;
            }
            // For chats/abc/1500, selects chats with device_id "abc" and actual_timestamp >= the
            // bound value "1500", ordered by actual_timestamp; the caller's sortOrder is ignored
            // here too.
            case CHAT_DEVICE_ID_AND_FROM_TIME: {
                String deviceId = uri.getPathSegments().get(1);
                String fromTime = uri.getPathSegments().get(2);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chats",
                        projection,
                        "device_id = ? AND actual_timestamp >= ?",
                        new String[]{deviceId, fromTime},
                        null,
                        null,
                        "actual_timestamp ASC");
                break;
            }
            case CHAT_STATE: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chat_state",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case CHAT_STATE_DEVICE_ID: {
                String deviceId = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "chat_state",
                        projection,
                        "device_id = ?",
                        new String[]{deviceId},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case MEDIA: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "medias",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case MEDIA_PART: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "media_parts",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case MEDIA_PART_FOR_MEDIA_ID: {
                // Any segment is accepted, so media_part/abc runs and returns only rows whose
                // media_id equals it.
                String mediaId = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "media_parts",
                        projection,
                        "media_id=?",
                        new String[]{mediaId},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case MEDIA_BY_CHAT: {
                // Runs against the join set up in the static block; _id exists in both chats and
                // medias, so a selection that uses it must carry a table prefix to avoid an
                // ambiguous-column error from SQLite.
                retCursor = sMediaByChatQueryBuilder.query(
                        mOpenHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case MEDIA_BY_REPORT_TYPE: {
                retCursor = sMediaWithReportTypesQueryBuilder.query(
                        mOpenHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case DROPDOWN_LIST_ITEM: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "dropdown_list_items",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case DROPDOWN_LIST_ITEM_FOR_DROPDOWN_SET_ID: {
                // For dropdown_list_items/{setId}, returns the items of that set; the caller's
                // selection and arguments are dropped.
                String dropdownSetId = uri.getPathSegments().get(1);
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "dropdown_list_items",
                        projection,
                        "set_id=?",
                        new String[]{dropdownSetId},
                        null,
                        null,
                        sortOrder);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registers the cursor with the resolver under the requested URI, so a later notifyChange
        // on that URI tells the cursor's observers the data changed.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int noOfRowsUpdated;
        switch (sUriMatcher.match(uri)) {
            case USER: {
                noOfRowsUpdated = db.update("users", values, selection, selectionArgs);
                break;
            }
            case USER_DEVICE_ID: {
                // Path forms bind the segment value as the only argument and ignore the caller's
                // selection and arguments.
                String deviceId = uri.getPathSegments().get(1);
                noOfRowsUpdated = db.update("users", values,
                        "device_id = ?", new String[]{deviceId});
                break;
            }
            case CHAT: {
                noOfRowsUpdated = db.update("chats", values, selection, selectionArgs);
                // Changed chats can change the chats-with-media join, so that URI is notified
                // besides the chats URI notified at the end.
                if(noOfRowsUpdated > 0){
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_BY_CHAT_CONTENT_URI, null);
                }
                break;
            }
            case CHAT_DEVICE_ID:
            case CHAT_DEVICE_ID_AND_FROM_TIME:
            case CHAT_ID: {
                String id = uri.getPathSegments().get(1);
                noOfRowsUpdated = db.update("chats", values,
                        "_id = ?", new String[]{id});
                if(noOfRowsUpdated > 0){
                    getContext().getContentResolver().notifyChange(MDContract.ChatEntry.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_BY_CHAT_CONTENT_URI, null);
                }
                break;
            }
            case CHAT_STATE: {
                noOfRowsUpdated = db.update("chat_state", values, selection, selectionArgs);
                break;
            }
            case CHAT_STATE_DEVICE_ID: {
                String deviceId = uri.getPathSegments().get(1);
                noOfRowsUpdated = db.update("chat_state", values,
                        "device_id = ?", new String[]{deviceId});
                break;
            }
            case MEDIA: {
                noOfRowsUpdated = db.update("medias",values,selection,selectionArgs);
                if(noOfRowsUpdated > 0){
                    // Media rows appear in both joins, so both join URIs are notified when any row
                    // changed.
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_BY_CHAT_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null);
                }
                break;
            }
            case MEDIA_PART: {
                noOfRowsUpdated = db.update("media_parts",values,selection,selectionArgs);
                if(noOfRowsUpdated > 0){
                    // Notifies the report-type join URI besides its own URI, which is notified
                    // after the switch.
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null);
                }
                break;
            }
            case MEDIA_PART_FOR_MEDIA_ID: {
                String mediaId = uri.getPathSegments().get(1);
                noOfRowsUpdated = db.update("media_parts",values,
                        "media_id = ?", new String[]{mediaId});
                break;
            }
            case DROPDOWN_LIST_ITEM: {
                noOfRowsUpdated = db.update("dropdown_list_items",values,selection,selectionArgs);
                if(noOfRowsUpdated > 0){
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null);
                }
                break;
            }
            case DROPDOWN_LIST_ITEM_FOR_DROPDOWN_SET_ID: {
                String dropdownSetId = uri.getPathSegments().get(1);
                noOfRowsUpdated = db.update("dropdown_list_items",values,
                        "set_id=?",new String[]{dropdownSetId});
                if(noOfRowsUpdated > 0){
                    getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Every matched case ends here: the requested URI is notified when at least one row
        // changed, after any join notifications above.
        if(noOfRowsUpdated != 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return noOfRowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match){
            case CHAT_STATE:
                // If an exception leaves the loop, setTransactionSuccessful is skipped and
                // endTransaction in the finally block rolls back every row of the batch.
                db.beginTransaction();
                int chatStateCount = 0;
                try{
                    for(ContentValues value : values){
                        long _countId = db.insert("chat_state",null,value);
                        if(_countId != -1)
                            chatStateCount++;
                    }
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                // One notification covers the whole batch and is sent after the commit; for an
                // empty array the count is 0 and the notification is still sent.
                getContext().getContentResolver().notifyChange(uri,null);
                return chatStateCount;
            case USER:
                db.beginTransaction();
                int usersCount = 0;
                try{
                    for(ContentValues value : values){
                        long _userId = db.insert("users",null,value);
                        if(_userId != -1)
                            usersCount++;
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri,null);
                return usersCount;
            case MEDIA:
                db.beginTransaction();
                int mediaCount = 0;
                try{
                    for(ContentValues value : values){
                        long _mediaId = db.insert("medias",null,value);
                        if(_mediaId != -1)
                            mediaCount++;
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri,null);
                return mediaCount;

            case DROPDOWN_LIST_ITEM:
                db.beginTransaction();
                int dropdownListItemsCount = 0;
                try{
                    for(ContentValues value : values){
                        long _dropdownItemId = db.insert("dropdown_list_items",null,value);
                        if(_dropdownItemId != -1)
                            dropdownListItemsCount++;
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri,null);
                // New dropdown items can match the report_type of existing media, so the
                // report-type join URI is notified too.
                getContext().getContentResolver().notifyChange(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null);
                return dropdownListItemsCount;

            default: return super.bulkInsert(uri,values);
        }
    }
}
