/*
 * Holds string keys and a few stored values for shared preferences, gathered in one place so
 * writers and readers use the same spelling. There is no behaviour here, only constants, so
 * renaming a value changes which stored entry is read and orphans data already saved under the old
 * string.
 */
package com.obrolin.askadoctor.utils;

public class SharedPrefConstants {
    /**
     * Ends in .xml, unlike the other key names, and is the only constant here that names a
     * preferences file rather than an entry.
     */
    public static final String PERSISTENT_SHARED_PREFS = "persistent_prefs.xml";
    public static final String PRIVATE_CHANNEL_LAST_PUBNUB_TIMETOKEN = "private_channel_last_pubnub_timetoken";
    public static final String PRIVATE_CHANNEL_LAST_TIMESTAMP = "private_channel_last_timestamp";

    public static final String FETCHED_HISTORY_STATUS = "fetched_history_status";
    /**
     * This constant and the next are plain stored values ("fetched", "in_progress") rather than
     * keys, grouped under the status key above.
     */
    public static final String FETCHED_HISTORY_STATUS_FETCHED = "fetched";
    public static final String FETCHED_HISTORY_STATUS_IN_PROGRESS = "in_progress";

    public static final String FETCHED_HISTORY_POSITION = "fetched_history_position";
    public static final String APP_VERSION = "app_version";

    /**
     * Unlike the other keys, this one ends with an underscore.
     */
    public static final String COACH_MARKS = "coach_mark_";

    public static final String INVITE_ACCEPTED_NOTIFICATION_COUNT = "invite_accepted_notification";
    public static final String PAYMENT_REQUEST_NOTIFICATION_COUNT = "payment_notification_count";
    public static final String PAYMENT_CANCELLED_NOTIFICATION_COUNT = "payment_cancelled_count";
    public static final String INVITE_NOTIFICATION_COUNT = "invite_notification_count";

    public final static String  LAST_UPDATED_FORCE_UPGRADE_VERSION = "last_updated_force_upgrade_version";
    public final static String LAST_UPDATED_AVAILABLE_VERSION = "last_updated_available_version";
    public final static String LAST_UPDATED_AVAILABLE_SHOWN_AT_MILLIS = "last_update_available_shown_at";
}
