/*
 * Hosts the chat screen for one contact and passes payment outcomes to the server. onCreate
 * rebuilds a ConnectedUser from the intent extras and adds either a GPChatFragment or a
 * ChatFragment, so onCreate sets only one of the two fragment fields. While the screen is resumed,
 * the application records the contact's device id as the current chat, and onPause clears it. The
 * payment callbacks branch on which fragment exists. The ChatFragment path reports success,
 * cancellation or failure for the stored request id. The GPChatFragment path saves the paid
 * medical query, stores it as an outgoing chat message and reopens this activity for the doctor.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.network.network_elements.PaymentStatusReqBody;
import com.obrolin.askadoctor.network.network_elements.SaveMedicalQueryAsReqBody;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.fragments.ChatFragment;
import com.obrolin.askadoctor.ui.fragments.GPChatFragment;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.obrolin.askadoctor.utils.TimeUtils;
import com.obrolin.askadoctor.utils.ToastMaker;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatActivity extends AbstractActivity {

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Used as the Intent source inside the UI-thread runnable of openChatWindowForGPDoctor.
     */
    Activity mActivityContext;
    /**
     * Application context, used for the content resolver and cast to MDApplication to read the
     * adjusted current time.
     */
    Context mAppContext;
    ChatFragment chatFragment;
    GPChatFragment gpChatFragment;

    /**
     * Filled from the launch extras in onCreate and handed to whichever fragment is created.
     */
    ConnectedUser connectedUser = new ConnectedUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityContext = this;
        mAppContext = getApplicationContext();
        setContentView(R.layout.activity_chat);

        // These keys must match the ones openChatWindowForGPDoctor writes. A missing string key
        // yields null and a missing boolean yields false, so a missing IsGpChatDoctor selects the
        // ChatFragment path.
        Bundle bundle = getIntent().getExtras();
        connectedUser.setDevice_id(bundle.getString("Device_id"));
        connectedUser.setAge(bundle.getString("Age"));
        connectedUser.setGender(bundle.getString("Gender"));
        connectedUser.setNotes(bundle.getString("Notes"));
        connectedUser.setPublicChannel(bundle.getString("PublicChannel"));
        connectedUser.setProfileImagePath(bundle.getString("ProfileImagePath"));
        connectedUser.setOneToOneChannel(bundle.getString("OneToOneChannel"));
        connectedUser.setName(bundle.getString("Name"));
        connectedUser.setPhoneNumber(bundle.getString("PhoneNumber"));
        connectedUser.setIsGpChatDoctor(bundle.getBoolean("IsGpChatDoctor"));
        connectedUser.setProfileImageUrl(bundle.getString("ProfileImageUrl"));
        // The stored integer state becomes a boolean. It is true only when it equals the
        // downloaded constant, and any other state counts as not downloaded.
        connectedUser.setIsImageDownloaded(bundle.getInt("ProfileImageDownloadState") == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED);
        connectedUser.setIsChatHistoryDownloaded(bundle.getBoolean("chatHistoryDownloaded"));

        Log.i(TAG, "Connected user name is " + connectedUser.getName());

        // The doctor flag decides which fragment is created and therefore which payment branches
        // run later. Retaining the instance keeps the fragment object across configuration
        // changes.
        if (connectedUser.isGpChatDoctor()) {
            gpChatFragment = GPChatFragment.newInstance(connectedUser);
            gpChatFragment.setRetainInstance(true);
            addFragment(R.id.chatContainer, gpChatFragment);
        } else {
            chatFragment = ChatFragment.newInstance(connectedUser);
            chatFragment.setRetainInstance(true);
            addFragment(R.id.chatContainer, chatFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TimeUtils.fetchPubnubTime(ChatActivity.this);

        MDApplication app = (MDApplication) getApplicationContext();
        // The device id stays set only while this screen is in the foreground, because onPause
        // resets it to null.
        app.setCurrentChatDeviceId(connectedUser.getDevice_id());
        // Chat, payment-request and payment-cancelled notifications are all cleared once the chat
        // is visible.
        NotificationUtils.getInstance().dismissNotification(ChatActivity.this, NotificationUtils.CHAT_NOTIFICATION_ID);
        NotificationUtils.getInstance().dismissNotification(ChatActivity.this, NotificationUtils.PAYMENT_REQUEST_NOTIFICATION_ID);
        NotificationUtils.getInstance().dismissNotification(ChatActivity.this, NotificationUtils.PAYMENT_CANCELLED_NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MDApplication app = (MDApplication) getApplicationContext();
        app.setCurrentChatDeviceId(null);
    }

    /**
     * Both checks are independent, but onCreate sets only one fragment, so only one branch runs.
     * On the ChatFragment path the gateway id is paired with the request id kept in preferences.
     * Any exception while building or sending the request is logged and swallowed.
     */
    public void onPaymentSuccess(String razorpayPaymentID) {
        if (chatFragment != null) {
            try {
                PaymentStatusReqBody paymentStatusReqBody = new PaymentStatusReqBody();
                paymentStatusReqBody.setRequestId(AppPreferences.getInstance().getReqId());
                paymentStatusReqBody.setResponseCode(razorpayPaymentID);
                onPaymentCompleteSuccess(paymentStatusReqBody);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        if (gpChatFragment != null) {
            // The gateway id is written into the GPChatFragment's pending request body before that
            // body is sent.
            gpChatFragment.saveMedicalQueryAsReqBody.setPaymentGatewayId(razorpayPaymentID);
            saveMedicalQuery(gpChatFragment.saveMedicalQueryAsReqBody);
        }
    }

    /**
     * Saves a paid medical query, also when GPChatFragment retries one that did not reach the
     * server. On success its pending entry is removed and the chat with the doctor opens.
     */
    public void saveMedicalQuery(final SaveMedicalQueryAsReqBody saveMedicalQueryAsReqBody) {
        RestAPI.getBsAppService().saveMedicalQueryAs(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                JSONConverter.getRawJson(saveMedicalQueryAsReqBody), new Callback<Integer>() {
                    @Override
                    public void success(Integer integer, Response response) {
                        Log.i(TAG, "OnPaymentSucceed success" + response.getBody().toString());
                        // The doctor is marked as synced as soon as the server accepts the query,
                        // whether or not the doctor is later found in the local database.
                        AppPreferences.getInstance().setPaymentSuccessStatusSyncedToServer(
                                saveMedicalQueryAsReqBody.getDoctorDeviceId());

                        ConnectedUser connectedUser = DBUtils.getInstance()
                                .getConnectedUserFromDeviceId(saveMedicalQueryAsReqBody
                                        .getDoctorDeviceId());
                        // If the doctor is not stored locally, the linked doctor is fetched and
                        // stored, and the lookup is repeated. The database work runs in an
                        // AsyncTask, and because openChatWindowForGPDoctor can then be reached
                        // from a background thread, it posts its work to the UI thread.
                        if (connectedUser == null) {
                            RestAPI.getBsAppService().getMyDoctor(AppPreferences.getInstance()
                                            .getDeviceId(), AppPreferences.getInstance().getAuthKey(),
                                    new Callback<LinkedUser>() {
                                        @Override
                                        public void success(LinkedUser linkedUser, Response response) {
                                            new AsyncTask<LinkedUser, Void, Void>() {

                                                @Override
                                                protected Void doInBackground(LinkedUser... params) {
                                                    DBUtils.getInstance().storePatientsOrDoctors(params[0],
                                                            MDContract.UserEntry.USER_TYPE_DOCTOR, true);
                                                    ConnectedUser connectedUser = DBUtils.getInstance()
                                                            .getConnectedUserFromDeviceId
                                                                    (saveMedicalQueryAsReqBody.getDoctorDeviceId());
                                                    // If the doctor is still missing after the store,
                                                    // the problem is only logged. No chat message is
                                                    // written and no chat opens.
                                                    if (connectedUser == null) {
                                                        Log.e(TAG, "Connected user with device id " +
                                                                saveMedicalQueryAsReqBody.getDoctorDeviceId()
                                                                + " not found in doctor list");
                                                    } else {
                                                        storeAndPublishMQMsg(
                                                                saveMedicalQueryAsReqBody.getMedicalQuery(),
                                                                saveMedicalQueryAsReqBody.getDoctorDeviceId()
                                                        );
                                                        openChatWindowForGPDoctor(connectedUser);
                                                    }
                                                    return null;
                                                }
                                            }.execute(linkedUser);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // The query is already saved and marked synced at this
                                            // point. Only the local message and the chat window
                                            // are skipped, and a generic toast is shown.
                                            Log.e(TAG, error.getMessage());
                                            ToastMaker.throwGenericToast();
                                        }
                                    });

                        } else {
                            storeAndPublishMQMsg(
                                    saveMedicalQueryAsReqBody.getMedicalQuery(),
                                    saveMedicalQueryAsReqBody.getDoctorDeviceId()
                            );
                            openChatWindowForGPDoctor(connectedUser);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the request body is kept in preferences and the fragment is
                        // flagged as not synced, so the pending query is not lost.
                        Log.e(TAG, error.getMessage(), error);
                        AppPreferences.getInstance().addNonsynedPaymentSuccessInSharedPref(
                                saveMedicalQueryAsReqBody);
                        gpChatFragment.setPaymentSuccessNotSyncedToServer(true);
                    }
                });
    }

    /**
     * Writes the same extra keys that onCreate reads, then starts a new ChatActivity and finishes
     * this one, so the back stack holds the doctor chat in place of the current screen. The image
     * state is sent as an integer, and onCreate turns it back into a boolean.
     */
    public void openChatWindowForGPDoctor(final ConnectedUser connectedUser){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(mActivityContext,
                        ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Device_id", connectedUser.getDevice_id());
                bundle.putString("Age", connectedUser.getAge());
                bundle.putString("Gender", connectedUser.getGender());
                bundle.putString("Notes", connectedUser.getNotes());
                bundle.putString("PublicChannel", connectedUser.getPublicChannel());
                bundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
                bundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
                bundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                bundle.putInt("ProfileImageDownloadState", connectedUser.getImageDownloadState());
                bundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
                bundle.putString("Name", connectedUser.getName());
                bundle.putString("PhoneNumber", connectedUser.getPhoneNumber());
                bundle.putBoolean("chatHistoryDownloaded", connectedUser.isChatHistoryDownloaded());

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Records the medical query as an outgoing text message (from_me = 1) marked not synced,
     * updates the contact's last message time, and asks for a sync of unsent messages only when
     * the device is online. When offline, the row stays marked not synced in the database.
     */
    private void storeAndPublishMQMsg(String mqMsg, String doctorDeviceId) {
        ContentResolver contentResolver = mAppContext.getContentResolver();
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {
            // Insert the record into the database
            ContentValues contentValueChat = new ContentValues();
            contentValueChat.put("device_id", doctorDeviceId);
            contentValueChat.put("from_me", 1);
            contentValueChat.put("message_type", MDContract.ChatEntry.MESSAGE_TYPE_TEXT);
            // One timestamp is used for the sent time, the received time, the first-of-day check
            // and last_message_at, so the message and the contact list agree on ordering.
            long timestamp = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
            contentValueChat.put("actual_timestamp", timestamp);
            contentValueChat.put("received_at_timestamp", timestamp);
            contentValueChat.put("data", mqMsg);
            contentValueChat.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
            // The first-of-day flag is computed before the insert, so the check sees only the rows
            // that already exist for this doctor.
            contentValueChat.put("first_message_of_the_day",
                    (DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(timestamp,
                            doctorDeviceId)) ? 1 : 0);
            contentResolver.insert(MDContract.ChatEntry.CONTENT_URI, contentValueChat);
            //Set last message time for this entry
            String whereUser = "device_id=?";
            String[] selectionArgs = new String[]{doctorDeviceId};
            ContentValues contentValuesPeople = new ContentValues();
            contentValuesPeople.put("last_message_at", timestamp);
            // The update matches on device_id. If no contact row has that id, nothing is updated
            // and no error is raised.
            contentResolver.update(MDContract.UserEntry.CONTENT_URI, contentValuesPeople, whereUser, selectionArgs);
            if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                PubnubManager.getInstance().syncNonSyncedMsgsWithServer();
            }
        }
    }

    /**
     * Reports the gateway payment id against the request id. A failure is just logged.
     */
    public void onPaymentCompleteSuccess(final PaymentStatusReqBody paymentStatusReqBody) {
        RestAPI.getBsAppService().
                sendPaymentSucceeded(AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(), JSONConverter
                                .getRawJson(paymentStatusReqBody), new Callback<Void>() {

                    @Override
                    public void success(Void aVoid, Response response) {
                        // A successful report only logs the response body, and nothing else in the
                        // activity changes.
                        Log.i(TAG, "OnPaymentSucceed success" + response
                                .getBody().toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, error.getMessage(), error);
                    }
                });
    }

    /**
     * Handled only on the ChatFragment path. Code 0 counts as a cancellation: for example, code 0
     * becomes responseCode "0" and is sent together with the request id and the response message.
     * Any other code is sent as a failure carrying only the code. The failure toast is shown in
     * both cases once the request has been sent.
     */
    public void onPaymentError(int code, String response) {
        if (chatFragment != null) {
            Log.e(TAG, "OnPaymentError: code - " + code + ", response - " + response);
            Crashlytics.log("RazorPay failure: code - " + code + ", response - " + response);
            try {
                if (code == 0) {
                    PaymentStatusReqBody paymentStatusReqBody = new PaymentStatusReqBody();
                    paymentStatusReqBody.setResponseCode(String.valueOf(code));
                    paymentStatusReqBody.setRequestId(AppPreferences.getInstance().getReqId());
                    paymentStatusReqBody.setResponseMessage(response);
                    onPaymentCancelled(paymentStatusReqBody);
                } else {
                    PaymentStatusReqBody paymentStatusReqBody = new PaymentStatusReqBody();
                    paymentStatusReqBody.setResponseCode(String.valueOf(code));
                    onPaymentFailed(paymentStatusReqBody);
                }

                ToastMaker.makeLongToast(R.string.error_payment_failed);
            } catch (Exception e1) {
                Log.e(TAG, e1.getMessage(), e1);
            }
        }

    }

    /**
     * Logs the device id and the request body serialized with Gson before sending. A send failure
     * is only logged and is not retried here.
     */
    public void onPaymentCancelled(PaymentStatusReqBody paymentStatusReqBody) {
        Log.i(TAG, "device_id : " + AppPreferences.getInstance().getDeviceId());
        Log.i(TAG, "body : " + new Gson().toJson(paymentStatusReqBody));
        RestAPI.getBsAppService().
                sendPaymentCancelled(AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(), JSONConverter
                                .getRawJson(paymentStatusReqBody), new Callback<Void>() {

                    @Override
                    public void success(Void aVoid, Response response) {
                        Log.i(TAG, "OnPaymentCancelled success" + response.getBody()
                                .toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, error.getMessage(), error);
                    }
                });
    }

    /**
     * The body built by onPaymentError carries only the response code. As with the other reports,
     * the result is only logged.
     */
    public void onPaymentFailed(PaymentStatusReqBody paymentStatusReqBody) {
        RestAPI.getBsAppService().
                sendPaymentFailed(AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(), JSONConverter
                                .getRawJson(paymentStatusReqBody), new Callback<Void>() {

                    @Override
                    public void success(Void aVoid, Response response) {
                        Log.i(TAG, "OnPaymentFailed success " + response.getBody()
                                .toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, error.getMessage(), error);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        if (chatFragment != null && chatFragment.isBackOnBackPressed()) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Up/Home goes through onBackPressed so it behaves the same as the back key. Every other item
     * is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                bReturn = true;
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }
        return bReturn;
    }
}
