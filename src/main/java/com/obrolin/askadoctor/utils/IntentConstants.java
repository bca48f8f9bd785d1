/*
 * Holds the string keys and values that senders and receivers of intents and bundles must share;
 * an extra is only found when read under exactly the same string. The BUNDLE_EXTRA_KEY user fields
 * are filled by NotificationUtils when a chat notification opens IndexActivity.
 */
package com.obrolin.askadoctor.utils;

public class IntentConstants {
    /**
     * Key paired with the two values below, INTENT_EXTRA_VALUE_LOGIN and
     * INTENT_EXTRA_VALUE_SIGN_UP.
     */
    public static final String INTENT_EXTRA_KEY_TYPE_FROM_LANDING_TO_LOGIN_ACTIVITY = "type";
    public static final String INTENT_EXTRA_VALUE_LOGIN = "login";
    public static final String INTENT_EXTRA_VALUE_SIGN_UP = "sign_up";
    public static final String INTENT_EXTRA_SMS_DATA = "data";
    /**
     * An action string for a broadcast, not an extra key.
     */
    public static final String BROADCAST_ACTION_GOT_OTP = "got_otp";
    public static final String INTENT_EXTRA_MOBILE_NUMBER = "mobile_number";

    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "intent_from_notification";

    public static final String INTENT_EXTRA_MEDIA_PATH_FOR_ADD_TO_REPORT = "media_path_for_add_report_media_uploaded";
    public static final String INTENT_EXTRA_MEDIA_ID_FOR_ADD_TO_REPORT = "add_report_media_id";
    public static final String INTENT_EXTRA_MEDIA_ALREADY_UPLOADED_FOR_ADD_TO_REPORT     = "add_report_media_uploaded";

    public static final String INTENT_EXTRA_FROM_CHAT_TO_REPORT_LIST = "from_chat_to_report_list";
    public static final String INTENT_EXTRA_DEVICE_ID_FROM_CHAT_TO_REPORT_LIST = "device_id_from_chat_to_report_list";

    public static final String INTENT_EXTRA_DEVICE_ID = "device_id";

    /**
     * Key under which NotificationUtils stores the whole user Bundle as one extra;
     * INTENT_EXTRA_FROM_NOTIFICATION is set to true alongside it.
     */
    public static final String BUNDLE_EXTRA_FROM_NOTIFICATION = "bundle_from_notification";

    public static final String BUNDLE_EXTRA_KEY_HEADING = "heading";
    public static final String BUNDLE_EXTRA_KEY_CONTENT = "content";
    public static final String BUNDLE_EXTRA_KEY_TITLE = "title";

    /**
     * Its stored key text is message_id, so use the constant on both sides rather than retyping
     * the text.
     */
    public static final String BUNDLE_EXTRA_KEY_MEDIA_ID = "message_id";
    public static final String BUNDLE_EXTRA_KEY_MESSAGE_TIMESTAMP = "timestamp";
    public static final String BUNDLE_EXTRA_KEY_MESSAGE_FROM_DEVICE_ID = "from_device_id";
    public static final String BUNDLE_EXTRA_KEY_MESSAGE_TO_DEVICE_ID = "to_device_id";

    /**
     * These keys are capitalised, and Bundle keys are case-sensitive, so Device_id here and
     * device_id in INTENT_EXTRA_DEVICE_ID are different keys.
     */
    public static final String BUNDLE_EXTRA_KEY_DEVICE_ID = "Device_id";
    public static final String BUNDLE_EXTRA_KEY_AGE = "Age";
    public static final String BUNDLE_EXTRA_KEY_NOTES = "Notes";
    public static final String BUNDLE_EXTRA_KEY_PUBLIC_CHANNEL = "PublicChannel";
    public static final String BUNDLE_EXTRA_KEY_ONE_TO_ONE_CHANNEL = "OneToOneChannel";
    public static final String BUNDLE_EXTRA_KEY_GENDER = "Gender";
    public static final String BUNDLE_EXTRA_KEY_NAME = "Name";
    public static final String BUNDLE_EXTRA_KEY_PHONE_NUMBER = "PhoneNumber";
    public static final String BUNDLE_EXTRA_KEY_PROFILE_IMAGE_URL = "ProfileImageUrl";
    /**
     * Stored with putInt, so it must be read with getInt; the value is one of the
     * MDContract.UserEntry image download states.
     */
    public static final String BUNDLE_EXTRA_KEY_PROFILE_IMAGE_DOWNLOAD_STATE = "ProfileImageDownloadState";
    public static final String BUNDLE_EXTRA_KEY_PROFILE_IMAGE_PATH = "ProfileImagePath";
    public static final String BUNDLE_EXTRA_KEY_CHAT_HISTORY_DOWNLOADED = "chatHistoryDownloaded";
    public static final String BUNDLE_EXTRA_KEY_GP_CHAT_DOCTOR = "IsGpChatDoctor";
    /**
     * Values rather than keys; the text includes a space, so compare against these constants.
     */
    public static final String BUNDLE_EXTRA_VALUE_CHANGE_PIN = "Change PIN";
    public static final String BUNDLE_EXTRA_VALUE_CREATE_PIN = "Create PIN";
}
