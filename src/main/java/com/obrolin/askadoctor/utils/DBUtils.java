/*
 * Keeps the app's local store in step with the server and reads from it: user and invite rows,
 * chat messages, media rows, per-device chat state and dropdown items. One instance is built by
 * init with a Context and returned by getInstance, so init must run first or getInstance returns
 * null. Most methods go through that context's ContentResolver; getNumberOfRemainingChats and
 * syncRemainingChats query the database through MDDbHelper instead. storePatientsOrDoctors
 * reconciles the users and chat_state tables with a server list and then asks PubnubManager for
 * the history of newly added connections, as syncRemainingChats and fetchAllUsersHistory do for
 * stored rows. The other methods are single reads and status updates keyed on _id, device_id,
 * invite_id, media_id or payment_id.
 */
package com.obrolin.askadoctor.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.data.MDContract.ChatEntry;
import com.obrolin.askadoctor.data.MDContract.ChatStateEntry;
import com.obrolin.askadoctor.data.MDContract.DropdownSetItemEntry;
import com.obrolin.askadoctor.data.MDContract.MediaEntry;
import com.obrolin.askadoctor.data.MDContract.UserEntry;
import com.obrolin.askadoctor.data.MDDbHelper;
import com.obrolin.askadoctor.data.UnreadMessageCount;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.DoctorInfo;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.network.network_elements.PendingInvite;
import com.obrolin.askadoctor.pubnub.PubnubManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

//This class is used to complete db operations
public class DBUtils {
    /**
     * Log tag for the error every guarded method logs when getContentResolver returns null.
     */
    private static final String TAG = DBUtils.class.getSimpleName();

    /**
     * The single shared instance. It stays null until init runs, and each later init call replaces
     * it.
     */
    private static DBUtils dbUtils;
    /**
     * The context given to init, kept as passed. Every resolver call and every MDDbHelper lookup
     * in this class starts from it.
     */
    private Context appContext;

    /**
     * Private, so init is the only way an instance is created.
     */
    private DBUtils(Context context) {
        appContext = context;
    }

    /**
     * Builds a fresh instance on every call, so calling init again replaces the one that earlier
     * getInstance callers hold.
     */
    public static void init(Context context){
        dbUtils = new DBUtils(context);
    }

    /**
     * Returns whatever init last stored, or null if init has not run.
     */
    public static DBUtils getInstance(){
        return dbUtils;
    }

    /**
     * Makes the users table match linkedUsersModel in four passes: drop stale pending invites,
     * then upsert each invite, then drop stale connections, then upsert each connection. New rows
     * are gathered and written with two bulkInserts, one for users and one for chat_state, and
     * history is then requested for each new connection. newUsers is passed to the history fetch
     * and also decides whether the new chat_state rows get their unread count reset to 0.
     */
    public void storePatientsOrDoctors(LinkedUser linkedUsersModel, int userType, boolean newUsers) {

        ContentResolver contentResolver = appContext.getContentResolver();


        // The same guard appears in most methods here. When the resolver is null, nothing is
        // written and only an error is logged.
        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{


            // Collects the rows to insert, both new invites and new connections, so that one
            // bulkInsert covers both kinds.
            List<ContentValues> contentValuesList = new ArrayList<>();
            // Receives one chat_state row per newly inserted connection only. Existing connections
            // keep their chat_state untouched.
            List<ContentValues> chatStateContentValuesList = new ArrayList<>();
            // Merges the invites from me and the invites for me into one list. A null side adds
            // nothing.
            List<PendingInvite> pendingInviteList = new ArrayList<>();
            if(linkedUsersModel.getPendingInvitesFromMe() != null) {
                pendingInviteList.addAll(linkedUsersModel.getPendingInvitesFromMe());
            }
            if(linkedUsersModel.getPendingInvitesForMe() != null) {
                pendingInviteList.addAll(linkedUsersModel.getPendingInvitesForMe());
            }

            //delete the pending invites that are not in this pending invite list
            String where = "is_connected=0 ";
            // Builds a comma-separated id list. For example, invites 7 and 9 give "7,9," and the
            // trailing comma is cut to "7,9", so where becomes "is_connected=0 AND invite_id NOT
            // IN (7,9)". With no invites the NOT IN clause is left off, and every pending-invite
            // row is deleted.
            String ids = "";
            for(PendingInvite pendingInvite : pendingInviteList){
                ids += pendingInvite.getId()+",";
            }
            if(!ids.equals("")){
                ids = ids.substring(0,ids.length()-1);
                where +=" AND invite_id NOT IN ("+ids+")";
            }
            // Runs before the upsert loop. Invites still on the server survive this delete and are
            // then updated in place, not inserted again.
            contentResolver.delete(UserEntry.CONTENT_URI, where, null);

            if(!pendingInviteList.isEmpty()){//if pending invite list is not empty
                where = "is_connected=0 AND invite_id=?";
                // Reads only the image columns, because these are the values carried over when the
                // row is rewritten.
                String[] projection = new String[]{"invite_id", "image_state", "image_server_url", "image_local_url"};

                // For each invite, one lookup by invite_id decides between an update and a queued
                // insert.
                for(PendingInvite pendingInvite : pendingInviteList) {
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] =  pendingInvite.getId()+"";

                    // Only the first matching row is read, so if invite_id matched several rows,
                    // the others would still be updated by the same where clause.
                    Cursor cursor = contentResolver.query(UserEntry.CONTENT_URI,
                            projection,
                            where,
                            selectionArgs,
                            "invite_id");

                    // The values are built fresh for each invite and hold every server-side field,
                    // so an update overwrites name, phone, status and type with the server's copy.
                    ContentValues contentValue = new ContentValues();

                    contentValue.put("phone_no", pendingInvite.getPhoneNumber());
                    contentValue.put("name", pendingInvite.getName());
                    contentValue.put("invite_type", pendingInvite.getInviteType());
                    // Invite rows always get UserEntry.USER_TYPE_DOCTOR here, whatever the invite
                    // itself says.
                    contentValue.put("user_type", UserEntry.USER_TYPE_DOCTOR);
                    contentValue.put("invite_status", pendingInvite.getStatus());
                    contentValue.put("invite_id", pendingInvite.getId());

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        //keep the image state already stored for this invite
                        contentValue.put("image_server_url", cursor.getString(cursor.getColumnIndex("image_server_url")));
                        contentValue.put("image_local_url", cursor.getString(cursor.getColumnIndex("image_local_url")));
                        contentValue.put("image_state",cursor.getInt(cursor.getColumnIndex("image_state")));

                        // The update uses the same where and args as the lookup, so it touches
                        // exactly the rows the cursor found.
                        contentResolver.update(
                                UserEntry.CONTENT_URI,
                                contentValue,
                                where,
                                selectionArgs);
                    }
                    else{
                        // A new invite takes its image URL from the server, gets the not-started
                        // image state and has no local path. It is queued for the bulk insert, not
                        // inserted right away.
                        contentValue.put("image_server_url", pendingInvite.getProfileImagePath());
                        contentValue.put("image_state", UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
                        contentValuesList.add(contentValue);
                    }

                    // Closed on each pass so that cursors do not pile up across a long invite
                    // list.
                    if(cursor != null){
                        cursor.close();
                    }

                }


            }

            // Holds only connections that got a new users row; these drive the history fetch at
            // the end. When getConnections() is null the whole block below is skipped, so
            // connected rows are neither deleted nor updated. An empty list, in contrast, deletes
            // every is_connected=1 row.
            List<ConnectedUser> newlyAddedConnectedUsers = new ArrayList<>();

            //delete the connected users that are not in this connections list
            if(linkedUsersModel.getConnections() != null){
                where = "is_connected=1 ";
                // ids is reused here, but it now collects "?" placeholders, not raw values.
                ids = "";
                // The device ids go in as bound arguments in the same order as the placeholders.
                List<String> deviceIdArgs = new ArrayList<>();
                for(ConnectedUser connectedUser : linkedUsersModel.getConnections()){
                    // Two connections, for example, produce "?,?", which is trimmed to "?,?" with
                    // no trailing comma and gives "device_id NOT IN (?,?)" bound to their two
                    // device ids.
                    ids += "?,";
                    deviceIdArgs.add(String.valueOf(connectedUser.getDevice_id()));
                }
                if(!ids.equals("")){
                    ids = ids.substring(0,ids.length()-1);
                    where +=" AND device_id NOT IN ("+ids+")";
                }
                // With an empty connection list, the args array is empty and where is just
                // "is_connected=1".
                contentResolver.delete(UserEntry.CONTENT_URI, where, deviceIdArgs.toArray(new String[0]));


                where = "is_connected=1 AND device_id=?";
                // Adds chat_history_loaded to the columns read back, so an existing user's history
                // flag survives the rewrite.
                String[] projection = new String[]{"invite_id", "image_state", "image_server_url", "image_local_url",
                        "chat_history_loaded"};


                // For each connection, the row is looked up by device_id among connected rows and
                // then updated or queued for insert.
                for (ConnectedUser connectionModel: linkedUsersModel.getConnections()) {
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] =  String.valueOf(connectionModel.getDevice_id());

                    // No sort order is given; only the first row is read, just as for invites.
                    Cursor cursor = contentResolver.query(UserEntry.CONTENT_URI,
                            projection,
                            where,
                            selectionArgs,
                            null);
                    // The full server copy of the user. For an existing row, the update overwrites
                    // these columns while the carried-over ones below are replaced by stored
                    // values.
                    ContentValues contentValue = new ContentValues();

                    contentValue.put("name", connectionModel.getName());
                    contentValue.put("age", connectionModel.getAge());
                    contentValue.put("gender", connectionModel.getGender());
                    contentValue.put("one_to_one_channel", connectionModel.getOneToOneChannel());
                    contentValue.put("phone_no", connectionModel.getPhoneNumber());
                    contentValue.put("public_channel", connectionModel.getPublicChannel());
                    contentValue.put("speciality", connectionModel.getSpeciality());
                    contentValue.put("location", connectionModel.getLocation());
                    contentValue.put("user_type", connectionModel.getUserType());
                    // This server image path stands only for new rows. For existing rows the
                    // stored image_server_url overwrites it below.
                    contentValue.put("image_server_url", connectionModel.getProfileImagePath());
                    contentValue.put("device_id", connectionModel.getDevice_id());
                    contentValue.put("is_connected",true);
                    // Written on every sync, so an update also sets archived back to 0 and
                    // invite_type to -1 on existing connected rows.
                    contentValue.put("invite_type", -1);
                    contentValue.put("archived", 0);
                    contentValue.put("is_gp_chat", connectionModel.isGpChatDoctor());

                    // When referrer info has been fetched and this connection's invite code equals
                    // the stored install referrer, its device id is saved as the first doctor.
                    // This runs for both new and existing rows, so on every sync the last matching
                    // connection wins.
                    if(AppPreferences.getInstance().isReferrerDocInfoFetched() && AppPreferences.getInstance().getInstallReferrer().equals(connectionModel.getInviteCode())){
                        AppPreferences.getInstance().setMyFirstDoctorDeviceId(connectionModel.getDevice_id());
                    }



                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        //keep the image and history state already stored for this user
                        contentValue.put("image_server_url", cursor.getString(cursor.getColumnIndex("image_server_url")));
                        contentValue.put("image_local_url", cursor.getString(cursor.getColumnIndex("image_local_url")));
                        contentValue.put("image_state",cursor.getInt(cursor.getColumnIndex("image_state")));
                        contentValue.put("chat_history_loaded",cursor.getInt(cursor.getColumnIndex("chat_history_loaded")));

                        // As with invites, the update reuses the lookup's where and args. This
                        // means a matching row is rewritten on every sync, even when nothing has
                        // changed.
                        contentResolver.update(
                                UserEntry.CONTENT_URI,
                                contentValue,
                                where,
                                selectionArgs);
                    }
                    else{
                        // A new user starts with no image downloaded and no history loaded.
                        contentValue.put("image_state", UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
                        contentValue.put("chat_history_loaded", false);
                        contentValuesList.add(contentValue);


                        // The companion chat_state row starts with whole_history_loaded 0. Rows in
                        // that state are what getNumberOfRemainingChats counts and
                        // syncRemainingChats fetches.
                        ContentValues chatStateContentValue = new ContentValues();
                        chatStateContentValue.put("device_id", connectionModel.getDevice_id());
                        chatStateContentValue.put("whole_history_loaded", 0);
                        chatStateContentValuesList.add(chatStateContentValue);
                        newlyAddedConnectedUsers.add(connectionModel);
                    }

                    if(cursor != null){
                        cursor.close();
                    }

                }
            }

            // Called even when the list is empty, in which case it passes a zero-length array.
            // Users go in before chat_state.
            ContentValues[] contentValues = new ContentValues[contentValuesList.size()];
            contentResolver.bulkInsert(UserEntry.CONTENT_URI,
                    contentValuesList.toArray(contentValues));

            ContentValues[] chatStateContentValues = new ContentValues[chatStateContentValuesList.size()];
            contentResolver.bulkInsert(MDContract.ChatStateEntry.CONTENT_URI,
                    chatStateContentValuesList.toArray(chatStateContentValues));

            // The loop index i is passed as the position argument, numbering new connections 0, 1,
            // 2 in server order.
            for(int i=0;i<newlyAddedConnectedUsers.size();i++){
                ConnectedUser connectionModel = newlyAddedConnectedUsers.get(i);
                PubnubManager.getInstance().fetchHistoryMessages(connectionModel, newUsers, i);
                // The reset must come after the chat_state bulkInsert, because setUnreadCount only
                // updates existing rows and returns false when none match. On an initial load
                // (newUsers true) the count is left as inserted.
                if(!newUsers) {
                    getInstance().setUnreadCount(0, connectionModel.getDevice_id());
                }
            }
        }
    }

    /**
     * Looks up one chat message by _id. It returns the open cursor, which the caller must close,
     * or null when the resolver is null. The order clause only sorts whatever rows match.
     */
    public Cursor getChatMessageFromId(long id){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "_id=?";
            String[] selectionArgs = new String[1];
            // The long is turned into a string because selectionArgs only takes strings.
            selectionArgs[0] = id + "";
            cursor = contentResolver.query(
                    ChatEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    "actual_timestamp"
            );
        }
        return cursor;
    }

    /**
     * Returns report media rows (is_report=1) whose sync status is MEDIA_UPLOADED. The caller must
     * close the cursor. resetUploadingAndDownloadingStatusOfMsgsToDefault moves rows stuck in
     * ADDING_TO_REPORT back into this status, so they show up here again.
     */
    public Cursor getNonSyncedReports(){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "is_report=1 AND media_sync_status=?";
            String[] selectionArgs = new String[1];
            // The constant is turned into a string to bind as the single selection argument.
            selectionArgs[0] = MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED + "";
            cursor = contentResolver.query(
                    MDContract.MediaEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );

        }
        return cursor;
    }


    /**
     * Fetches a media row by its _id with all columns. It returns null only when the resolver is
     * null, and the caller closes the cursor.
     */
    public Cursor getMediaFromMediaId(long mediaId){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = mediaId + "";
            cursor = contentResolver.query(
                    MDContract.MediaEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );
        }
        return cursor;
    }

    /**
     * Returns the chat_state rows for one device, which the caller must close. A null deviceId
     * becomes the text "null" through the string concatenation.
     */
    public Cursor getChatStateFromDeviceId(String deviceId){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "device_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = deviceId + "";
            cursor = contentResolver.query(
                    ChatStateEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );
        }
        return cursor;
    }



    /**
     * Builds the one-line chat preview for the message of this device that has exactly this
     * received_at_timestamp. It returns null only when the resolver is null. With no matching row
     * or a null cursor, it returns an empty buffer. For example, a text message "hi" with from_me
     * 0 gives "Dr: hi", while the same message with from_me 1 gives "hi".
     */
    public StringBuffer getLastMessage(String device_id, long receivedAtTimestamp) {

        ContentResolver contentResolver = appContext.getContentResolver();
        StringBuffer lastMessage = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{

            String where = "device_id = ? AND received_at_timestamp = ?";
            String[] selectionArgs = new String[2];
            // A pending invite has no device id; "null" matches no message, as in getChatStateFromDeviceId.
            selectionArgs[0] = device_id + "";
            selectionArgs[1] = String.valueOf(receivedAtTimestamp);

            Cursor cursor = contentResolver.query(
                    ChatEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );

            lastMessage = new StringBuffer();
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    // moveToNext from the starting position lands on the first row. Any further
                    // rows with the same timestamp are ignored.
                    cursor.moveToNext();
                    int fromMe = cursor.getInt(cursor.getColumnIndex("from_me"));
                    // Only messages not sent by this device get the prefix.
                    if (fromMe == 0) {
                        lastMessage.append("Dr: ");
                    }
                    int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));

                    switch (messageType){
                        case ChatEntry.MESSAGE_TYPE_TEXT:
                        case ChatEntry.MESSAGE_TYPE_SMS:
                            // Text and SMS messages show their stored data column as it is.
                            lastMessage.append(cursor.getString(cursor.getColumnIndex("data")));
                            break;

                        case ChatEntry.MESSAGE_TYPE_MEDIA: //image message, shown with a camera emoji
                            int codepoint[] = new int[2];
                            codepoint[0] = 0xd83d;
                            codepoint[1] = 0xdcf7;
                            lastMessage.append(new String(codepoint, 0, codepoint.length));
                            lastMessage.append(" Image");
                            break;

                        // Each payment message type maps to a fixed English phrase placed after
                        // any prefix.
                        case ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST: //fees request
                            lastMessage.append("Please pay my fees");
                            break;

                        case ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_SUCCESSFUL: //fees payment successful
                            lastMessage.append("Fees payed successfully");
                            break;

                        case ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED: //fee request cancelled
                            lastMessage.append("Fees cancelled");
                            break;

                        default:
                            // Replaces the whole buffer, so for an unknown type any "Dr: " already
                            // appended is dropped.
                            lastMessage = new StringBuffer("Click here to chat now");
                            break;
                    }

                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }

        return lastMessage;

    }

    /**
     * Reads the amount column from the first chat_state row whose payment_id matches. It returns 0
     * when the resolver is null, when nothing matches or when the cursor is null, so a real amount
     * of 0 cannot be told apart from "not found".
     */
    public int getAmountFromRequestId(int paymentId) {
        ContentResolver contentResolver = appContext.getContentResolver();
        int amount = 0;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "payment_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = paymentId+"";
            Cursor cursor = contentResolver.query(MDContract.ChatStateEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );

            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();

                    amount = cursor.getInt(cursor.getColumnIndex("amount"));
                }
                cursor.close();
            }
        }
        return amount;
    }

    /**
     * isThumb chooses which pair of columns gets the download state and local file path: the
     * thumbnail pair or the main pair. The other pair is left alone. It returns true only when at
     * least one media row changed.
     */
    public boolean setMediaDownloadState(long mediaId, boolean isThumb, int state, String filePath){
        ContentResolver contentResolver = appContext.getContentResolver();
        boolean isUpdated = false;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where =  "_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = mediaId+"";

            ContentValues contentValues = new ContentValues();
            if(isThumb){
                contentValues.put("media_thumb_download_state", state);
                contentValues.put("thumb_media_local_path", filePath);
            }else{
                contentValues.put("media_main_download_state", state);
                contentValues.put("main_media_local_path", filePath);
            }


            int rowsUpdated= contentResolver.update(
                    MDContract.MediaEntry.CONTENT_URI,
                    contentValues,
                    where,
                    selectionArgs);
            // Any positive row count counts as success. Zero, meaning no media row with that _id,
            // gives false.
            isUpdated = rowsUpdated <= 0 ? false : true;
        }
        return isUpdated;

    }

    /**
     * True when this device has sent at least one message to deviceId, that is, a chat row with
     * from_me=1 for it. Only _id is fetched because the count is all that is used.
     */
    public boolean hasIntercatedWithDeviceId(String deviceId){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = null;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where = "device_id=? AND from_me=1";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = deviceId;
            cursor = contentResolver.query(ChatEntry.CONTENT_URI,
                    new String[]{"_id"},
                    where,
                    selectionArgs,
                    null
            );

            if (cursor != null) {

                // The count is read before close, so the cursor is released before the early
                // return.
                int count = cursor.getCount();
                cursor.close();
                if (count > 0) {

                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Sets unread_count on the chat_state rows of one device. It returns false when no chat_state
     * row exists for it yet.
     */
    public boolean setUnreadCount(int unreadCount, String device_id){
        ContentResolver contentResolver = appContext.getContentResolver();
        boolean isUpdated = false;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where =  "device_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = device_id;

            ContentValues contentValues = new ContentValues();
            contentValues.put("unread_count", unreadCount);
            int rowsUpdated= contentResolver.update(
                    MDContract.ChatStateEntry.CONTENT_URI,
                    contentValues,
                    where,
                    selectionArgs);
            isUpdated = rowsUpdated <= 0 ? false : true;
        }
        return isUpdated;
    }


    /**
     * Sets message_sync_status on one chat row by _id and reports whether a row changed.
     */
    public boolean setMessageSyncStatus(long chatId, int messageSyncStatus){
        ContentResolver contentResolver = appContext.getContentResolver();
        boolean isUpdated = false;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            String where =  "_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = chatId+"";

            ContentValues contentValues = new ContentValues();
            contentValues.put("message_sync_status", messageSyncStatus);
            int rowsUpdated= contentResolver.update(
                    MDContract.ChatEntry.CONTENT_URI,
                    contentValues,
                    where,
                    selectionArgs);
            isUpdated = rowsUpdated <= 0 ? false : true;
        }
        return isUpdated;

    }

    /**
     * Updates the chat message linked to this media, when the status allows it, and then the media
     * row itself. The returned flag reflects only the media row update. For example, status 4
     * leaves the chat row untouched and changes only media_sync_status.
     */
    public boolean setMediaSyncStatus(long mediaId, int messageSyncStatus, String uuid){
        ContentResolver contentResolver = appContext.getContentResolver();
        boolean isUpdated = false;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{

            //the chat message of this media follows the media sync status up to 3
            if (messageSyncStatus <= 3) {
                String where = "media_id=?";
                String[] selectionArgs = new String[1];
                selectionArgs[0] = mediaId+"";
                ContentValues cv = new ContentValues();
                cv.put("message_sync_status", messageSyncStatus);
                // With a uuid, the chat row's data column becomes the uuid. With a null uuid, data
                // keeps its current value.
                if (uuid != null) {
                    cv.put("data", uuid);
                }
                contentResolver.update(
                        MDContract.ChatEntry.CONTENT_URI,
                        cv,
                        where,
                        selectionArgs);

            }

            // The media row is matched on its own _id, while the chat row above was matched
            // through its media_id column.
            String where =  "_id=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = mediaId+"";

            ContentValues contentValues = new ContentValues();
            contentValues.put("media_sync_status", messageSyncStatus);
            // A null uuid leaves media_uuid as it is, so a later status change can be written
            // without resending the uuid.
            if(uuid != null) {
                contentValues.put("media_uuid", uuid);
            }
            int rowsUpdated= contentResolver.update(
                    MediaEntry.CONTENT_URI,
                    contentValues,
                    where,
                    selectionArgs);
            isUpdated = rowsUpdated <= 0 ? false : true;
        }
        return isUpdated;

    }

    /**
     * Returns the first users row flagged is_gp_chat, mapped to a ConnectedUser, or null when
     * there is none or the resolver or cursor is null. Only channel, identity and history fields
     * are filled; image and profile fields stay unset.
     */
    public ConnectedUser getGPChatDoctorFromDB() {
        ContentResolver contentResolver = appContext.getContentResolver();
        ConnectedUser connectedUser = null;

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            String where = "is_gp_chat = 1 "; //both patient and doctors are stored in same table
            Cursor cursor = contentResolver.query(
                    UserEntry.CONTENT_URI,
                    null,
                    where,
                    null,
                    null
            );

            if (cursor != null) {

                // moveToFirst is false on an empty result, which leaves connectedUser null.
                if (cursor.moveToFirst()) {
                    connectedUser = new ConnectedUser();


                    connectedUser.setDevice_id(cursor.getString(cursor.getColumnIndex("device_id")));
                    connectedUser.setOneToOneChannel(cursor.getString(cursor.getColumnIndex("one_to_one_channel")));
                    connectedUser.setPublicChannel(cursor.getString(cursor.getColumnIndex("public_channel")));
                    connectedUser.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_no")));
                    connectedUser.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // The stored integer flag becomes a boolean: any value above 0 counts as
                    // loaded.
                    connectedUser.setIsChatHistoryDownloaded(cursor.getInt(cursor.getColumnIndex("chat_history_loaded")) > 0);
                    connectedUser.setAge(cursor.getString(cursor.getColumnIndex("age")));
                    connectedUser.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                    // Set to true outright, since the query already restricted rows to is_gp_chat
                    // = 1.
                    connectedUser.setIsGpChatDoctor(true);


                }

                cursor.close();
            }

        }

        return connectedUser;

    }

    /**
     * Writes the image state and local path to every users row with this device_id. Nothing is
     * returned, so a device with no row is silently ignored.
     */
    public void updateUsersImageStateOnDeviceId(String deviceId, int imageDownloadState, String localImagePath){
        ContentResolver contentResolver = appContext.getContentResolver();

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            String where = "device_id = ? "; //both patient and doctors are stored in same table
            String[] selectionArgs = new String[1];
            selectionArgs[0] = deviceId;
            ContentValues contentValue = new ContentValues();
            contentValue.put("image_state",imageDownloadState);
            contentValue.put("image_local_url",localImagePath);
            contentResolver.update(
                    UserEntry.CONTENT_URI,
                    contentValue,
                    where,
                    selectionArgs
            );


        }

    }

    /**
     * Same update keyed on invite_id, for pending invites, which have no device id. The id arrives
     * here as a String, while deleteInviteFromDatabase takes an int.
     */
    public void updateUsersImageStateOnInviteId(String inviteId, int imageDownloadState, String localImagePath){
        ContentResolver contentResolver = appContext.getContentResolver();

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            String where = "invite_id = ? "; //both patient and doctors are stored in same table
            String[] selectionArgs = new String[1];
            selectionArgs[0] = inviteId;
            ContentValues contentValue = new ContentValues();
            contentValue.put("image_state",imageDownloadState);
            contentValue.put("image_local_url",localImagePath);
            contentResolver.update(
                    UserEntry.CONTENT_URI,
                    contentValue,
                    where,
                    selectionArgs
            );


        }

    }


    /**
     * Maps every stored column of the first users row with this device_id into a ConnectedUser. It
     * returns null when no row matches. There is no is_connected filter, so setConnected records
     * which kind of row was found.
     */
    public ConnectedUser getConnectedUserFromDeviceId(String deviceId){
        ContentResolver contentResolver = appContext.getContentResolver();
        ConnectedUser connectedUser = null;

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            String where = "device_id = ? "; //both patient and doctors are stored in same table
            String[] selectionArgs = new String[1];
            selectionArgs[0] = deviceId;

            Cursor cursor = contentResolver.query(
                    UserEntry.CONTENT_URI,
                    null,
                    where,
                    selectionArgs,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                connectedUser = new ConnectedUser();

                connectedUser.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                connectedUser.setAge(cursor.getString(cursor.getColumnIndex("age")));
                connectedUser.setOneToOneChannel(cursor.getString(cursor.getColumnIndex("one_to_one_channel")));
                // The device id comes from the argument, not from the row, since the two are equal
                // by the where clause.
                connectedUser.setDevice_id(deviceId);
                connectedUser.setIsGpChatDoctor(cursor.getInt(cursor.getColumnIndex("is_gp_chat")) > 0);
                // The same image_state column fills both a downloaded flag and the raw state
                // value.
                connectedUser.setIsImageDownloaded(cursor.getInt(cursor.getColumnIndex("image_state")) == UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED);
                connectedUser.setImageDownloadState(cursor.getInt(cursor.getColumnIndex("image_state")));
                connectedUser.setProfileImagePath(cursor.getString(cursor.getColumnIndex("image_server_url")));
                // The local file path goes into setProfileImageUrl, and the server URL went into
                // setProfileImagePath one line above.
                connectedUser.setProfileImageUrl(cursor.getString(cursor.getColumnIndex("image_local_url")));
                connectedUser.setPublicChannel(cursor.getString(cursor.getColumnIndex("public_channel")));
                connectedUser.setUserType(cursor.getInt(cursor.getColumnIndex("user_type")));
                connectedUser.setSpeciality(cursor.getString(cursor.getColumnIndex("speciality")));
                connectedUser.setName(cursor.getString(cursor.getColumnIndex("name")));
                connectedUser.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_no")));
                // The flag is set to 1 by updateDoctorProfile, so it stays false until that method
                // has run for this device.
                connectedUser.setProfileFetched(cursor.getInt(cursor.getColumnIndex("is_profile_fetched")) > 0);
                connectedUser.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                connectedUser.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                connectedUser.setAcademicPositions(cursor.getString(cursor.getColumnIndex("academic_positions")));
                connectedUser.setEducation(cursor.getString(cursor.getColumnIndex("education")));
                connectedUser.setAppointmentPhoneNumber(cursor.getString(cursor.getColumnIndex("appointment_phone_number")));
                connectedUser.setPatientCount(cursor.getInt(cursor.getColumnIndex("patient_count")));
                connectedUser.setInviteLinkForPatient(cursor.getString(cursor.getColumnIndex("invite_link_for_patient")));
                connectedUser.setConnected(cursor.getInt(cursor.getColumnIndex("is_connected")) > 0);
                connectedUser.setWorkplaces(cursor.getString(cursor.getColumnIndex("workplace")));
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return connectedUser;
    }


    /**
     * Deletes every users row with this invite_id. There is no is_connected filter, so any row
     * carrying that invite id is removed.
     */
    public void deleteInviteFromDatabase(int inviteId){
        ContentResolver contentResolver = appContext.getContentResolver();

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            String where = "invite_id = ? "; //both patient and doctors are stored in same table
            String[] selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(inviteId);
            contentResolver.delete(UserEntry.CONTENT_URI, where, selectionArgs);


        }

    }

    /**
     * Builds a map from set_item_key to set_item_value for one dropdown set. It returns null when
     * the cursor is null and an empty map when the set has no items. If a key occurs twice, the
     * later row's value replaces the earlier one.
     */
    public HashMap<Long,String> getDropdownEntryHashmap(int dropdownTypeId){
        ContentResolver contentResolver = appContext.getContentResolver();
        HashMap<Long, String> dropdownEntryHashmap = null;

        String where = "set_id=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(dropdownTypeId);
        Cursor dropDownItemCursor = contentResolver.query(DropdownSetItemEntry.CONTENT_URI,
                new String[]{"set_item_key","set_item_value"},
                where,selectionArgs,null);
        if(dropDownItemCursor != null){
            dropdownEntryHashmap = new HashMap<>();
            while(dropDownItemCursor.moveToNext()){
                long key = dropDownItemCursor.getLong(dropDownItemCursor.getColumnIndex("set_item_key"));
                String value = dropDownItemCursor.getString(dropDownItemCursor.getColumnIndex("set_item_value"));
                dropdownEntryHashmap.put(key,value);
            }

            dropDownItemCursor.close();
        }

        return dropdownEntryHashmap;
    }

    /**
     * Static and taking its own Context, so it does not depend on init having run. It gives one
     * entry per chat_state row, or null when the query returns no cursor.
     */
    public static List<UnreadMessageCount> getTotalUnreadChatMessagesCount(Context context)
    {
        List<UnreadMessageCount> unreadMessageCountsList;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor chatStateCursor = contentResolver.query(
                ChatStateEntry.CONTENT_URI,
                new String[]{
                        "device_id",
                        "unread_count"
                },
                null,
                null,
                null
        );

        if (chatStateCursor != null) {
            unreadMessageCountsList = new ArrayList<>();
            while(chatStateCursor.moveToNext())
            {
                UnreadMessageCount unreadMessageCounts = new UnreadMessageCount();
                // Columns are read by position, 0 for device_id and 1 for unread_count, in the
                // order of the projection above.
                unreadMessageCounts.deviceId = chatStateCursor.getString(0);
                unreadMessageCounts.unreadCount = chatStateCursor.getInt(1);
                unreadMessageCountsList.add(unreadMessageCounts);
            }

            chatStateCursor.close();
        }
        else {
            unreadMessageCountsList = null;
        }

        return unreadMessageCountsList;
    }

    public boolean isFirstChatEntryOfTheDayForDeviceId(long timestamp, String deviceId){
        ContentResolver contentResolver = appContext.getContentResolver();
        boolean isFirstChatEntryOfTheDay = false;

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{

            // Cuts the timestamp down to local midnight using the default time zone. A message at
            // 14:30, for example, gives 00:00 of that day as the start and, after adding one day,
            // 00:00 of the next day as the end. Adding a day also rolls correctly across month and
            // year ends.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long beginningOfDayTimestamp = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE,1);
            // The end of the day is used only by the update below, not by the lookup.
            long endOfDayTimestamp = calendar.getTimeInMillis();
            String whereChatEntry = "received_at_timestamp BETWEEN ? AND ? AND first_message_of_the_day=1 AND device_id=?";
            String[] selectionArgsChatEntry = new String[3];
            selectionArgsChatEntry[0] = beginningOfDayTimestamp + "";
            // The lookup's upper bound is the message's own timestamp, and BETWEEN includes both
            // ends. A flagged message at exactly this timestamp therefore counts as earlier.
            selectionArgsChatEntry[1] = timestamp + "";
            selectionArgsChatEntry[2] = deviceId;

            Cursor cursorChatEntry = contentResolver.query(
                    ChatEntry.CONTENT_URI,
                    new String[]{"_id", "received_at_timestamp", "data"},
                    whereChatEntry,
                    selectionArgsChatEntry,
                    null
            );

            if(cursorChatEntry != null){
                // True only when the query ran and found no message flagged
                // first_message_of_the_day earlier that day. A null resolver or cursor gives false.
                if(cursorChatEntry.getCount() == 0){
                    isFirstChatEntryOfTheDay = true;
                    // History comes newest page first: a later message of that day gives up its flag.
                    ContentValues notFirst = new ContentValues();
                    notFirst.put("first_message_of_the_day", 0);
                    // Reuses the same where text with new bounds, from timestamp up to next
                    // midnight, so the flag is cleared on every flagged message of this device in
                    // that range.
                    contentResolver.update(ChatEntry.CONTENT_URI, notFirst, whereChatEntry,
                            new String[]{timestamp + "", endOfDayTimestamp + "", deviceId});
                }
                cursorChatEntry.close();
            }
        }


        return isFirstChatEntryOfTheDay;
    }

    /**
     * Counts the pairs of users and chat_state rows, joined on device_id, whose
     * whole_history_loaded is still 0. It reads the database directly through MDDbHelper, not
     * through the resolver. It returns 0 when the cursor is null.
     */
    public int getNumberOfRemainingChats(){

        SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();

        // An inner join, so users without a chat_state row, such as pending invites, are never
        // counted.
        sqliteQueryBuilder.setTables("users INNER JOIN chat_state ON users.device_id = chat_state.device_id");

        Cursor cursor = sqliteQueryBuilder.query(
                MDDbHelper.getInstance(appContext).getReadableDatabase(),
                new String[]{"users.device_id", "one_to_one_channel", "is_gp_chat"},
                "whole_history_loaded = ?",
                new String[]{String.valueOf(0)},
                null,
                null,
                null
        );

        int noOfChats = 0;
        if(cursor != null)
        {
            noOfChats = cursor.getCount();
            cursor.close();
        }
        return noOfChats;
    }

    /**
     * Runs the same query as getNumberOfRemainingChats on an AsyncTask background thread and
     * requests history for every row found. The method returns as soon as the task is queued. The
     * resolver check only decides whether the task starts, since the query itself goes through
     * MDDbHelper.
     */
    public void syncRemainingChats()
    {
        ContentResolver contentResolver = appContext.getContentResolver();

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();

                    sqliteQueryBuilder.setTables("users INNER JOIN chat_state ON users.device_id = chat_state.device_id");

                    Cursor cursor = sqliteQueryBuilder.query(
                            MDDbHelper.getInstance(appContext).getReadableDatabase(),
                            new String[]{"users.device_id", "one_to_one_channel", "is_gp_chat"},
                            "whole_history_loaded = ?",
                            new String[]{String.valueOf(0)},
                            null,
                            null,
                            null
                    );

                    if(cursor != null)
                    {
                        if(cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                ConnectedUser connectedUser = new ConnectedUser();

                                // Columns are read by position in the projection's order: device
                                // id, one-to-one channel, then the is_gp_chat flag.
                                connectedUser.setDevice_id(cursor.getString(0));
                                connectedUser.setOneToOneChannel(cursor.getString(1));
                                // Any nonzero is_gp_chat counts as a GP chat doctor.
                                connectedUser.setIsGpChatDoctor(cursor.getShort(2) > 0);
                                // getPosition gives a 0-based index, the same numbering
                                // storePatientsOrDoctors passes for new connections.
                                PubnubManager.getInstance().fetchHistoryMessages(connectedUser, false, cursor.getPosition());
                            }
                        }
                        cursor.close();
                    }
                    return null;
                }
            }.execute();
        }
    }


    /**
     * Moves rows left in one status to the one below it. Chat rows go 2 to 1, 4 to 3 and 6 to 5.
     * Media sync goes 2 to 1 and 4 to 3, and both download states go 2 to 1, as does a user's image
     * state. Afterwards no row keeps any of the higher values.
     */
    public void resetUploadingAndDownloadingStatusOfMsgsToDefault() {
        ContentResolver contentResolver = appContext.getContentResolver();

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            //CHAT ENTRY
            ContentValues contentValues = new ContentValues();
            // Each update below matches rows holding one in-progress constant and writes a resting
            // constant in its place. An update that matches nothing simply changes no rows.
            contentValues.put("message_sync_status", ChatEntry.MESSAGE_SYNC_STATUS_IMAGE_NOT_UPLOADED_YET);
            String whereChatEntry = "message_sync_status=?";

            String[] selectionArgsChatEntry = new String[1];
            selectionArgsChatEntry[0] = String.valueOf(ChatEntry.MESSAGE_SYNC_STATUS_UPLOADING_IMAGE);
            contentResolver.update(
                    ChatEntry.CONTENT_URI,
                    contentValues,
                    whereChatEntry,
                    selectionArgsChatEntry
            );

            //MEDIA ENTRY
            ContentValues contentValuesMediaEntry = new ContentValues();
            contentValuesMediaEntry.put("media_sync_status", MediaEntry.MEDIA_SYNC_STATUS_MEDIA_NOT_UPLOADED_YET);
            String whereMediaEntry = "media_sync_status=?";

            String[] selectionArgsMediaEntry = new String[1];
            selectionArgsMediaEntry[0] = String.valueOf(MediaEntry.MEDIA_SYNC_STATUS_UPLOADING_MEDIA);
            contentResolver.update(
                    MediaEntry.CONTENT_URI,
                    contentValuesMediaEntry,
                    whereMediaEntry,
                    selectionArgsMediaEntry
            );


            //CHAT ENTRY
            ContentValues contentValuesUploadingFailed = new ContentValues();
            // Chat rows stuck syncing on the public channel go back to not synced on both
            // channels.
            contentValuesUploadingFailed.put("message_sync_status", ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
            String whereChatEntryUploadingFailed = "message_sync_status=?";

            String[] selectionArgsChatEntryUploadingFailed = new String[1];
            selectionArgsChatEntryUploadingFailed[0] = String.valueOf(ChatEntry.MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_PUBLIC_CHANNEL);
            contentResolver.update(
                    ChatEntry.CONTENT_URI,
                    contentValuesUploadingFailed,
                    whereChatEntryUploadingFailed,
                    selectionArgsChatEntryUploadingFailed
            );

            ContentValues contentValuesChatEntryStatusSix = new ContentValues();
            // Chat rows stuck syncing on the one-to-one channel go back to not synced on that
            // channel.
            contentValuesChatEntryStatusSix.put("message_sync_status", ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL);
            String whereChatEntryStatusSix = "message_sync_status=?";

            String[] selectionArgsChatEntryStatusSix = new String[1];
            selectionArgsChatEntryStatusSix[0] = String.valueOf(ChatEntry.MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL);
            contentResolver.update(
                    ChatEntry.CONTENT_URI,
                    contentValuesChatEntryStatusSix,
                    whereChatEntryStatusSix,
                    selectionArgsChatEntryStatusSix
            );


            //MEDIA ENTRY
            ContentValues contentValuesMediaEntryUploadingFailed = new ContentValues();
            // Media stuck while being added to a report goes back to MEDIA_UPLOADED, the status
            // getNonSyncedReports selects, so it is picked up again there.
            contentValuesMediaEntryUploadingFailed.put("media_sync_status", MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED);
            String whereMediaEntryUploadingFailed = "media_sync_status=?";

            String[] selectionArgsMediaEntryUploadingFailed = new String[1];
            selectionArgsMediaEntryUploadingFailed[0] = String.valueOf(MediaEntry.MEDIA_SYNC_STATUS_ADDING_TO_REPORT);
            contentResolver.update(
                    MDContract.MediaEntry.CONTENT_URI,
                    contentValuesMediaEntryUploadingFailed,
                    whereMediaEntryUploadingFailed,
                    selectionArgsMediaEntryUploadingFailed
            );

            ContentValues contentValuesMediaEntryMainMedia = new ContentValues();
            // A main-media download left STARTED is set back to NOT_STARTED. The thumbnail state
            // below is handled separately, so each is reset on its own.
            contentValuesMediaEntryMainMedia.put("media_main_download_state", MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);
            String whereMediaEntryMainMediaDownloading = "media_main_download_state=?";

            String[] selectionArgsMediaEntryMainMediaDownloading = new String[1];
            selectionArgsMediaEntryMainMediaDownloading[0] = String.valueOf(MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED);
            contentResolver.update(
                    MDContract.MediaEntry.CONTENT_URI,
                    contentValuesMediaEntryMainMedia,
                    whereMediaEntryMainMediaDownloading,
                    selectionArgsMediaEntryMainMediaDownloading
            );

            ContentValues contentValuesMediaEntryThumbMedia = new ContentValues();
            contentValuesMediaEntryThumbMedia.put("media_thumb_download_state", MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);
            String whereMediaEntryThumbMediaDownloading = "media_thumb_download_state=?";

            String[] selectionArgsMediaEntryThunbMediaDownloading = new String[1];
            selectionArgsMediaEntryThunbMediaDownloading[0] = String.valueOf(MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED);
            contentResolver.update(
                    MDContract.MediaEntry.CONTENT_URI,
                    contentValuesMediaEntryThumbMedia,
                    whereMediaEntryThumbMediaDownloading,
                    selectionArgsMediaEntryThunbMediaDownloading
            );

            // A user's image left downloading, e.g. after a failed request, is requested again.
            ContentValues contentValuesUserImage = new ContentValues();
            contentValuesUserImage.put("image_state", UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
            contentResolver.update(
                    UserEntry.CONTENT_URI,
                    contentValuesUserImage,
                    "image_state=?",
                    new String[]{String.valueOf(UserEntry.IMAGE_DOWNLOAD_STATE_STARTED)}
            );
        }
    }

    /**
     * Requests history for every connected user, whatever its whole_history_loaded value. Unlike
     * syncRemainingChats, it runs on the calling thread.
     */
    public void fetchAllUsersHistory()
    {
        ContentResolver contentResolver = appContext.getContentResolver();

        if(contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        }
        else{
            // Only connected users have a one-to-one channel; pending invites (is_connected=0) have
            // no history. This runs on the caller's thread.
            Cursor cursor = contentResolver.query(
                    UserEntry.CONTENT_URI,
                    new String[]{"device_id", "one_to_one_channel", "is_gp_chat"},
                    "is_connected=1",
                    null,
                    null
            );

            if(cursor != null)
            {
                if(cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ConnectedUser connectedUser = new ConnectedUser();

                        // Columns are read by position, following the projection order of
                        // device_id, one_to_one_channel and is_gp_chat.
                        connectedUser.setDevice_id(cursor.getString(0));
                        connectedUser.setOneToOneChannel(cursor.getString(1));
                        connectedUser.setIsGpChatDoctor(cursor.getShort(2) > 0);
                        // The position passed is the row's 0-based index in this cursor.
                        PubnubManager.getInstance().fetchHistoryMessages(connectedUser, false, cursor.getPosition());
                    }
                }
                cursor.close();
            }

        }
    }

    /**
     * Writes a fetched doctor profile onto the existing users row for deviceId and marks it
     * is_profile_fetched. If no such row exists, nothing is written, so no new row is created.
     */
    public void updateDoctorProfile(DoctorInfo doctorInfo, String deviceId){
        ContentResolver contentResolver = appContext.getContentResolver();

        String where = "device_id = ? "; //both patient and doctors are stored in same table
        String[] selectionArgs = new String[1];
        selectionArgs[0] = deviceId;

        Cursor cursor = contentResolver.query(
                UserEntry.CONTENT_URI,
                null,
                where,
                selectionArgs,
                null
        );

        if(cursor != null){
            if(cursor.getCount() > 0){
                // The cursor only confirms that the row exists; none of its columns are read.
                cursor.moveToFirst();
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_profile_fetched", 1);
                contentValues.put("location", doctorInfo.getLocation());
                contentValues.put("description", doctorInfo.getDescription());

                // List fields are joined with newlines and then trimmed. For example, ["A", "B"]
                // gives "A\nB". An empty list stores "", while a null list leaves the stored
                // column unchanged.
                String academicDetails = "";
                if(doctorInfo.getAcademicPositions() != null) {
                    for (String academicDetail : doctorInfo.getAcademicPositions()) {
                        academicDetails += academicDetail + "\n";
                    }
                    contentValues.put("academic_positions", academicDetails.trim());
                }

                String educationDetails = "";
                if(doctorInfo.getEducation() != null) {
                    for (String educationDetail : doctorInfo.getEducation()) {
                        educationDetails += educationDetail + "\n";
                    }
                    contentValues.put("education", educationDetails.trim());
                }

                contentValues.put("appointment_phone_number", doctorInfo.getAppointmentPhoneNumber());
                // Location, description, appointment phone and patient count are always written,
                // even when the server sends null for them.
                contentValues.put("patient_count", doctorInfo.getPatientCount());

                String workPlaces = "";
                if(doctorInfo.getWorkPlace() != null) {
                    for (String workPlace : doctorInfo.getWorkPlace()) {
                        workPlaces += workPlace + "\n";
                    }

                    contentValues.put("workplace", workPlaces.trim());
                }

                // The invite link is written, trimmed, only when it is non-empty, so an empty
                // value from the server keeps the stored link.
                if(!TextUtils.isEmpty(doctorInfo.getInviteLinkForPatient())){
                    contentValues.put("invite_link_for_patient", doctorInfo.getInviteLinkForPatient().trim());
                }

                contentResolver.update(UserEntry.CONTENT_URI, contentValues, where, selectionArgs);
            }

            // Closed on both paths, whether or not a row was found.
            cursor.close();
        }

    }


}
