/*
 * Defines the content URIs, MIME types, table names, column names and named code values for a
 * content provider whose tables hold chats, linked users, media, media parts, chat state and
 * dropdown items. Each nested entry class builds its CONTENT_URI by appending its path segment to
 * BASE_CONTENT_URI, and its static builders append more segments to that URI, such as a row id,
 * device id, timestamp or user type. Implementing BaseColumns gives every entry the standard _ID
 * and _COUNT column names. Integer and string constants sit next to the columns whose names they
 * echo, though nothing in this file binds a constant to a column.
 */
package com.obrolin.askadoctor.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the database.
 */
public class MDContract {

    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.  A convenient string to use for the
    // content authority is the package name for the app.
    public static final String CONTENT_AUTHORITY = "com.obrolin.askadoctor";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths (appended to base content URI for possible URI's)
    // For instance, content://com.obrolin.askadoctor/chats/ is a valid path for
    // looking at chats.
    public static final String PATH_CHAT = "chats";
    public static final String PATH_LINKED_USER = "users";
    public static final String PATH_MEDIA = "media";
    public static final String PATH_MEDIA_PART = "media_part";
    /**
     * This path and PATH_MEDIA_REPORT_TYPE have no entry class of their own; they reach a URI only
     * through the two top-level constants below.
     */
    public static final String PATH_MEDIA_BY_CHAT = "chat_media";
    public static final String PATH_CHAT_STATE = "chat_state";
    public static final String PATH_MEDIA_REPORT_TYPE = "media_report_type";
    public static final String PATH_DROPDOWN_LIST_ITEM = "dropdown_list_items";
    public static final Uri MEDIA_BY_CHAT_CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_MEDIA_BY_CHAT).build();
    public static final Uri MEDIA_WITH_REPORT_TYPE_CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_MEDIA_REPORT_TYPE).build();

    /* Inner class that defines the table contents */
    public static final class ChatEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHAT).build();

        /**
         * Resolves to vnd.android.cursor.dir/com.obrolin.askadoctor/chats for a set of rows.
         * The item type uses vnd.android.cursor.item for a single row.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CHAT;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CHAT;

        /**
         * Same string as PATH_CHAT, but SQL uses this constant and URIs use the path, so the two
         * must be changed independently.
         */
        public static final String TABLE_NAME = "chats";

        // Columns
        public static final String COLUMN_ACTUAL_TIMESTAMP = "actual_timestamp";
        public static final String COLUMN_RECEIVED_AT_TIMESTAMP = "received_at_timestamp";
        public static final String COLUMN_MESSAGE_TYPE = "message_type";
        public static final String COLUMN_FROM_ME = "from_me";
        public static final String COLUMN_DATA = "data";
        /**
         * The string "device_id" is reused by UserEntry and ChatStateEntry, and
         * buildChatByDeviceIdUri puts such a value into the URI path.
         */
        public static final String COLUMN_DEVICE_ID = "device_id";
        /**
         * Shares its naming with the MESSAGE_SYNC_STATUS_* constants below.
         */
        public static final String COLUMN_MESSAGE_SYNC_STATUS = "message_sync_status";
        public static final String COLUMN_MAIN_IMAGE_LOCAL_URL = "main_image_local_url";
        public static final String COLUMN_THUMB_IMAGE_LOCAL_URL = "thumb_image_local_url";
        public static final String COLUMN_MAIN_IMAGE_DOWNLOAD_STATE = "main_image_downloaded_state";
        public static final String COLUMN_THUMB_IMAGE_DOWNLOAD_STATE = "thumb_image_downloaded_state";
        public static final String COLUMN_IMAGE_UPLOAD_PERCENTAGE = "image_upload_percentage";
        public static final String COLUMN_DOCTOR_NAME = "doctor_name";
        public static final String COLUMN_DOCTOR_IMAGE_URL = "doctor_image_url";
        public static final String COLUMN_DOCTOR_CONSULT_COUNT = "doctor_consult_count";
        public static final String COLUMN_DOCTOR_LAST_REVIEW = "doctor_last_review";
        public static final String COLUMN_DOCTOR_RATING = "doctor_rating";
        /**
         * Same column strings "payment_id" and "amount" as ChatStateEntry.COLUMN_PAYMENT_ID and
         * COLUMN_AMOUNT.
         */
        public static final String COLUMN_PAYMENT_ID = "payment_id";
        public static final String COLUMN_AMOUNT = "amount";
        public static final String COLUMN_FIRST_MESSAGE_OF_THE_DAY = "first_message_of_the_day";
        /**
         * Same string "media_id" as MediaPartsEntry.COLUMN_MEDIA_ID.
         */
        public static final String COLUMN_MEDIA_ID = "media_id";

        /**
         * These values run 1 to 7 with no gaps and no repeats, so each stored integer maps back to
         * a single name.
         */
        public static final int MESSAGE_SYNC_STATUS_IMAGE_NOT_UPLOADED_YET = 1;
        public static final int MESSAGE_SYNC_STATUS_UPLOADING_IMAGE = 2;
        public static final int MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL = 3;
        public static final int MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_PUBLIC_CHANNEL = 4;
        public static final int MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL = 5;
        public static final int MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL = 6;
        public static final int MESSAGE_SYNC_STATUS_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL = 7;

        /**
         * Message types are grouped by hundreds: 300s payment, 400s invitation, 500s device lock,
         * 600s chat content, 800s GP chat. Values such as 602 and 604 have no name here, so a row
         * carrying them matches none of these constants.
         */
        public static final int MESSAGE_TYPE_TEXT = 600;
        public static final int MESSAGE_TYPE_MEDIA = 601;
        public static final int MESSAGE_TYPE_MANUAL_NOTIFICATION = 603;
        public static final int MESSAGE_TYPE_SMS = 605;
        /**
         * Invitation outcomes follow the invitation code by +1 (accepted, 401) and +2 (rejected,
         * 402).
         */
        public static final int MESSAGE_TYPE_INVITATION = 400;
        public static final int MESSAGE_TYPE_INVITATION_ACCEPTED = 401;
        public static final int MESSAGE_TYPE_INVITATION_REJECTED = 402;
        public static final int MESSAGE_TYPE_LOCK_DEVICE = 501;
        /**
         * Payment outcomes follow the request code by +1, +2 and +3: successful 301, failed 302,
         * cancelled 303.
         */
        public static final int MESSAGE_TYPE_PAYMENT_REQUEST = 300;
        public static final int MESSAGE_TYPE_PAYMENT_REQUEST_SUCCESSFUL = 301;
        public static final int MESSAGE_TYPE_PAYMENT_REQUEST_FAILED = 302;
        public static final int MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED = 303;
        /**
         * The three GP chat codes are consecutive: 800, 801, 802.
         */
        public static final int MESSAGE_TYPE_GP_CHAT_CLOSE = 800;
        public static final int MESSAGE_TYPE_DOCTOR_INFO_GP_CHAT = 801;
        public static final int MESSAGE_TYPE_CONSULT_CLOSE_GP_CHAT = 802;


        public static Uri buildChatUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * appendPath encodes the string as one segment: "abc" gives .../chats/abc. A device id
         * made only of digits gives a URI with the same shape as buildChatUri's.
         */
        public static Uri buildChatByDeviceIdUri(String deviceId) {
            return CONTENT_URI.buildUpon().appendPath(deviceId).build();
        }

        /**
         * Produces the same URI as buildChatUri for the same number: 42 gives .../chats/42 by
         * either route.
         */
        public static Uri buildChatByIdUri(long localId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(localId)).build();
        }

        /**
         * Appends two segments in order, device id first: ("abc", 1000) gives .../chats/abc/1000.
         */
        public static Uri buildChatByDeviceIdAndFromTimestampUri(String deviceId, long fromTimestamp) {
            return CONTENT_URI.buildUpon().appendPath(deviceId).appendPath(String.valueOf(fromTimestamp)).build();
        }
    }

    /* Inner class that defines the table contents */
    public static final class UserEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LINKED_USER).build();

        /**
         * Gives vnd.android.cursor.dir/com.obrolin.askadoctor/users for row sets; the item type
         * below uses vnd.android.cursor.item.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_LINKED_USER;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_LINKED_USER;

        public static final String TABLE_NAME = "users";

        // Columns
        public static final String COLUMN_DEVICE_ID = "device_id";
        public static final String COLUMN_PHONE_NO = "phone_no";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_AGE = "age";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_LOCATION = "location";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_PROFILE_IMAGE_LOCAL_URL = "image_local_url";
        public static final String COLUMN_PROFILE_IMAGE_SERVER_URL = "image_server_url";
        public static final String COLUMN_IMAGE_DOWNLOAD_STATE = "image_state";
        /**
         * Shares its naming with USER_TYPE_PATIENT and USER_TYPE_DOCTOR below.
         */
        public static final String COLUMN_USER_TYPE = "user_type";
        public static final String COLUMN_IS_CHAT_HISTORY_LOADED = "chat_history_loaded";
        public static final String COLUMN_INVITE_ID = "invite_id";
        public static final String COLUMN_INVITE_STATUS = "invite_status";
        public static final String COLUMN_INVITE_TYPE = "invite_type";
        public static final String COLUMN_SPECIALITY = "speciality";
        public static final String COLUMN_ACADEMIC_POSITIONS = "academic_positions";
        public static final String COLUMN_WORKPLACE = "workplace";
        public static final String COLUMN_IS_GP_CHAT = "is_gp_chat";
        public static final String COLUMN_EDUCATION = "education";
        public static final String COLUMN_PATIENT_COUNT = "patient_count";
        public static final String COLUMN_IS_CONNECTED = "is_connected";
        public static final String COLUMN_IS_PROFILE_FETCHED = "is_profile_fetched";
        public static final String COLUMN_ARCHIVED = "archived";
        public static final String COLUMN_APPOINTMENT_PHONE_NUMBER = "appointment_phone_number";
        public static final String COLUMN_INVITE_LINK_FOR_PATIENT = "invite_link_for_patient";
        public static final String COLUMN_PUBLIC_CHANNEL = "public_channel";
        public static final String COLUMN_ONE_TO_ONE_CHANNEL = "one_to_one_channel";
        public static final String COLUMN_LAST_MESSAGE_AT = "last_message_at";

        /**
         * Only 2 and 3 are named; there is no constant for 1.
         */
        public static final int USER_TYPE_PATIENT = 2;
        public static final int USER_TYPE_DOCTOR = 3;

        /**
         * Same values 1 to 3 as MediaEntry's MEDIA_DOWNLOAD_STATE_* constants.
         */
        public static final int IMAGE_DOWNLOAD_STATE_NOT_STARTED = 1;
        public static final int IMAGE_DOWNLOAD_STATE_STARTED = 2;
        public static final int IMAGE_DOWNLOAD_STATE_DOWNLOADED = 3;

        /**
         * Only 1 and 3 are named; no constant covers 2.
         */
        public static final int INVITE_TYPE_DOCTOR_INVITED_PATIENT = 1;
        public static final int INVITE_TYPE_PATIENT_INVITED_DOCTOR = 3;

        public static Uri buildLinkedUserUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Device id "abc" gives .../users/abc; an all-digit device id gives the same shape as
         * buildLinkedUserUri.
         */
        public static Uri buildLinkedUserByDeviceIdUri(String deviceId) {
            return CONTENT_URI.buildUpon().appendPath(deviceId).build();
        }

        /**
         * USER_TYPE_DOCTOR gives .../users/3, the same URI as buildLinkedUserUri(3) or
         * buildLinkedUserByDeviceIdUri("3"), so the shape alone does not say which meaning was
         * intended.
         */
        public static Uri buildPatientsOrDoctorsUri(int userType) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(userType)).build();
        }
    }

    /* Inner class that defines the table contents */
    public static final class MediaEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEDIA).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MEDIA;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MEDIA;

        /**
         * Differs from PATH_MEDIA by its trailing "s"; SQL must use this constant rather than the
         * path.
         */
        public static final String TABLE_NAME = "medias";

        // Columns
        public static final String COLUMN_HAS_THUMB = "has_thumb";
        public static final String COLUMN_MEDIA_NAME = "media_name";
        public static final String COLUMN_MEDIA_SIZE = "media_size";
        /**
         * The Java name says MIME type, but the stored column name is "media_type", so raw SQL
         * must use the string or this constant.
         */
        public static final String COLUMN_MEDIA_MIME_TYPE = "media_type";
        public static final String COLUMN_MEDIA_UUID = "media_uuid";
        public static final String COLUMN_REPORT_TYPE = "report_type";
        /**
         * The stored column name is "media_description", not "report_description".
         */
        public static final String COLUMN_REPORT_DESCRIPTION = "media_description";
        public static final String COLUMN_MEDIA_UPLOAD_PERCENTAGE = "media_upload_percentage";
        public static final String COLUMN_IS_REPORT = "is_report";
        public static final String COLUMN_REPORT_DATE = "report_date";
        public static final String COLUMN_MEDIA_SYNC_STATUS = "media_sync_status";
        /**
         * Together with COLUMN_TOTAL_PARTS this holds two counts; see
         * MediaPartsEntry.MEDIA_PART_BASIC_SIZE for the part size.
         */
        public static final String COLUMN_TOTAL_PARTS_UPLOADED = "total_parts_uploaded";
        public static final String COLUMN_TOTAL_PARTS = "total_parts";
        public static final String COLUMN_MAIN_MEDIA_LOCAL_PATH = "main_media_local_path";
        public static final String COLUMN_THUMB_MEDIA_LOCAL_PATH = "thumb_media_local_path";
        public static final String COLUMN_MAIN_MEDIA_DOWNLOAD_STATE = "media_main_download_state";
        public static final String COLUMN_THUMB_MEDIA_DOWNLOAD_STATE = "media_thumb_download_state";

        /**
         * Same values 1 to 3 as UserEntry's IMAGE_DOWNLOAD_STATE_* constants.
         */
        public static final int MEDIA_DOWNLOAD_STATE_NOT_STARTED = 1;
        public static final int MEDIA_DOWNLOAD_STATE_STARTED = 2;
        public static final int MEDIA_DOWNLOAD_STATE_DOWNLOADED = 3;

        /**
         * Values run 1 to 5 in the order of their names, with no gaps.
         */
        public static final int MEDIA_SYNC_STATUS_MEDIA_NOT_UPLOADED_YET = 1;
        public static final int MEDIA_SYNC_STATUS_UPLOADING_MEDIA = 2;
        public static final int MEDIA_SYNC_STATUS_MEDIA_UPLOADED = 3;
        public static final int MEDIA_SYNC_STATUS_ADDING_TO_REPORT = 4;
        public static final int MEDIA_SYNC_STATUS_ADDED_TO_REPORT = 5;

        public static Uri buildMediaUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    /* Inner class that defines the table contents */
    public static final class MediaPartsEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEDIA_PART).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MEDIA_PART;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MEDIA_PART;

        public static final String TABLE_NAME = "media_parts";

        /**
         * 1 << 16 is 65536. A 200000-byte payload fills three full parts (196608 bytes) plus a
         * 3392-byte remainder.
         */
        public static final int MEDIA_PART_BASIC_SIZE = 1 << 16; // 2^16 Byte == 64KB

        // Columns
        public static final String COLUMN_MEDIA_ID = "media_id";
        public static final String COLUMN_PART_NUMBER = "part_number";
        public static final String COLUMN_PART_SIZE = "part_size";
        public static final String COLUMN_IS_PART_UPLOADED = "is_part_uploaded";
        /**
         * Same Java name as ChatEntry.COLUMN_DATA but a different string ("part_data" against
         * "data"), so it must always be qualified by its class.
         */
        public static final String COLUMN_DATA = "part_data";

        public static Uri buildMediaPartUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Media id 7 gives .../media_part/7, the same URI as buildMediaPartUri(7).
         */
        public static Uri buildMediaPartByMediaIdUri(long mediaId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(mediaId)).build();
        }

    }

    public static final class ChatStateEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHAT_STATE).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CHAT_STATE;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CHAT_STATE;

        public static final String TABLE_NAME = "chat_state";

        // Columns
        public static final String COLUMN_DEVICE_ID = "device_id";
        /**
         * The Java name and the stored string differ ("history_loaded_start_timestamp"), so raw
         * SQL must use the string.
         */
        public static final String COLUMN_START_TIMESTAMP_OF_HISTORY_NEED_TO_BE_LOADED = "history_loaded_start_timestamp";
        public static final String COLUMN_LAST_UPDATED_AT = "last_updated_at";
        public static final String COLUMN_AMOUNT = "amount";
        public static final String COLUMN_PAYMENT_ID = "payment_id";
        public static final String COLUMN_WHOLE_HISTORY_LOADED = "whole_history_loaded";
        /**
         * Unlike the integer codes elsewhere, this column is paired with the string constants
         * below.
         */
        public static final String COLUMN_PAYMENT_STATE = "payment_state";
        public static final String COLUMN_UNREAD_COUNT = "unread_count";

        /**
         * These are compared as strings, so case and spelling must match exactly: "pending" or
         * "not_pending".
         */
        public static final String PAYMENT_STATE_PENDING = "pending";
        public static final String PAYMENT_STATE_NOT_PENDING = "not_pending";

        public static Uri buildChatStateUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Device id "abc" gives .../chat_state/abc; an all-digit device id gives the same shape as
         * buildChatStateUri.
         */
        public static Uri buildUnreadCountByDeviceIdUri(String deviceId) {
            return CONTENT_URI.buildUpon().appendPath(deviceId).build();
        }

    }

    /**
     * Its path and table name are the same string, "dropdown_list_items".
     */
    public static final class DropdownSetItemEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DROPDOWN_LIST_ITEM).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DROPDOWN_LIST_ITEM;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DROPDOWN_LIST_ITEM;

        public static final String TABLE_NAME = "dropdown_list_items";

        /**
         * Passed to buildDropdownSetItemByDropdownIdUri it gives .../dropdown_list_items/68.
         */
        public static final int REPORTS_TYPE_ID = 68;

        // Columns
        public static final String COLUMN_SET_ID = "set_id";
        /**
         * Each row stores one key and value pair under the set named by COLUMN_SET_ID.
         */
        public static final String COLUMN_SET_ITEM_KEY = "set_item_key";
        public static final String COLUMN_SET_ITEM_VALUE = "set_item_value";

        public static Uri buildDropdownSetItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Takes an int rather than a long; 68 gives .../dropdown_list_items/68, the same URI as
         * buildDropdownSetItemUri(68).
         */
        public static Uri buildDropdownSetItemByDropdownIdUri(int dropdownId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(dropdownId)).build();
        }

    }
}
