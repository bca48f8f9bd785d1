/*
 * Keeps one PubNub client for the app and moves chat data between it, the local content provider
 * and the REST service. processIncomingMessage stores each incoming message, with a flag that
 * tells live delivery apart from a history replay, and getAllMessages feeds it every message of
 * each history page it reads. Storing a message writes chat, chat-state, user and media rows, and
 * then raises sounds, notifications and analytics events. Outgoing messages are published first on
 * a public channel and then on a one-to-one channel, with each stage recorded in the message's
 * sync status so that syncNonSyncedMsgsWithServer can resume where a publish failed. Media
 * uploads, reports, payment confirmations and dropdown sets are retried through REST calls. init
 * must run before getInstance returns anything but null.
 */
package com.obrolin.askadoctor.pubnub;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.AddToReportRequestBody;
import com.obrolin.askadoctor.network.network_elements.AddToReportResponseBody;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.DropdownSetDifferentialResponsebody;
import com.obrolin.askadoctor.network.network_elements.DropdownSetItem;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.network.network_elements.SaveMedicalQueryAsReqBody;
import com.obrolin.askadoctor.network.network_elements.UploadFileInChunkRequestBody;
import com.obrolin.askadoctor.ui.activities.IndexActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.MyLifecycleHandler;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton: the constructor is private and init stores the instance in a static field, and the
 * methods below use the context and content resolver captured there.
 */
public class PubnubManager {

    /**
     * JSON keys of a chat message. MessageType, FromDeviceId, ToDeviceId, DisplayForSender,
     * DisplayForRecipient, MessageSource, Timestamp and Content sit at the top level. The keys
     * named INSIDE_CONTENT, and the media and report keys, are read from the nested Content
     * object. Lookups are case-sensitive, so displayText and inviteId must keep their lower-case
     * first letter.
     */
    public static final String KEY_MESSAGE_TYPE = "MessageType";
    public static final String KEY_DISPLAY_FOR_SENDER = "DisplayForSender";
    public static final String KEY_FROM_DEVICE_ID = "FromDeviceId";
    public static final String KEY_TO_DEVICE_ID = "ToDeviceId";
    public static final String KEY_DISPLAY_FOR_RECIPIENT = "DisplayForRecipient";
    public static final String KEY_MESSAGE_SOURCE = "MessageSource";
    public static final String KEY_DATA_INSIDE_CONTENT = "Data";
    public static final String KEY_CONTENT = "Content";
    public static final String KEY_DISPLAY_MESSAGE_INSIDE_CONTENT = "DisplayMessage";
    public static final String KEY_REQUEST_ID_INSIDE_CONTENT = "RequestId";
    public static final String KEY_AMOUNT_INSIDE_CONTENT = "Amount";
    public static final String KEY_MEDIA_UUID = "MediaUuid";
    public static final String KEY_MEDIA_SIZE = "MediaSize";
    public static final String KEY_MEDIA_TYPE = "MediaType";
    public static final String KEY_IS_REPORT = "IsReport";
    public static final String KEY_MEDIA_NAME = "MediaName";
    public static final String KEY_REPORT_TYPE = "ReportType";
    public static final String KEY_REPORT_DESCRIPTION = "ReportDescription";
    public static final String KEY_REPORT_DATE = "ReportDate";
    public static final String KEY_DOCTOR_NAME_INSIDE_CONTENT = "DoctorName";
    public static final String KEY_DOCTOR_LAST_REVIEW_INSIDE_CONTENT = "LastReview";
    public static final String KEY_DOCTOR_CONSULT_COUNT_INSIDE_CONTENT = "ConsultCount";
    public static final String KEY_DOCTOR_IMAGE_URL_INSIDE_CONTENT = "ImageUrl";
    public static final String KEY_DOCTOR_RATING_INSIDE_CONTENT = "Rating";
    public static final String KEY_TIMESTAMP = "Timestamp";
    public static final String KEY_DISPLAY_TEXT_INSIDE_CONTENT = "displayText";
    public static final String KEY_INVITE_ID_INSIDE_CONTENT = "inviteId";
    /**
     * MessageSource values. A missing MessageSource counts as normal, and SMS forces the message
     * into the SMS type and handles it like a history replay.
     */
    public static final int VALUE_MESSAGE_SOURCE_NORMAL = 0;
    public static final int VALUE_MESSAGE_SOURCE_SMS = 1;
    /**
     * Set by init and replaced on each later call; getInstance returns it, so it is null before
     * the first init.
     */
    private static PubnubManager pubnubManager;
    private static final String TAG = PubnubManager.class.getSimpleName();
    /**
     * Passed as the page count by fetchHistoryMessages: a count of 2 lets getAllMessages read at
     * most two pages, that is 100 messages.
     */
    private static final int MAXIMUM_RECURSION_OF_GET_HISTORY_SET = 2;
    /**
     * Page size asked of PubNub history. A page with fewer items than this marks the
     * conversation's whole history as loaded, and only a full page can lead to a further page.
     */
    private static final int MAXIMUM_SIZE_OF_SET_MESSAGES = 50;
    /**
     * Client built in the constructor; publishing, history reads and resubscribing all go through
     * it.
     */
    private Pubnub pubnub;
    /**
     * Context given to init, used for preferences, string resources, services and the application
     * object.
     */
    private Context context;
    /**
     * Resolver fetched once in the constructor and used for the queries and writes of this class,
     * apart from updateDropdownItemSet, which asks the context again.
     */
    private ContentResolver contentResolver;

    /**
     * Builds the client from the stored auth key and device id, so AppPreferences must already be
     * set up when init runs.
     */
    private PubnubManager(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
        String PUB_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
        String SUB_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
        // The system property askadoctor.pubnub ("host:port") points the client at a PubNub
        // stand-in on this machine, over plain HTTP.
        String origin = System.getProperty("askadoctor.pubnub");
        // The fifth argument turns SSL on, so SSL is on exactly when the system property is
        // absent. The cipher key makes the library encrypt what it publishes and decrypt what it
        // receives, and the secret key is left empty.
        pubnub = new Pubnub(PUB_KEY, SUB_KEY, "", "YOUR_PUBNUB_CIPHER_KEY", origin == null);
        if (origin != null) {
            pubnub.setCacheBusting(false);
            // The value is split at its last dot into origin and domain; for example "a.b:80"
            // gives origin "a" and domain "b:80". A value without a dot makes substring(0, -1)
            // throw.
            pubnub.setOrigin(origin.substring(0, origin.lastIndexOf('.')));
            pubnub.setDomain(origin.substring(origin.lastIndexOf('.') + 1));
        }
        // After a dropped connection the client resubscribes from the last timetoken it saw, so
        // messages sent in the meantime are still delivered.
        pubnub.setResumeOnReconnect(true);
        // The auth key goes with every request, and the UUID is this device's id, the same id that
        // processIncomingMessage compares against FromDeviceId and ToDeviceId.
        pubnub.setAuthKey(AppPreferences.getInstance().getAuthKeyMsg());
        pubnub.setUUID(AppPreferences.getInstance().getDeviceId());
        Log.e(TAG, "PubnubManager: deviceId - " + AppPreferences.getInstance().getDeviceId());
        Log.e(TAG, "PubnubManager: UUID - " + pubnub.getUUID());
    }

    /**
     * Each call builds a fresh manager with its own client and replaces the stored one.
     */
    public static void init(Context context) {
        pubnubManager = new PubnubManager(context);
    }

    /**
     * Returns null until init has run.
     */
    public static PubnubManager getInstance() {
        return pubnubManager;
    }

    /**
     * Initialises the singleton when it is missing, then starts PubnubService. Starting a service
     * that is already running only delivers the intent again, so repeated calls don't create a
     * second service.
     */
    public void startPubnub(Context context) {
        if (pubnubManager == null) {
            PubnubManager.init(context);
        }
        Intent intent = new Intent(context, PubnubService.class);
        context.startService(intent);
    }

    /**
     * Stops PubnubService; the client and the stored instance are left in place.
     */
    public void stopPubnub(Context context) {
        Intent intent = new Intent(context, PubnubService.class);
        context.stopService(intent);
    }

    /**
     * Drops the client's current connection and subscribes again to the same channels.
     */
    public void resetPubnub() {
        pubnub.disconnectAndResubscribe();
    }

    /**
     * Exposes the client for calls that this class does not wrap.
     */
    public Pubnub getPubnub() {
        return pubnub;
    }

    // synchronized: a catch-up runs once per subscribed channel, and a message must not be stored twice
    public synchronized void processIncomingMessage(Object msgObj, boolean subscribed) {

        // Takes one message object and stores it. With subscribed true the message counts as live:
        // its received time is the current app time, and it can raise the unread count, analytics
        // events, sounds and notifications. With false it is a history replay: times come from the
        // message and none of those side effects run.
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
            return;
        }

        // A message that is not a JSONObject throws ClassCastException, which the JSONException
        // handler at the end does not catch.
        JSONObject messageReceived = (JSONObject) msgObj;
        try {
            // These five keys are required. A missing one throws JSONException, which is caught at
            // the end, and the message is dropped before anything is written.
            int messageType = messageReceived.getInt(KEY_MESSAGE_TYPE);
            String fromDeviceId = messageReceived.getString(KEY_FROM_DEVICE_ID);
            String toDeviceId = messageReceived.getString(KEY_TO_DEVICE_ID);
            boolean displayForSender = messageReceived.getBoolean(KEY_DISPLAY_FOR_SENDER);
            boolean displayForRecipient = messageReceived.getBoolean(KEY_DISPLAY_FOR_RECIPIENT);
            int messageSource = VALUE_MESSAGE_SOURCE_NORMAL;
            if (messageReceived.has(KEY_MESSAGE_SOURCE)) {
                messageSource = messageReceived.getInt(KEY_MESSAGE_SOURCE);
            }
            // SMS messages are stored with the SMS type whatever their MessageType says. Because
            // subscribed is cleared, they neither raise the unread count nor notify, and they keep
            // their own timestamp as their received time.
            if (messageSource == VALUE_MESSAGE_SOURCE_SMS) {
                //regardless of what the message type here is, we will override it to show it in the sms section
                messageType = MDContract.ChatEntry.MESSAGE_TYPE_SMS;
                subscribed = false;
            }

            String  deviceId = "";
            // PubNub timetokens have 17 digits in units of 100 nanoseconds, so any value longer
            // than 13 digits is divided by 10000 to get milliseconds; for example
            // 14500000000000000 becomes 1450000000000. Values of 13 digits or fewer, such as the
            // millisecond timestamps that syncNonSyncedMsgsWithServer publishes, are kept as they
            // are.
            long messageTimestamp = messageReceived.getLong(KEY_TIMESTAMP);
            long actualTimestamp;
            if (String.valueOf(messageTimestamp).length() > 13) {
                messageTimestamp = messageTimestamp / 10000;
            }
            // actualTimestamp feeds received_at_timestamp, first_message_of_the_day,
            // last_updated_at and last_message_at. messageTimestamp stays the message's own time
            // and is the key used to find duplicates.
            if (subscribed) {
                actualTimestamp = ((MDApplication) context.getApplicationContext()).getCurrentTimeWithDiff();
            } else {
                actualTimestamp = messageTimestamp;
            }

            JSONObject jsonObjectContent = messageReceived.getJSONObject(KEY_CONTENT);

            ContentValues contentValuesChat = new ContentValues();
            ContentValues contentValuesMessageState = new ContentValues();
            String chat_state_where;
            String[] chat_state_where_args;
            String chatWhere;
            String[] chatWhereArgs;
            // The conversation is keyed by the other party's device id: the recipient for messages
            // this device sent, and the sender for messages it received. A message that the
            // relevant side should not display is dropped before any query runs.
            if (fromDeviceId.equals(AppPreferences.getInstance().getDeviceId())) {
                contentValuesChat.put("device_id", toDeviceId);
                deviceId = toDeviceId;
                contentValuesChat.put("from_me", 1);
                if (!displayForSender) {
                    return;
                }
            } else if (toDeviceId.equals(AppPreferences.getInstance().getDeviceId())) {
                contentValuesChat.put("device_id", fromDeviceId);
                deviceId = fromDeviceId;
                contentValuesChat.put("from_me", 0);
                if (!displayForRecipient) {
                    return;
                }
            }

            if (deviceId != null) {
                chat_state_where = "device_id=?";
                chat_state_where_args = new String[]{deviceId};
                // c holds this conversation's chat-state row, which keeps the unread count and the
                // latest payment request id and state.
                Cursor c = contentResolver.query(MDContract.ChatStateEntry.CONTENT_URI,
                        null, chat_state_where, chat_state_where_args,
                        "device_id");

                // A message with the same conversation, millisecond timestamp and type counts as
                // already stored. Its row is updated instead of inserted, so a message seen both
                // live and again through history yields one row. Two different messages of the
                // same type in the same millisecond also share one row.
                chatWhere = "device_id=? AND actual_timestamp=? AND message_type=?";
                chatWhereArgs = new String[]{
                        deviceId,
                        String.valueOf(messageTimestamp),
                        String.valueOf(messageType)};
                Cursor cChat = contentResolver.query(MDContract.ChatEntry.CONTENT_URI,
                        null, chatWhere, chatWhereArgs, "device_id");
                String data = "";
                // Everything stored here came through the server, so the row is marked as synced
                // on both channels, which keeps syncNonSyncedMsgsWithServer from publishing it
                // again.
                contentValuesChat.put("message_type", messageType);
                long mediaId = -1;
                contentValuesChat.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
                String mediaUuid = null;
                boolean isNewEntry = false;
                // Only a new row gets its timestamps and day marker; an update keeps the values
                // from the first time the message was stored.
                if (cChat != null && cChat.getCount() != 0) {
                    cChat.moveToFirst();
                } else {
                    isNewEntry = true;
                    contentValuesChat.put("actual_timestamp", messageTimestamp);
                    contentValuesChat.put("received_at_timestamp", actualTimestamp);
                    // This check runs before the message's own row is inserted below.
                    contentValuesChat.put("first_message_of_the_day",
                            DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(actualTimestamp, deviceId) ? 1 : 0);
                }
                contentValuesMessageState.put("device_id", deviceId);

                boolean isNewChatState = false;
                // Unread counting happens only for a live message that created a new row; for
                // example a stored count of 3 becomes 4. Replays and repeats leave unread_count
                // out of the values, so an update keeps the old count and a new state row is
                // inserted without one.
                contentValuesMessageState.put("last_updated_at", actualTimestamp);
                if (c != null && c.getCount() != 0) {
                    c.moveToFirst();
                    if (subscribed && isNewEntry) {
                        int unreadMsgCount = c.getInt(c.getColumnIndex("unread_count"));
                        contentValuesMessageState.put("unread_count", ++unreadMsgCount);
                    }
                } else {
                    if (subscribed && isNewEntry)
                        contentValuesMessageState.put("unread_count", 1);
                    isNewChatState = true;
                }

                // For a new message that is not an invitation, the user's last_message_at only
                // moves forward. A value already at or past actualTimestamp is left alone, so
                // replaying older history does not set it back.
                if (isNewEntry && messageType != MDContract.ChatEntry.MESSAGE_TYPE_INVITATION && messageType != MDContract.ChatEntry.MESSAGE_TYPE_INVITATION_ACCEPTED && messageType != MDContract.ChatEntry.MESSAGE_TYPE_INVITATION_REJECTED) {
                    String where = "device_id=?";
                    String[] whereArgs = new String[]{deviceId};
                    Cursor getLastTimestampCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI,
                            new String[]{"last_message_at"},
                            where,
                            whereArgs, null);
                    if (getLastTimestampCursor != null) {
                        if (getLastTimestampCursor.getCount() > 0) {
                            // moveToNext on a fresh cursor lands on its first row.
                            getLastTimestampCursor.moveToNext();
                            long lastUpdatedTimestamp = getLastTimestampCursor.getLong(0);
                            if (lastUpdatedTimestamp < actualTimestamp) {
                                ContentValues updateUserContentValues = new ContentValues();
                                updateUserContentValues.put("last_message_at", actualTimestamp);
                                contentResolver.update(MDContract.UserEntry.CONTENT_URI,
                                        updateUserContentValues,
                                        where,
                                        whereArgs);
                            }
                        }
                        getLastTimestampCursor.close();
                    }
                }
                Log.i(TAG, "Received message with message type : " + messageType);
                // This switch fills the row's data and the columns for its type. A break without
                // setting data still lets the row be written after the switch.
                switch (messageType) {

                    case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST: {
                        int paymentIdAlreadyPresentInDatabase;
                        // A payment request is recorded only when this conversation already has a
                        // state row. Without one the switch is left, and the chat row is written
                        // without payment fields.
                        if (c != null && c.getCount() > 0) {
                            paymentIdAlreadyPresentInDatabase = c.getInt(c.getColumnIndex("payment_id"));
                        } else {
                            break;
                        }
                        int newPaymentId = jsonObjectContent.getInt(KEY_REQUEST_ID_INSIDE_CONTENT);
                        // Request ids must grow. With a stored id of 7, an incoming 7 or 5 changes
                        // nothing, while 8 is recorded as a new pending request, so a replayed or
                        // repeated request does not reopen a settled payment.
                        if (paymentIdAlreadyPresentInDatabase >= newPaymentId) {
                            break;
                        }

                        int amount = jsonObjectContent.getInt(KEY_AMOUNT_INSIDE_CONTENT);
                        data = jsonObjectContent.optString(KEY_DISPLAY_MESSAGE_INSIDE_CONTENT);
                        contentValuesChat.put("data", data);
                        contentValuesChat.put("payment_id", newPaymentId);
                        contentValuesChat.put("amount", amount);
                        Log.i(TAG, "creating payment request with id " + newPaymentId + " and amount " + amount);

                        // The state row tracks the latest request and keeps it pending until a
                        // success, cancel or close message clears it.
                        contentValuesMessageState.put("payment_state", "pending");
                        contentValuesMessageState.put("payment_id", newPaymentId);
                        contentValuesMessageState.put("amount", amount);

                        // Analytics fire only for live messages, so history replays are not
                        // counted.
                        if (subscribed) {
                            trackMPPaymentRequestEvent(deviceId, newPaymentId, amount);
                        }
                        break;
                    }

                    case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_SUCCESSFUL: {
                        int requestId = jsonObjectContent.getInt(KEY_REQUEST_ID_INSIDE_CONTENT);
                        int amount = jsonObjectContent.getInt(KEY_AMOUNT_INSIDE_CONTENT);
                        data = jsonObjectContent.optString(KEY_DISPLAY_MESSAGE_INSIDE_CONTENT);
                        contentValuesChat.put("data", data);
                        // payment_id and amount go into both the chat row and the state row, so
                        // the state reflects the latest settled request.
                        contentValuesChat.put("payment_id", (jsonObjectContent.getInt(KEY_REQUEST_ID_INSIDE_CONTENT)));
                        contentValuesChat.put("amount", jsonObjectContent.getInt(KEY_AMOUNT_INSIDE_CONTENT));

                        contentValuesMessageState.put("payment_state", "not_pending");
                        Log.i(TAG, "Successful payment request with id " + requestId + " and amount " + amount);
                        contentValuesMessageState.put("payment_id", requestId);
                        contentValuesMessageState.put("amount", amount);
                        if (subscribed) {
                            trackMPPaymentSuccessfulEvent(deviceId, requestId, amount);
                        }
                        // When the recipient is the GP chat doctor stored in the database, the
                        // flag that allows a new medical question is set to true.
                        if (toDeviceId.equals(DBUtils.getInstance().getGPChatDoctorFromDB().getDevice_id())) {
                            Log.i(TAG, "setting can ask medical questions to true");
                            AppPreferences.getInstance().setCanAskMedicalQuestion(true);
                        }
                        break;
                    }

                    case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED: {
                        int requestId = jsonObjectContent.getInt(KEY_REQUEST_ID_INSIDE_CONTENT);
                        // A cancellation is applied only when some chat-state row holds this
                        // request id. Otherwise nothing is set and the row is written without
                        // payment fields.
                        Cursor paymentCursor = contentResolver.query(MDContract.ChatStateEntry.CONTENT_URI,
                                new String[]{"payment_state"},
                                "payment_id = ?",
                                new String[]{String.valueOf(requestId)},
                                null);
                        if (paymentCursor != null) {
                            if (paymentCursor.moveToNext()) {
                                // The amount comes from the stored request, not from the message.
                                int amount = DBUtils.getInstance().getAmountFromRequestId(requestId);
                                data = jsonObjectContent.optString(KEY_DISPLAY_MESSAGE_INSIDE_CONTENT);
                                contentValuesChat.put("data", data);
                                contentValuesChat.put("payment_id", (jsonObjectContent.getInt(KEY_REQUEST_ID_INSIDE_CONTENT)));
                                contentValuesChat.put("amount", amount);

                                contentValuesMessageState.put("payment_state", "not_pending");
                                Log.i(TAG, "Cancelling payment request with id " + requestId + " and amount " + amount);
                                contentValuesMessageState.put("payment_id", requestId);
                                contentValuesMessageState.put("amount", amount);
                                if (subscribed) {
                                    trackMPPaymentCancelledEvent(deviceId, requestId, amount);
                                }
                                if (toDeviceId.equals(DBUtils.getInstance().getGPChatDoctorFromDB().getDevice_id())) {
                                    Log.i(TAG, "setting can ask medical questions to true");
                                    AppPreferences.getInstance().setCanAskMedicalQuestion(true);
                                }
                            }
                            paymentCursor.close();
                        }
                        break;
                    }
                    // Invitation messages store no data. For a live one the doctor list is
                    // reloaded from the server, and the invite is counted both as an event and in
                    // incremental profile counters.
                    case MDContract.ChatEntry.MESSAGE_TYPE_INVITATION:
                        if (subscribed) {
                            reloadDoctorList();
                            List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
                            mixpanelPropertyList.add(new MixpanelProperty(
                                    "invite_code",
                                    jsonObjectContent.getString(KEY_INVITE_ID_INSIDE_CONTENT),
                                    MixpanelProperty.DATATYPE_STRING,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelPropertyList.add(new MixpanelProperty(
                                    "invite_type",
                                    "doctor",
                                    MixpanelProperty.DATATYPE_DOUBLE,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            MixPanelUtils.getInstance().trackEvent("invite_received", mixpanelPropertyList);

                            List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
                            mixpanelProfileProperties.add(new MixpanelProperty(
                                    "doctor_invite_received_count",
                                    1,
                                    MixpanelProperty.DATATYPE_INTEGER,
                                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
                            ));
                            mixpanelProfileProperties.add(new MixpanelProperty(
                                    "doctor_invite_pending_count",
                                    1,
                                    MixpanelProperty.DATATYPE_INTEGER,
                                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
                            ));
                            MixPanelUtils.getInstance().setProfileProperties(mixpanelProfileProperties);
                        }
                        break;
                    // A live acceptance reloads the doctor list and counts the accepted invite the
                    // same way.
                    case MDContract.ChatEntry.MESSAGE_TYPE_INVITATION_ACCEPTED:
                        if (subscribed) {
                            reloadDoctorList();
                            List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
                            mixpanelPropertyList.add(new MixpanelProperty(
                                    "invite_code",
                                    jsonObjectContent.getString(KEY_INVITE_ID_INSIDE_CONTENT),
                                    MixpanelProperty.DATATYPE_STRING,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelPropertyList.add(new MixpanelProperty(
                                    "invite_type",
                                    "doctor",
                                    MixpanelProperty.DATATYPE_DOUBLE,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            MixPanelUtils.getInstance().trackEvent("invite_sent_and_accepted", mixpanelPropertyList);
                            List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
                            mixpanelProfileProperties.add(new MixpanelProperty(
                                    "invite_sent_to_doctor_and_accepted_count",
                                    1,
                                    MixpanelProperty.DATATYPE_INTEGER,
                                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
                            ));
                            MixPanelUtils.getInstance().setProfileProperties(mixpanelProfileProperties);
                        }
                        break;
                    // Text and SMS messages need Data in Content; without it the JSONException
                    // drops the whole message.
                    case MDContract.ChatEntry.MESSAGE_TYPE_TEXT:
                    case MDContract.ChatEntry.MESSAGE_TYPE_SMS:
                        data = jsonObjectContent.getString(KEY_DATA_INSIDE_CONTENT);
                        contentValuesChat.put("data", data);
                        break;

                    case MDContract.ChatEntry.MESSAGE_TYPE_MEDIA: {
                        JSONObject object = jsonObjectContent;

                        ContentValues contentValuesMedia = new ContentValues();
                        // The uuid is read from Data first and from MediaUuid as a fallback;
                        // syncNonSyncedMsgsWithServer sends both keys with the same value.
                        if (object.has(KEY_DATA_INSIDE_CONTENT)) {
                            mediaUuid = object.optString(KEY_DATA_INSIDE_CONTENT);
                        } else if (object.has(KEY_MEDIA_UUID)) {
                            mediaUuid = object.optString(KEY_MEDIA_UUID);
                        }

                        // With neither key present the message is dropped. The two cursors are
                        // closed here because this return skips the closing code after the switch.
                        if (mediaUuid == null) {
                            if (c != null) {
                                c.close();
                            }
                            if (cChat != null) {
                                cChat.close();
                            }
                            return;
                        }

                        String mediaWhereClause = "media_uuid=?";
                        String[] whereArgs = new String[]{mediaUuid};
                        Cursor mediaCursor = contentResolver.query(MDContract.MediaEntry.CONTENT_URI,
                                new String[]{"_id", "is_report"}, mediaWhereClause, whereArgs, null);
                        boolean mediaAlreadyPresent = false;
                        // An existing media row becomes a report only when it is not one yet,
                        // taking the report fields from Content; a row that is already a report
                        // keeps its fields. A new row also gets size and type, and gets report
                        // fields only when IsReport is true.
                        if (mediaCursor != null) {
                            if (mediaCursor.moveToNext()) {
                                mediaAlreadyPresent = true;
                                mediaId = mediaCursor.getLong(mediaCursor.getColumnIndex("_id"));
                                boolean isReport = mediaCursor.getInt(mediaCursor.getColumnIndex("is_report")) > 0;
                                if (!isReport) {
                                    if (object.optBoolean(KEY_IS_REPORT)) {
                                        contentValuesMedia.put("is_report", true);
                                        contentValuesMedia.put("media_name", object.optString(KEY_MEDIA_NAME));
                                        contentValuesMedia.put("report_type", object.optLong(KEY_REPORT_TYPE));
                                        contentValuesMedia.put("report_date", object.optLong(KEY_REPORT_DATE));
                                        contentValuesMedia.put("media_description", object.optString(KEY_REPORT_DESCRIPTION));
                                        contentValuesMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT);
                                    } else {
                                        contentValuesMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED);
                                    }
                                }
                            } else {
                                if (object.optBoolean(KEY_IS_REPORT)) {
                                    contentValuesMedia.put("is_report", true);
                                    contentValuesMedia.put("media_name", object.optString(KEY_MEDIA_NAME));
                                    contentValuesMedia.put("report_type", object.optLong(KEY_REPORT_TYPE));
                                    contentValuesMedia.put("report_date", object.optLong(KEY_REPORT_DATE));
                                    contentValuesMedia.put("media_description", object.optString(KEY_REPORT_DESCRIPTION));
                                    contentValuesMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT);
                                } else {
                                    contentValuesMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED);
                                }

                                contentValuesMedia.put("media_size", object.optInt(KEY_MEDIA_SIZE));
                                contentValuesMedia.put("media_type", object.optString(KEY_MEDIA_TYPE));
                            }
                            mediaCursor.close();
                        }
                        contentValuesMedia.put("media_uuid", mediaUuid);

                        // thumbnail and main media are both stored as not yet downloaded; the thumbnail is fetched right away
                        contentValuesMedia.put("media_thumb_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);
                        contentValuesMedia.put("media_main_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);

                        // Updating by _id keeps the existing media id, while an insert takes the
                        // new id from the returned row URI.
                        if (mediaAlreadyPresent) {
                            contentResolver.update(MDContract.MediaEntry.CONTENT_URI,
                                    contentValuesMedia,
                                    "_id=?",
                                    new String[]{String.valueOf(mediaId)});
                        } else {
                            Uri uri = contentResolver.insert(MDContract.MediaEntry.CONTENT_URI, contentValuesMedia);
                            mediaId = ContentUris.parseId(uri);
                        }
                        // Both download states are reset on every pass, so a replayed media
                        // message marks the thumbnail as started and requests it again. The media
                        // id and uuid then go into the chat row's media_id and data.
                        DBUtils.getInstance().setMediaDownloadState(mediaId, true, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED, null);
                        MediaUtils.getInstance().downloadMediaFromServer(mediaId, mediaUuid, true);
                        contentValuesChat.put("data", mediaUuid);
                        contentValuesChat.put("media_id", mediaId);
                        break;
                    }
                    // Closing a GP chat clears any pending payment in the state row and allows a
                    // new medical question; no data is stored for the message.
                    case MDContract.ChatEntry.MESSAGE_TYPE_GP_CHAT_CLOSE:
                    case MDContract.ChatEntry.MESSAGE_TYPE_CONSULT_CLOSE_GP_CHAT:
                        contentValuesMessageState.put("payment_state", "not_pending");
                        Log.i(TAG, "setting can ask medical questions to true");
                        AppPreferences.getInstance().setCanAskMedicalQuestion(true);
                        break;
                    // All six doctor fields are required; a missing one drops the message through
                    // the JSONException handler.
                    case MDContract.ChatEntry.MESSAGE_TYPE_DOCTOR_INFO_GP_CHAT:
                        data = jsonObjectContent.getString(KEY_DISPLAY_MESSAGE_INSIDE_CONTENT);
                        String doctorName = jsonObjectContent.getString(KEY_DOCTOR_NAME_INSIDE_CONTENT);
                        String doctorLastReview = jsonObjectContent.getString(KEY_DOCTOR_LAST_REVIEW_INSIDE_CONTENT);
                        int doctorConsultCount = jsonObjectContent.getInt(KEY_DOCTOR_CONSULT_COUNT_INSIDE_CONTENT);
                        String doctorImageUrl = jsonObjectContent.getString(KEY_DOCTOR_IMAGE_URL_INSIDE_CONTENT);
                        double doctorRating = jsonObjectContent.getDouble(KEY_DOCTOR_RATING_INSIDE_CONTENT);
                        contentValuesChat.put("data", data);
                        contentValuesChat.put("doctor_name", doctorName);
                        contentValuesChat.put("doctor_last_review", doctorLastReview);
                        contentValuesChat.put("doctor_consult_count", doctorConsultCount);
                        contentValuesChat.put("doctor_image_url", doctorImageUrl);
                        contentValuesChat.put("doctor_rating", doctorRating);
                        // This notification fires only when the app is in the background and the
                        // message is both live and new.
                        if (!MyLifecycleHandler.isApplicationInForeground() && subscribed && isNewEntry) {
                            NotificationUtils.getInstance().showChatNotification(
                                    DBUtils.getInstance()
                                            .getConnectedUserFromDeviceId(deviceId)
                                    , NotificationUtils.CHAT_NOTIFICATION_ID
                            );
                        }
                        break;
                    default:
                        // Any other type stores its whole Content object, serialised with Gson, as
                        // data.
                        contentValuesChat.put("data", new Gson().toJson(jsonObjectContent));
                        break;
                }
                // Cursors are closed before the writes below, since the values they supplied have
                // already been copied out.
                if (cChat != null) {
                    cChat.close();
                }


                if (c != null) {
                    c.close();
                }

                // The state row is inserted when the query found none, and otherwise updated by
                // device_id.
                if (isNewChatState) {
                    contentResolver.insert(MDContract.ChatStateEntry.CONTENT_URI, contentValuesMessageState);
                } else {
                    contentResolver.update(MDContract.ChatStateEntry.CONTENT_URI,
                            contentValuesMessageState,
                            chat_state_where,
                            chat_state_where_args);
                }

                // Only a new row is inserted. Live new messages notify the chat listeners, and the
                // media listeners too for media, while invitations notify the user listeners
                // instead. A repeated message updates its existing row through the duplicate key
                // and notifies nothing here.
                if (isNewEntry) {
                    contentResolver.insert(MDContract.ChatEntry.CONTENT_URI, contentValuesChat);
                    if (subscribed) {
                        if (messageType != MDContract.ChatEntry.MESSAGE_TYPE_INVITATION_ACCEPTED && messageType != MDContract.ChatEntry.MESSAGE_TYPE_INVITATION) {
                            ((MDApplication) context.getApplicationContext()).notifyDatasetChanged("chat");
                            if (messageType == MDContract.ChatEntry.MESSAGE_TYPE_MEDIA) {
                                ((MDApplication) context.getApplicationContext()).notifyDatasetChanged("media");
                            }
                        } else {
                            ((MDApplication) context.getApplicationContext()).notifyDatasetChanged("user");
                        }
                    }
                } else {
                    contentResolver.update(MDContract.ChatEntry.CONTENT_URI,
                            contentValuesChat,
                            chatWhere,
                            chatWhereArgs);
                }
                // The null-named preferences file, shared with the history code below, holds the
                // payment notification counters.
                SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
                // The user is looked up after the writes, and the second switch decides on sound
                // and notifications.
                ConnectedUser connectedUser = DBUtils.getInstance().getConnectedUserFromDeviceId(deviceId);
                String currentChatDeviceId = MDApplication.getCurrentChatDeviceId();
                switch (messageType) {

                    case MDContract.ChatEntry.MESSAGE_TYPE_TEXT:
                    case MDContract.ChatEntry.MESSAGE_TYPE_MEDIA:
                        // For conversations that are not with the GP chat doctor: when the open
                        // chat is this user's, the tune plays and no notification appears; a
                        // replay or a repeated message does neither; otherwise a chat notification
                        // is shown.
                        if (!connectedUser.isGpChatDoctor()) {
                            if((!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) || !subscribed || !isNewEntry) {
                                if (!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) {
                                    playNewMessageTune();
                                }
                                break;
                            }
                            NotificationUtils.getInstance().showChatNotification(
                                    connectedUser
                                    , NotificationUtils.CHAT_NOTIFICATION_ID
                            );
                        }
                        break;
                    case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST: {
                        if (!connectedUser.isGpChatDoctor()) {
                            if((!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) || !subscribed || !isNewEntry) {
                                if (!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) {
                                    playNewMessageTune();
                                }
                                break;
                            }
                            // The pending payment counter decides the text. Going from 0 to 1
                            // shows a notification naming the user, while 1 to 2 or beyond shows a
                            // summary such as "2 consultation fees pending". Both use the same
                            // notification id, so the newer one replaces the older.
                            int NotificationCount = prefs.getInt("payment_notification_count", 0);
                            prefs.edit().putInt("payment_notification_count", ++NotificationCount).apply();
                            Intent i = new Intent(context, IndexActivity.class);
                            if (NotificationCount == 1) {
                                // The bundle copies the connected user's fields under the keys
                                // that IndexActivity receives along with intent_from_notification.
                                Bundle mBundle = new Bundle();
                                mBundle.putString("Device_id", connectedUser.getDevice_id());
                                mBundle.putString("Age", connectedUser.getAge());
                                mBundle.putString("Gender", connectedUser.getGender());
                                mBundle.putString("Notes", connectedUser.getNotes());
                                mBundle.putString("PublicChannel", connectedUser.getPublicChannel());
                                mBundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
                                mBundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
                                mBundle.putString("Name", connectedUser.getName());
                                mBundle.putString("PhoneNumber", connectedUser.getPhoneNumber());
                                mBundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                                mBundle.putInt("ProfileImageDownloadState", connectedUser.isImageDownloaded() ? MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED : MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
                                mBundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                                mBundle.putBoolean("chatHistoryDownloaded", connectedUser.isChatHistoryDownloaded());
                                mBundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
                                i.putExtra("bundle_from_notification", mBundle);
                                i.putExtra("intent_from_notification", true);
                                // NEW_TASK together with CLEAR_TASK starts IndexActivity in a
                                // fresh task, dropping the activities already on it.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                NotificationUtils.getInstance().showNotification(
                                        connectedUser.getName(),
                                        context.getString(R.string.notification_payment_request),
                                        i,
                                        NotificationUtils.PAYMENT_REQUEST_NOTIFICATION_ID
                                );
                            } else {
                                // The summary reuses the bare intent, so it opens IndexActivity
                                // without the notification extras.
                                NotificationUtils.getInstance().showNotification(
                                        context.getString(R.string.app_name),
                                        NotificationCount + " consultation fees pending",
                                        i,
                                        NotificationUtils.PAYMENT_REQUEST_NOTIFICATION_ID
                                );
                            }
                        }
                        break;
                    }
                    case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED: {
                        if (connectedUser.isGpChatDoctor()) {
                            if((!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) || !subscribed || !isNewEntry) {
                                if (!TextUtils.isEmpty(currentChatDeviceId) && currentChatDeviceId.equals(connectedUser.getDevice_id())) {
                                    playNewMessageTune();
                                }
                                break;
                            }
                            // Each cancellation raises the cancelled counter and lowers the
                            // pending one, which stops at 0: a pending count of 2 becomes 1, while
                            // 0 stays 0. The first cancellation shows a notification for the user,
                            // and later ones show a count such as "3 consultation fees cancelled".
                            int NotificationCount = prefs.getInt("payment_cancelled_count", 0);
                            prefs.edit().putInt("payment_cancelled_count", ++NotificationCount).apply();

                            int pendingPayments = prefs.getInt("payment_notification_count", 0);
                            if (pendingPayments > 0) {
                                prefs.edit().putInt("payment_notification_count", --pendingPayments).apply();
                            }

                            Intent i = new Intent(context, IndexActivity.class);

                            if (NotificationCount == 1) {
                                Bundle mBundle = new Bundle();
                                mBundle.putString("Device_id", connectedUser.getDevice_id());
                                mBundle.putString("Age", connectedUser.getAge());
                                mBundle.putString("Gender", connectedUser.getGender());
                                mBundle.putString("Notes", connectedUser.getNotes());
                                mBundle.putString("PublicChannel", connectedUser.getPublicChannel());
                                mBundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
                                mBundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
                                mBundle.putString("Name", connectedUser.getName());
                                mBundle.putString("PhoneNumber", connectedUser.getPhoneNumber());
                                mBundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                                mBundle.putInt("ProfileImageDownloadState", connectedUser.isImageDownloaded() ? MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED : MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
                                mBundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                                mBundle.putBoolean("chatHistoryDownloaded", connectedUser.isChatHistoryDownloaded());
                                mBundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
                                i.putExtra("bundle_from_notification", mBundle);
                                i.putExtra("intent_from_notification", true);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                NotificationUtils.getInstance().showNotification(
                                        connectedUser.getName(),
                                        context.getString(R.string.notification_payment_cancelled),
                                        i,
                                        NotificationUtils.PAYMENT_CANCELLED_NOTIFICATION_ID
                                );
                            } else {
                                NotificationUtils.getInstance().showNotification(
                                        context.getString(R.string.app_name),
                                        NotificationCount + " consultation fees cancelled",
                                        i,
                                        NotificationUtils.PAYMENT_CANCELLED_NOTIFICATION_ID
                                );
                            }
                        }
                        break;
                    }
                    case MDContract.ChatEntry.MESSAGE_TYPE_INVITATION_ACCEPTED:
                        // A live new acceptance shows its displayText, and a missing displayText
                        // is only logged because the message is already stored. In every other
                        // case the user listeners are notified.
                        if (subscribed && isNewEntry) {
                            try {
                                NotificationUtils.getInstance().showNotification(
                                        context.getString(R.string.app_name),
                                        jsonObjectContent.getString(KEY_DISPLAY_TEXT_INSIDE_CONTENT),
                                        null,
                                        NotificationUtils.INVITE_ACCEPTED_NOTIFICATION_ID
                                );
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        } else {
                            ((MDApplication) MDApplication.mContext).notifyDatasetChanged("user");
                        }
                        break;
                    // Handled like the acceptance, but under its own notification id, so both
                    // notifications can be shown at once.
                    case MDContract.ChatEntry.MESSAGE_TYPE_INVITATION:
                        if (subscribed && isNewEntry) {
                            try {
                                NotificationUtils.getInstance().showNotification(
                                        context.getString(R.string.app_name),
                                        jsonObjectContent.getString(KEY_DISPLAY_TEXT_INSIDE_CONTENT),
                                        null,
                                        NotificationUtils.INVITE_NOTIFICATION_ID
                                );
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        } else {
                            ((MDApplication) MDApplication.mContext).notifyDatasetChanged("user");
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped key ends processing here, and any writes already made for the
            // message stay.
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Reports a completed payment. The event carries the request id and amount, and the profile
     * counters move the amount from pending to sent: an amount of 50000 adds 1 and 50000 to the
     * sent counters and subtracts 1 and 50000 from the pending ones. The gp or specialist set of
     * counters is chosen by comparing deviceId with the stored GP id.
     */
    private void trackMPPaymentSuccessfulEvent(String deviceId, int requestId, int amount) {
        List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
        List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
        mixpanelPropertyList.add(new MixpanelProperty("request_id", requestId, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        mixpanelPropertyList.add(new MixpanelProperty("amount_paid", String.valueOf(amount), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        if (AppPreferences.getInstance().getGPId().equals(deviceId)) {
            mixpanelPropertyList.add(new MixpanelProperty("type", "gp_chat", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_sent_count_of_gp",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_sent_amount_of_gp",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_gp",
                    -1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_gp",
                    -amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

        } else {
            mixpanelPropertyList.add(new MixpanelProperty("type", "specialist", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_sent_count_of_specialist",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_sent_amount_of_specialist",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_specialist",
                    -1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_specialist",
                    -amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
        }

        MixPanelUtils.getInstance().trackEvent("payment_successful", mixpanelPropertyList);
        MixPanelUtils.getInstance().setProfileProperties(mixpanelProfileProperties);
    }

    /**
     * Plays the bundled raw sound once, on a new MediaPlayer created for this call.
     */
    private void playNewMessageTune() {
        MediaPlayer mediaPlayer = MediaPlayer.create(context.getApplicationContext(),R.raw.bamboo);
        mediaPlayer.start();
    }

    /**
     * Mirrors the success event for a cancellation. The cancelled counters grow by 1 and by the
     * amount, and the pending counters shrink by the same, undoing what trackMPPaymentRequestEvent
     * added.
     */
    private void trackMPPaymentCancelledEvent(String deviceId, int requestId, int amount) {
        List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
        List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
        mixpanelPropertyList.add(new MixpanelProperty("request_id", requestId, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        mixpanelPropertyList.add(new MixpanelProperty("amount_cancelled", String.valueOf(amount), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        if (AppPreferences.getInstance().getGPId().equals(deviceId)) {
            mixpanelPropertyList.add(new MixpanelProperty("type", "gp_chat", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_cancelled_count_of_gp",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_cancelled_amount_of_gp",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_gp",
                    -1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_gp",
                    -amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

        } else {
            mixpanelPropertyList.add(new MixpanelProperty("type", "specialist", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_cancelled_count_of_specialist",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_cancelled_amount_of_specialist",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_specialist",
                    -1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_specialist",
                    -amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

        }

        MixPanelUtils.getInstance().trackEvent("payment_request_cancelled", mixpanelPropertyList);
        MixPanelUtils.getInstance().setProfileProperties(mixpanelProfileProperties);
    }

    /**
     * Counts a new request. The request and pending counters both grow by 1 and by the amount, and
     * the success or cancellation event reduces the pending ones again.
     */
    private void trackMPPaymentRequestEvent(String deviceId, int requestId, int amount) {
        List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
        List<MixpanelProperty> mixpanelProfileProperties = new ArrayList<>();
        mixpanelPropertyList.add(new MixpanelProperty("request_id", requestId, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        mixpanelPropertyList.add(new MixpanelProperty("amount_requested", String.valueOf(amount), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        if (AppPreferences.getInstance().getGPId().equals(deviceId)) {
            mixpanelPropertyList.add(new MixpanelProperty("type", "gp_chat", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_request_count_of_gp",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_request_amount_of_gp",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_gp",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_gp",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
        } else {
            mixpanelPropertyList.add(new MixpanelProperty("type", "specialist", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_request_count_of_specialist",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_request_amount_of_specialist",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_count_of_specialist",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));

            mixpanelProfileProperties.add(new MixpanelProperty(
                    "payment_pending_amount_of_specialist",
                    amount,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL
            ));
        }
        MixPanelUtils.getInstance().trackEvent("payment_request_received", mixpanelPropertyList);
        MixPanelUtils.getInstance().setProfileProperties(mixpanelProfileProperties);
    }

    /**
     * First stage of a two-stage publish. The status goes to syncing on the public channel.
     * Success sets it to not yet synced on the one-to-one channel and starts the second stage,
     * while failure sets it back to not synced on both, so the next retry starts again from this
     * stage.
     */
    void publishMessageOnPublicChannel(final long msgId, final JSONObject jsonObject,
                                       final String publicChannel, final String oneToOneChannel) {
        DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_PUBLIC_CHANNEL);
        // The third argument asks PubNub to keep the message in the channel's history, which
        // getAllMessages later reads.
        pubnub.publish(publicChannel, jsonObject, true, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL);
                publishMessageOnOneToOneChannel(msgId, jsonObject, oneToOneChannel);
                super.successCallback(channel, message);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
                super.errorCallback(channel, error);
            }
        });
    }

    /**
     * Second stage. Success marks the message synced on both channels. Failure leaves it not
     * synced on the one-to-one channel, so a retry sends it here only, without publishing again on
     * the public channel.
     */
    void publishMessageOnOneToOneChannel(final long msgId, final JSONObject jsonObject, final String oneToOneChannel) {
        DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCING_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL);
        pubnub.publish(oneToOneChannel, jsonObject, true, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
                super.successCallback(channel, message);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                DBUtils.getInstance().setMessageSyncStatus(msgId, MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL);
                super.errorCallback(channel, error);
            }
        });
    }

    public void getChatHistoryOfUsersFromLastMessageToCurrentTimestamp() {
        // Runs on a new thread, because each history page blocks for up to 5 seconds while it
        // waits for its reply.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (contentResolver == null) {
                    Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
                    return;
                }
                String where = "from_me=0"; //from other users and not the logged in user
                Cursor c = contentResolver.query(MDContract.ChatEntry.CONTENT_URI,
                        new String[]{"actual_timestamp"},
                        where,
                        null,
                        "actual_timestamp DESC");
                // The starting point is the newest received message plus one millisecond, turned
                // into a timetoken by multiplying by 10000: a newest message at 1450000000000 ms
                // gives 1450000000001 and then 14500000000010000. With no received message the
                // start is 0. The same starting point, taken across all conversations, is used for
                // every user.
                long lastMsgTimestamp = 0;
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    lastMsgTimestamp = c.getLong(c.getColumnIndex("actual_timestamp")) + 1;
                    c.close();
                } else {
                    if (c != null) {
                        c.close();
                    }
                }
                where = "is_connected = 1 ";
                Cursor allNewUserCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI,
                        new String[]{"is_gp_chat", "device_id", "one_to_one_channel"},
                        where,
                        null,
                        null);
                if (allNewUserCursor != null) {
                    while (allNewUserCursor.moveToNext()) {
                        String oneToOneChannel = allNewUserCursor.getString(allNewUserCursor.getColumnIndex("one_to_one_channel"));
                        String otherDeviceId = allNewUserCursor.getString(allNewUserCursor.getColumnIndex("device_id"));
                        boolean isGpChat = allNewUserCursor.getInt(allNewUserCursor.getColumnIndex("is_gp_chat")) > 0;
                        // For each connected user, history is read oldest first from that point,
                        // with count -1 paging on until a short page. The messages are processed
                        // as live, so new ones raise unread counts and notifications.
                        getAllMessages(true, true, -1, otherDeviceId, oneToOneChannel, lastMsgTimestamp * 10000, true, isGpChat, -1);
                    }
                    allNewUserCursor.close();
                }
            }
        }).start();
    }

    /**
     * Resumes a chunked media upload from its stored parts. On a background task the parts are
     * read in part_number order, the media is marked as uploading, and processImagePart sends the
     * first part that is not yet uploaded. The parts cursor is closed right after processImagePart
     * returns, while that upload is still in progress.
     */
    public void syncNonSyncedMediaWithServer(final long mediaId) {
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String whereMedia = "_id=?";
                String[] whereMediaArgs = new String[]{
                        String.valueOf(mediaId)
                };

                Cursor cMedia = contentResolver.query(MDContract.MediaEntry.CONTENT_URI,
                        null,
                        whereMedia,
                        whereMediaArgs,
                        null);
                if (cMedia != null) {
                    if (cMedia.moveToNext()) {

                        String whereMediaPart = "media_id=?";
                        String[] whereMediaPartArgs = new String[]{
                                String.valueOf(cMedia.getLong(cMedia.getColumnIndex("_id"))),
                        };
                        Cursor mediaPartCursor = contentResolver.query(MDContract.MediaPartsEntry.CONTENT_URI,
                                null,
                                whereMediaPart,
                                whereMediaPartArgs,
                                "part_number");

                        // Nothing is sent when the media has no stored parts.
                        if (mediaPartCursor != null) {
                            if (mediaPartCursor.getCount() > 0) {
                                String mediaUuid = cMedia.getString(cMedia.getColumnIndex("media_uuid"));
                                DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_UPLOADING_MEDIA, null);
                                processImagePart(mediaId, mediaUuid, mediaPartCursor);
                            }
                            mediaPartCursor.close();
                        }
                    }
                    cMedia.close();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Walks the parts cursor one row per call. An uploaded part is skipped by recursing; a part
     * not yet uploaded is sent, and its success callback calls this method again for the next
     * part. When the cursor has been closed by the time a part finishes, the call falls to the
     * else branch and restarts through syncNonSyncedMediaWithServer, which re-reads the parts and
     * skips those marked uploaded.
     */
    private void processImagePart(final long mediaId, final String mediaUuid, final Cursor mediaPartCursor) {
        if (!mediaPartCursor.isClosed()) {
            if (mediaPartCursor.moveToNext()) {
                final int columnPartId = mediaPartCursor.getColumnIndex("_id");
                final int columnPartNumber = mediaPartCursor.getColumnIndex("part_number");
                final int columnPartData = mediaPartCursor.getColumnIndex("part_data");
                final int columnIsPartUploaded = mediaPartCursor.getColumnIndex("is_part_uploaded");

                // Parts rows are kept until the last part succeeds, so the cursor count is the
                // total number of parts.
                final int totalParts = mediaPartCursor.getCount();
                final int currentPart = mediaPartCursor.getInt(columnPartNumber);
                final byte[] data = mediaPartCursor.getBlob(columnPartData);
                final boolean isUploaded = mediaPartCursor.getInt(columnIsPartUploaded) > 0;
                final long partId = mediaPartCursor.getLong(columnPartId);
                if (isUploaded) {
                    // Part numbers are compared with the total, so the last part stops the walk:
                    // with 4 parts, an uploaded part 2 moves on to part 3, while an uploaded part
                    // 4 ends it.
                    if (totalParts > currentPart) {
                        processImagePart(mediaId, mediaUuid, mediaPartCursor);
                    }
                } else {
                    UploadFileInChunkRequestBody uploadImageInChunkRequestBody = new UploadFileInChunkRequestBody();
                    uploadImageInChunkRequestBody.setFileName(mediaUuid);
                    uploadImageInChunkRequestBody.setFileData(data);
                    uploadImageInChunkRequestBody.setPageNumber(currentPart);
                    uploadImageInChunkRequestBody.setTotalPages(totalParts);
                    // The mime type is taken from the media row; when that row is missing, the
                    // request goes without one.
                    Cursor c = DBUtils.getInstance().getMediaFromMediaId(mediaId);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            uploadImageInChunkRequestBody.setMimeType(c.getString(c.getColumnIndex("media_type")));
                        }
                        c.close();
                    }
                    new Gson().toJson(uploadImageInChunkRequestBody);
                    // The chunk is sent with this device's id and auth key. Retrofit calls back
                    // asynchronously, so this method returns before the part is confirmed.
                    RestAPI.getBsAppService().uploadChunkedFile(AppPreferences.getInstance().getDeviceId(),
                            AppPreferences.getInstance().getAuthKey(), uploadImageInChunkRequestBody, new retrofit.Callback<String>() {
                                @Override
                                public void success(String mediaUuidServer, Response response) {
                                    if (contentResolver == null) {
                                        Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
                                    } else {
                                        Log.i(TAG, "Total parts are " + totalParts + " current part uploaded is " + currentPart + " so total percentage " + (double)currentPart / totalParts * 100);
                                        ContentValues contentValues = new ContentValues();
                                        String where = "_id=?";
                                        String[] whereArgs = new String[]{String.valueOf(partId)};
                                        // The part is flagged as uploaded first, so a restart
                                        // after a later failure does not send it again.
                                        contentValues.put("is_part_uploaded", 1);
                                        contentResolver.update(MDContract.MediaPartsEntry.CONTENT_URI, contentValues, where, whereArgs);
                                        ContentValues mediaContentValues = new ContentValues();
                                        // A non-empty uuid returned by the server replaces the
                                        // stored media_uuid.
                                        if (mediaUuidServer != null && !mediaUuidServer.isEmpty()) {
                                            mediaContentValues.put("media_uuid", mediaUuidServer);
                                        }
                                        mediaContentValues.put("total_parts_uploaded", currentPart);
                                        // The cast makes this a real division: part 3 of 4 gives
                                        // 75.0, where integer division would give 0.
                                        mediaContentValues.put("media_upload_percentage", (double)currentPart / totalParts * 100);
                                        where = "_id=?";
                                        whereArgs = new String[]{String.valueOf(mediaId)};
                                        contentResolver.update(MDContract.MediaEntry.CONTENT_URI, mediaContentValues, where, whereArgs);
                                        // After the last part, the parts rows are deleted using
                                        // the same media id argument, the media is marked uploaded
                                        // with the server's uuid, and pending reports and messages
                                        // are synced next.
                                        if (currentPart == totalParts) {
                                            where = "media_id=?";
                                            contentResolver.delete(MDContract.MediaPartsEntry.CONTENT_URI,
                                                    where,
                                                    whereArgs);
                                            DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED, mediaUuidServer);
                                            syncNonsyncedReports();
                                            syncNonSyncedMsgsWithServer();
                                        } else {
                                            processImagePart(mediaId, mediaUuid, mediaPartCursor);
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On failure the media goes back to not uploaded. The flagged
                                    // parts stay, so a later call resumes at the first part
                                    // without a flag.
                                    DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_NOT_UPLOADED_YET, null);
                                    Log.e("error", error.getLocalizedMessage());
                                }
                            });
                }
            }
        } else {
            // A closed cursor restarts the upload from the database.
            syncNonSyncedMediaWithServer(mediaId);
        }
    }


    /**
     * Resends each stored payment confirmation. All the requests are started asynchronously in
     * this loop. A success marks its entry as synced by key and reloads the doctor list, and a
     * failure stores the entry again for a later run.
     */
    public void syncNonsyncedPaymentSuccess() {
        final HashMap<String, SaveMedicalQueryAsReqBody> nonSyncedPaymentSuccess = AppPreferences.getInstance().getAllNonSyncedPaymentSuccess();
        for (final Map.Entry<String, SaveMedicalQueryAsReqBody> nonSyncedEntry : nonSyncedPaymentSuccess.entrySet()) {
            RestAPI.getBsAppService().saveMedicalQueryAs(AppPreferences.getInstance().getDeviceId(),
                    AppPreferences.getInstance().getAuthKey(),
                    JSONConverter.getRawJson(nonSyncedEntry.getValue()), new retrofit.Callback<Integer>() {
                        @Override
                        public void success(Integer aVoid, Response response) {
                            Log.i(TAG, "OnPaymentSucceed success" + response.getBody().toString());
                            // The map key names the entry to mark as synced; the value is what a
                            // failure stores back.
                            AppPreferences.getInstance().setPaymentSuccessStatusSyncedToServer(nonSyncedEntry.getKey());
                            PubnubManager.getInstance().reloadDoctorList();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e(TAG, error.getMessage(), error);
                            AppPreferences.getInstance().addNonsynedPaymentSuccessInSharedPref(nonSyncedEntry.getValue());
                        }
                    });
        }
    }

    /**
     * Sends each report row returned by getNonSyncedReports to the report section; rows that are
     * not reports are skipped. The status is set to adding before the call, to added on success,
     * and back to media uploaded on failure.
     */
    public void syncNonsyncedReports() {
        Cursor c = DBUtils.getInstance().getNonSyncedReports();
        if (c != null) {
            while (c.moveToNext()) {
                boolean isReport = c.getInt(c.getColumnIndex("is_report")) > 0;
                if (isReport) {
                    final long mediaId = c.getLong(c.getColumnIndex("_id"));
                    AddToReportRequestBody addToReportRequestBody = new AddToReportRequestBody();
                    addToReportRequestBody.setFileName(c.getString(c.getColumnIndex("media_uuid")));
                    addToReportRequestBody.setHumanisedFileName(c.getString(c.getColumnIndex("media_name")));
                    addToReportRequestBody.setCategory(c.getInt(c.getColumnIndex("report_type")));
                    addToReportRequestBody.setMimeType(c.getString(c.getColumnIndex("media_type")));
                    addToReportRequestBody.setNotes(c.getString(c.getColumnIndex("media_description")));
                    final long recordDateTimestamp = c.getLong(c.getColumnIndex("report_date"));
                    // report_date holds milliseconds and is formatted as yyyy-MM-dd in the
                    // device's default time zone; for example 0 becomes 1970-01-01 where that zone
                    // is UTC.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    addToReportRequestBody.setRecordDate(dateFormat.format(new Date(recordDateTimestamp)));
                    addToReportRequestBody.setSize(c.getInt(c.getColumnIndex("media_size")));
                    DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDING_TO_REPORT, null);
                    RestAPI.getBsAppService().addToReportSection(AppPreferences.getInstance().getDeviceId(),
                            AppPreferences.getInstance().getAuthKey(), addToReportRequestBody,
                            new retrofit.Callback<AddToReportResponseBody>() {
                                @Override
                                public void success(AddToReportResponseBody addToReportResponseBody, Response response) {
                                    DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT, null);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    DBUtils.getInstance().setMediaSyncStatus(mediaId, MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED, null);
                                }
                            });
                }
            }
            c.close();
        }
    }

    /**
     * Republishes messages that are stored but not yet fully sent, on a background task. Only the
     * two not-synced statuses are selected, so a message whose publish is in flight is not sent
     * again. Rows are read oldest first; while the device is offline they are skipped and keep
     * their status.
     */
    public void syncNonSyncedMsgsWithServer() {
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String chat_state_where = "message_sync_status=? OR message_sync_status=?";
                String[] chatStateWhereArgs = new String[]{
                        String.valueOf(MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL),
                        String.valueOf(MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL)
                };
                Cursor cChat = contentResolver.query(MDContract.ChatEntry.CONTENT_URI,
                        null,
                        chat_state_where,
                        chatStateWhereArgs,
                        "actual_timestamp");
                if (cChat != null) {
                    if (cChat.getCount() > 0) {
                        while (cChat.moveToNext()) {
                            final int messageType = cChat.getInt(cChat.getColumnIndex("message_type"));
                            final long msgId = cChat.getLong(cChat.getColumnIndex("_id"));
                            if (NetworkUtils.isConnectedToInternet(context)) {
                                final String textMsg = cChat.getString(cChat.getColumnIndex("data"));
                                long timestamp = cChat.getLong(cChat.getColumnIndex("actual_timestamp"));
                                String toDeviceId = cChat.getString(cChat.getColumnIndex("device_id"));
                                JSONObject jsonObjectMessage = new JSONObject();
                                JSONObject jsonObjectContent = new JSONObject();
                                try {
                                    // A media message is rebuilt from its media row: the uuid
                                    // under both Data and MediaUuid, plus type, size and the
                                    // report flag, with report fields only for reports. When the
                                    // media row is missing, Content stays empty.
                                    if (messageType == MDContract.ChatEntry.MESSAGE_TYPE_MEDIA) {
                                        long mediaId = cChat.getLong(cChat.getColumnIndex("media_id"));
                                        Cursor c = DBUtils.getInstance().getMediaFromMediaId(mediaId);
                                        if (c != null) {
                                            if (c.moveToNext()) {
                                                String mediaUuid = c.getString(c.getColumnIndex("media_uuid"));
                                                jsonObjectContent.put(
                                                        KEY_DATA_INSIDE_CONTENT,
                                                        mediaUuid //mediaUuid in case of media message
                                                );
                                                jsonObjectContent.put(
                                                        KEY_MEDIA_TYPE,
                                                        c.getString(c.getColumnIndex("media_type"))
                                                );
                                                jsonObjectContent.put(
                                                        KEY_MEDIA_UUID,
                                                        mediaUuid
                                                );
                                                jsonObjectContent.put(
                                                        KEY_MEDIA_SIZE,
                                                        c.getInt(c.getColumnIndex("media_size"))
                                                );
                                                boolean isReport = c.getInt(c.getColumnIndex("is_report")) > 0;
                                                jsonObjectContent.put(
                                                        KEY_IS_REPORT,
                                                        isReport
                                                );
                                                if (isReport) {
                                                    jsonObjectContent.put(
                                                            KEY_MEDIA_NAME,
                                                            c.getString(c.getColumnIndex("media_name"))
                                                    );
                                                    jsonObjectContent.put(
                                                            KEY_REPORT_TYPE,
                                                            c.getLong(c.getColumnIndex("report_type"))
                                                    );
                                                    jsonObjectContent.put(
                                                            KEY_REPORT_DESCRIPTION,
                                                            c.getString(c.getColumnIndex("media_description"))
                                                    );
                                                    jsonObjectContent.put(
                                                            KEY_REPORT_DATE,
                                                            c.getLong(c.getColumnIndex("report_date"))
                                                    );
                                                }
                                            }
                                            c.close();
                                        }
                                    } else {
                                        jsonObjectContent.put(
                                                KEY_DATA_INSIDE_CONTENT,
                                                textMsg //the stored data of any non media message
                                        );
                                    }

                                    // Content is put in as a parsed copy of the object built
                                    // above.
                                    jsonObjectMessage.put(
                                            KEY_CONTENT,
                                            new JSONObject(jsonObjectContent.toString())
                                    );
                                    // The stored actual_timestamp is in milliseconds, and
                                    // receivers keep 13-digit values as they are. When this device
                                    // later reads the message back from history, the same device
                                    // id, timestamp and type find the local row, so it is updated
                                    // instead of duplicated.
                                    jsonObjectMessage.put(
                                            KEY_TIMESTAMP,
                                            timestamp
                                    );
                                    jsonObjectMessage.put(
                                            KEY_MESSAGE_TYPE,
                                            messageType
                                    );
                                    jsonObjectMessage.put(
                                            KEY_FROM_DEVICE_ID,
                                            AppPreferences.getInstance().getDeviceId()
                                    );
                                    jsonObjectMessage.put(
                                            KEY_TO_DEVICE_ID,
                                            toDeviceId
                                    );
                                    // Both display flags are set and MessageSource is left out, so
                                    // receivers treat the message as a normal one shown on both
                                    // sides.
                                    jsonObjectMessage.put(
                                            KEY_DISPLAY_FOR_RECIPIENT,
                                            true
                                    );
                                    jsonObjectMessage.put(
                                            KEY_DISPLAY_FOR_SENDER,
                                            true
                                    );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ConnectedUser connectedUser = DBUtils.getInstance().getConnectedUserFromDeviceId(toDeviceId);
                                int messageSyncStatus = cChat.getInt(cChat.getColumnIndex("message_sync_status"));
                                if (messageSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL) { //messages pushed to local database only
                                    PubnubManager.getInstance().publishMessageOnPublicChannel(msgId, jsonObjectMessage,
                                            connectedUser.getPublicChannel(), connectedUser.getOneToOneChannel());
                                } else if (messageSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_ONE_TO_ONE_CHANNEL) { //pushed to public channel, one to one channel still pending
                                    PubnubManager.getInstance().publishMessageOnOneToOneChannel(msgId, jsonObjectMessage,
                                            connectedUser.getOneToOneChannel());
                                }
                            }
                        }
                    }
                    cChat.close();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Loads older messages of one conversation, before startTimeStamp, on a background task. The
     * user's one-to-one channel and GP flag are looked up, then getAllMessages reads newest first
     * with a page count of 2. That gives at most 100 messages, processed as history without unread
     * counts or notifications.
     */
    public void loadNextSetOfMsgsForDeviceId(String deviceId, long startTimeStamp) {
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            Log.i(TAG, "Device id " + deviceId + " and start timestamp " + startTimeStamp);
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {

                    // The arguments travel as strings through execute and are parsed back here.
                    String deviceId = params[0];
                    long startTimeStamp = Long.parseLong(params[1]);

                    String deviceIdOfUser = deviceId;
                    String where = "device_id=?";
                    String[] whereArgs = new String[]{
                            deviceIdOfUser
                    };
                    Cursor c = contentResolver.query(MDContract.UserEntry.CONTENT_URI,
                            new String[]{
                                    "one_to_one_channel",
                                    "is_gp_chat",
                            },
                            where,
                            whereArgs,
                            null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String oneToOneChannel = c.getString(c.getColumnIndex("one_to_one_channel"));
                            boolean isGpChat = c.getInt(c.getColumnIndex("is_gp_chat")) > 0;
                            getAllMessages(true, false, 2, deviceIdOfUser, oneToOneChannel, startTimeStamp, false, isGpChat, -1);
                        }
                        c.close();
                    }
                    return null;
                }
            }.execute(deviceId, String.valueOf(startTimeStamp));
        }
    }

    public void fetchHistoryMessages(ConnectedUser connectedUser, boolean newUsers,int historyPosition){
        // Reads the newest history of one conversation on the calling thread, which blocks for up
        // to 5 seconds per page, for up to two pages. newUsers decides whether the messages count
        // as live, and historyPosition is the value getAllMessages may store as the fetched
        // position.
        getAllMessages(true, newUsers, MAXIMUM_RECURSION_OF_GET_HISTORY_SET, connectedUser.getDevice_id(), connectedUser.getOneToOneChannel(), null, false, connectedUser.isGpChatDoctor(), historyPosition);
        // PubnubService catches up on (re)connect only once every user's history has loaded
        ContentValues historyLoaded = new ContentValues();
        historyLoaded.put("chat_history_loaded", 1);
        // The flag is written after the fetch whatever its outcome, including an empty or
        // timed-out reply.
        contentResolver.update(MDContract.UserEntry.CONTENT_URI, historyLoaded, "device_id=?", new String[]{connectedUser.getDevice_id()});
    }

    public void getAllMessages(boolean alsoGetHistorySets,
                               final boolean liveChat,
                               int count,
                               final String otherDeviceId,
                               String channel,
                               Long timeStamp,
                               boolean reverse,
                               boolean isChatWithGp,
                               final int historyPosition
    ) {

        // Reads one history page, stores its messages and may recurse for more. A count of -1
        // pages on until a short page, a count above 1 allows that many pages in all, and 1 or
        // less allows one page. With reverse the read goes oldest first from timeStamp, otherwise
        // newest first before it. A null timeStamp becomes -1, which the welcome-message check
        // below treats as a read of the newest page.
        final CountDownLatch latch = new CountDownLatch(1);
        HistoryCallback historyCallback = new HistoryCallback(latch);
        if (timeStamp == null) {
            timeStamp = -1L;
        }
        // reverse (oldest first) fetches the messages since timeStamp: PubNub's end is inclusive,
        // its start an exclusive upper bound.
        if (reverse) {
            pubnub.history(channel, -1L, timeStamp.longValue(), MAXIMUM_SIZE_OF_SET_MESSAGES,
                    reverse, false, historyCallback);
        } else {
            pubnub.history(channel, timeStamp.longValue(), MAXIMUM_SIZE_OF_SET_MESSAGES,
                    reverse, historyCallback);
        }

        try {
            // The latch turns the asynchronous reply into a wait of at most 5 seconds. A timeout
            // or an interrupt without a reply leaves the result null, and nothing is stored.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        JSONArray response = historyCallback.getResult();
        if (response != null) {
            final JSONArray messages;
            long firstTimestamp;
            int noOfItems;
            try {
                // A reply is [messages, first timetoken, last timetoken]. Each message is
                // processed in the order given, with liveChat as the subscribed flag.
                messages = response.getJSONArray(0);
                firstTimestamp = response.getLong(1);
                long lastTimestamp = response.getLong(2);
                noOfItems = messages.length();
                Log.i(TAG, "Fetching history have " + noOfItems + " messages from timestamp " + firstTimestamp + " to timestamp " + lastTimestamp);
                for (int i = 0; i < noOfItems; i++) {
                    processIncomingMessage(messages.getJSONObject(i), liveChat);
                }
            } catch (JSONException e) {
                // A malformed reply stops here, before any state is written or any further page is
                // asked for.
                Log.e(TAG, e.getMessage(), e);
                return;
            }

            // A GP chat whose newest page is empty asks the server for welcome messages; the
            // returned number is only logged.
            if(timeStamp.longValue() == -1L && noOfItems == 0 && isChatWithGp) {
                RestAPI.getBsAppService().getWelcomeMessages(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), new retrofit.Callback<Integer>() {
                    @Override
                    public void success(Integer integer, Response response) {
                        Log.i(TAG, "Integer value received " + integer);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "1211: " + error.getMessage());
                    }
                });
            }

            if (noOfItems > 0) {

                ContentValues contentValues = new ContentValues();
                boolean wholeHistoryLoaded;
                // A full page of 50 means older messages may remain, so whole_history_loaded is 0,
                // while a shorter page sets it to 1. history_loaded_start_timestamp becomes the
                // page's first timetoken.
                if (noOfItems < MAXIMUM_SIZE_OF_SET_MESSAGES) {
                    wholeHistoryLoaded = true;
                } else {
                    wholeHistoryLoaded = false;
                }
                contentValues.put("whole_history_loaded", wholeHistoryLoaded ? 1 : 0);
                Log.e(TAG, "getAllMessages: " + historyPosition );
                contentValues.put("history_loaded_start_timestamp", firstTimestamp);

                String where = "device_id=?";
                String[] whereArgs = new String[]{otherDeviceId};
                if (!reverse) // a catch-up of newer messages leaves the "load more" state as it is
                    contentResolver.update(MDContract.ChatStateEntry.CONTENT_URI, contentValues, where, whereArgs);

                // With count -1, paging goes on while pages are full and the first timetoken has
                // moved, which stops a reply that repeats the same bound from looping. Reading
                // oldest first, the next page starts one past the last timetoken, so
                // 14500000000010000 gives 14500000000010001; reading newest first, it continues
                // before the first timetoken.
                if (alsoGetHistorySets && count == -1) {
                    if (noOfItems == MAXIMUM_SIZE_OF_SET_MESSAGES && firstTimestamp != timeStamp.longValue()) {
                        getAllMessages(alsoGetHistorySets, liveChat, count, otherDeviceId, channel, reverse ? response.optLong(2) + 1 : firstTimestamp, reverse, isChatWithGp, historyPosition);
                    }
                } else if (alsoGetHistorySets && count > 1 && noOfItems == MAXIMUM_SIZE_OF_SET_MESSAGES) {
                    getAllMessages(alsoGetHistorySets, liveChat, --count, otherDeviceId, channel, firstTimestamp, reverse, isChatWithGp,historyPosition);
                }
            } else {
                // An empty page means the history is exhausted. Observers of the chat table are
                // notified even though nothing was written, so they are told to re-query.
                ContentValues contentValues = new ContentValues();
                int wholeHistoryLoaded = 1;
                contentValues.put("whole_history_loaded", wholeHistoryLoaded);
                contentValues.put("history_loaded_start_timestamp", firstTimestamp);
                String where = "device_id=?";
                String[] whereArgs = new String[]{otherDeviceId};
                if (!reverse)
                    contentResolver.update(MDContract.ChatStateEntry.CONTENT_URI, contentValues, where, whereArgs);

                contentResolver.notifyChange(MDContract.ChatEntry.CONTENT_URI, null);
            }
            // Of the calls in this class, only fetchHistoryMessages passes a position other than
            // -1. The stored fetched_history_position only grows: a stored 5 stays 5 for a
            // position of 3 and becomes 7 for a position of 7. Each recursive page writes it again
            // with the same position.
            if(historyPosition > -1){
                if(count == 0 || noOfItems <= MAXIMUM_SIZE_OF_SET_MESSAGES || noOfItems == 0){
                    int alreadyFetchedPosition = context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getInt("fetched_history_position",-1);
                    if(historyPosition >= alreadyFetchedPosition){
                        context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putInt("fetched_history_position",historyPosition).apply();
                    }

                }
            }


        } else {
            // A timeout or an error reply lands here; nothing is stored and no further page is
            // asked for.
            Log.e(TAG, "Response for get history is null");
        }
    }

    /**
     * Refreshes one dropdown set from the server when online, sending the hash of the version
     * already held. On success the returned key becomes the new hash, and a non-empty item list
     * replaces every stored item of the set: a delete first, then one bulk insert. An empty list
     * leaves the stored items as they are. Offline, nothing is requested.
     */
    public void updateDropdownItemSet(final int dropdownItemSetId) {
        if (NetworkUtils.isConnectedToInternet(context)) {
            String dropdownHash = AppPreferences.getInstance().getHashForDropdownItemSet(dropdownItemSetId);
            RestAPI.getBsAppService().getDropdownEntriesDifferentialWithOldHash(
                    dropdownItemSetId,
                    dropdownHash,
                    AppPreferences.getInstance().getDeviceId(),
                    AppPreferences.getInstance().getAuthKey(),
                    new retrofit.Callback<DropdownSetDifferentialResponsebody>() {
                        @Override
                        public void success(DropdownSetDifferentialResponsebody dropdownSetDifferentialResponsebody, Response response) {

                            AppPreferences.getInstance().addHashForDropdownItemSet(
                                    dropdownItemSetId,
                                    dropdownSetDifferentialResponsebody.getKey()

                            );
                            Log.i(TAG, "Response received for non differential call : " + new Gson().toJson(dropdownSetDifferentialResponsebody));
                            ContentResolver contentResolver = (PubnubManager.this.context.getContentResolver());
                            if (contentResolver == null) {
                                Log.e(TAG, "Check your content resolver it is null");
                            } else {

                                if (!dropdownSetDifferentialResponsebody.getValue().isEmpty()) {

                                    String where = "set_id=?";
                                    String[] whereArgs = new String[]{
                                            String.valueOf(dropdownItemSetId)
                                    };
                                    contentResolver.delete(MDContract.DropdownSetItemEntry.CONTENT_URI, where, whereArgs);

                                    List<ContentValues> dropdownSetContentValues = new ArrayList<>();
                                    for (DropdownSetItem dropdownSetItem : dropdownSetDifferentialResponsebody.getValue()) {
                                        ContentValues contentValues = new ContentValues();
                                        // Each row takes its set id from the item itself, not from
                                        // dropdownItemSetId.
                                        contentValues.put("set_id", Long.valueOf(dropdownSetItem.getDropdownId()));
                                        contentValues.put("set_item_key", Long.valueOf(dropdownSetItem.getValue()));
                                        contentValues.put("set_item_value", dropdownSetItem.getName());
                                        dropdownSetContentValues.add(contentValues);
                                    }
                                    ContentValues[] dropdownSetContentValuesArray = new ContentValues[dropdownSetContentValues.size()];
                                    contentResolver.bulkInsert(MDContract.DropdownSetItemEntry.CONTENT_URI,
                                            dropdownSetContentValues.toArray(dropdownSetContentValuesArray));
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e(TAG, "Error while getting dropdown item set for id " + dropdownItemSetId + " : " + error.getMessage());
                        }
                    });

        }
    }

    /**
     * Fetches the linked doctors and stores them on a background task, off the thread the callback
     * runs on; a failure shows the generic toast.
     */
    private void reloadDoctorList() {
        RestAPI.getBsAppService().getMyDoctor(
                AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                new retrofit.Callback<LinkedUser>() {
                    @Override
                    public void success(final LinkedUser linkedUser, Response response) {

                        new AsyncTask<LinkedUser, Void, Void>() {
                            @Override
                            protected Void doInBackground(LinkedUser... params) {
                                DBUtils.getInstance().storePatientsOrDoctors(params[0], MDContract.UserEntry.USER_TYPE_DOCTOR, true);
                                return null;
                            }
                        }.execute(linkedUser);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, error.getMessage());
                        ToastMaker.throwGenericToast();
                    }
                }
        );
    }

    /**
     * Bridges PubNub's asynchronous history reply to the thread waiting in getAllMessages. Either
     * callback counts the latch down, and result stays null on error, so a null result means
     * failure or timeout.
     */
    private class HistoryCallback extends Callback {
        private JSONArray result;
        private CountDownLatch latch;

        HistoryCallback(CountDownLatch latch) {
            this.latch = latch;
        }

        public JSONArray getResult() {
            return result;
        }

        // History replies come only here, as [[messages], firstTimetoken, lastTimetoken].
        @Override
        public void successCallback(String channel, Object message) {
            result = (JSONArray) message;
            // For replies on the private channel the last timetoken is remembered, and
            // fetchHistoryPrivateChannel starts after it next time. optLong gives 0 for a missing
            // value, and a timetoken of 0 is not stored.
            long timetoken = result.optLong(2);
            if (timetoken > 0
                    && channel.equals(AppPreferences.getInstance().getPrivateChannelId())) {
                context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putLong(
                        "private_channel_last_pubnub_timetoken",
                        timetoken).apply();
            }
            if (latch != null)
                latch.countDown();
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            Log.e(TAG, error.getErrorString());
            if (latch != null)
                latch.countDown();
        }
    }

    public void fetchHistoryPrivateChannel() {
        // Reads the private channel oldest first, starting one past the saved timetoken so that
        // the last message already seen is left out. With no saved token,
        // fetchLastMessageFromPrivateChannel is asked for one, but it returns before its reply
        // arrives, so this read uses the default 1 plus 1, that is 2. A count of 1 means a single
        // page of up to 50, processed as live messages, and as an oldest-first read it leaves the
        // chat state untouched.
        long timeToken = context.getSharedPreferences((String) null, Context.MODE_PRIVATE)
                .getLong("private_channel_last_pubnub_timetoken", 0L);
        if (timeToken == 0L) {
            PubnubManager.getInstance().fetchLastMessageFromPrivateChannel();
        }
        getAllMessages(true, true, 1, AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getPrivateChannelId(),
                context.getSharedPreferences((String) null, Context.MODE_PRIVATE)
                        .getLong("private_channel_last_pubnub_timetoken", 1L) + 1,
                true, false, -1);

    }

    public void fetchLastMessageFromPrivateChannel() {
        // Asks for the newest message of the private channel and saves its timetoken for later
        // reads. Unlike HistoryCallback, it saves the value even when it is 0, which makes the
        // next fetchHistoryPrivateChannel ask again.
        pubnub.history(AppPreferences.getInstance().getPrivateChannelId(), false, 1, new Callback() {

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Log.e(TAG, error.toString());
                super.errorCallback(channel, error);
            }

            @Override
            public void successCallback(String channel, Object message) {
                Log.i(TAG, "last history message: " + message);
                context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putLong(
                        "private_channel_last_pubnub_timetoken",
                        ((JSONArray) message).optLong(2)).apply();
                super.successCallback(channel, message);
            }
        });
    }
}
