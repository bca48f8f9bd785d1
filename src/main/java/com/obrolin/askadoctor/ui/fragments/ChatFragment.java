/*
 * Shows one conversation between the user and the doctor held in the static connectedUser, backed
 * by a CursorLoader over chat rows for that device id. Outgoing text and images are first written
 * to the local content provider: the chat row, the media row with its byte parts, and the
 * contact's last_message_at. PubnubManager is then asked to sync them when a network is present.
 * The application calls onDatasetChanged with "chat" while the fragment is resumed, and that
 * reloads the list. A payment state read through DBUtils switches the input bar between open and
 * locked, and the pay button checks with the server before opening the Checkout screen.
 * newInstance must run before the views are created, because onCreateView, init and initActionBar
 * all read connectedUser.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.Doctor;
import com.obrolin.askadoctor.network.network_elements.PaymentStatusReqBody;
import com.obrolin.askadoctor.network.network_elements.SaveMedicalQueryReqBody;
import com.obrolin.askadoctor.network.network_elements.SaveProfileReqBody;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.DoctorProfileActivity;
import com.obrolin.askadoctor.ui.activities.ReportListActivity;
import com.obrolin.askadoctor.ui.adapter.ChatAdapter;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.ui.views.CustomRadioButton;
import com.obrolin.askadoctor.ui.views.CustomTextInputEditText;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CompressAndStoreImage;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.DateTime;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;
import com.razorpay.Checkout;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loader callbacks feed the chat list, OutdatedResourceSubscriber delivers onDatasetChanged, and
 * OnImageStoredListener receives the result of the background image compression started for camera
 * and gallery picks.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OutdatedResourceSubscriber, CompressAndStoreImage.OnImageStoredListener {

    private static final String TAG = "ChatFragment";
    /**
     * Request codes that onActivityResult matches to decide which process method handles a
     * returned result.
     */
    static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    static final int REQUEST_CODE_SELECT_IMAGE = 100;
    static final int REQUEST_CODE_SELECT_FILE = 101;
    /**
     * Bundle key under which mPhotoFilePath is kept across recreation, so a camera result can
     * still be found after the activity is rebuilt.
     */
    private static final String INSTANCE_STATE_IMAGE_PATH = "instance_State_image_path";
    /**
     * Loader id registered on the activity's LoaderManager rather than the fragment's, so init and
     * onDatasetChanged look it up there to choose between initLoader and restartLoader.
     */
    public static final int CHAT_LOADER = 3;
    ChatAdapter chatCursorAdapter;
    /**
     * Path of the file the camera app is told to write to; set before the capture intent starts
     * and read by processCapturedImage once RESULT_OK returns.
     */
    private String mPhotoFilePath;
    ListView chat;
    EditText sendTxt;
    ImageView sendBtn, newAttach;
    Button startPaymentBtn;
    CustomTextView txtSkipFirstMessage;
    Context mAppContext;
    Handler handler;
    Intent intent;
    RelativeLayout relBottomContainer;
    RelativeLayout relProgressBar;
    RelativeLayout relNewMessageArrived;
    RelativeLayout chatInputs;
    TextView docName;
    CircleImageView docImage;
    boolean firstTimeLoadFinishCalled = true;
    /**
     * While true, onLoadFinished keeps the row the reader was on instead of following new messages
     * to the bottom; loadingHistory() sets it and any user scroll clears it.
     */
    boolean loadingHistory = false;
    Toolbar toolbar;
    RelativeLayout relCameraButton, relGalleryButton, relReportButton;

    RelativeLayout relEditProfile;
    CustomTextInputEditText edtUsername;
    TextInputLayout txtLayoutUsername;
    CustomEditText edtBirthDate;
    CustomRadioButton radioMale, radioFemale;
    CustomButton btnUpdateProdileAndContinue;
    LinearLayout linAttachment;

    //views for first message to doctor
    RelativeLayout relFirstMessageToDoctor;
    ImageButton imgSendFirstMessageToDoctor;
    CustomEditText edtFirstMessageToDoctor;

    /**
     * Static, so it is shared by every instance and set by newInstance before the fragment is
     * attached; every send, query and header read uses its device id.
     */
    static ConnectedUser connectedUser;
    ChatActivity mActivityContext;
    SaveProfileReqBody saveProfileReqBody;
    DatePickerDialog datePickerDialog;
    private static final String DATEPICKER_TAG = "DATEPICKER_TAG";

    /**
     * The cast requires the passed Doctor to be a ConnectedUser at runtime, or it throws
     * ClassCastException; nothing goes into the fragment arguments, so the static field is the
     * only carrier.
     */
    public static ChatFragment newInstance(Doctor doctor) {
        connectedUser = (ConnectedUser) doctor;
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a ChatActivity, because initActionBar installs the toolbar as its
        // support action bar.
        mActivityContext = ((ChatActivity) getActivity());
        mAppContext = getActivity().getApplicationContext();

        final View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // init looks up every view that the listeners below use, so it has to run first.
        init(view);

        // The profile form overlays the chat until the server has accepted name, gender and birth
        // date, as recorded by setIsUserInfoCapture in sendUserInfoToServer.
        if (!AppPreferences.getInstance().getIsUserInfoCapture()) {
            showEditProfileFragment();
        }

        showAttachment(false);

        newAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel: open if it is not visible, otherwise animate it closed.
                showAttachment(linAttachment.getVisibility() != View.VISIBLE);
            }
        });

        relCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only when some app can handle the intent. The output URI is
                // fixed in advance and its path remembered, so the photo is read from that file
                // rather than from the returned intent.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    Uri outputFileUri = getOutputMediaFileUri();
                    mPhotoFilePath = outputFileUri.getPath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    showAttachment(false);
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
                }
            }
        });

        relGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK with an image MIME type; processImageSelected resolves the returned
                // URI to a file path.
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                showAttachment(false);
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
            }
        });

        relReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report list opens in a mode flagged as coming from chat, with this
                // conversation's device id, so it can tie its report to this contact.
                intent = new Intent(mActivityContext, ReportListActivity.class);
                intent.putExtra("from_chat_to_report_list", true);
                intent.putExtra("device_id_from_chat_to_report_list", connectedUser.getDevice_id());
                showAttachment(false);
                startActivity(intent);
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachment(false);
                // The general-practice chat has no profile screen; any other doctor opens
                // DoctorProfileActivity by device id.
                if (!connectedUser.isGpChatDoctor()) {
                    Intent docProfileIntent = new Intent(getActivity(), DoctorProfileActivity.class);
                    docProfileIntent.putExtra("device_id", connectedUser.getDevice_id());
                    startActivity(docProfileIntent);
                }
            }
        });
        startPaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                triggerPaymentStarted();

            }
        });

        chat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state above SCROLL_STATE_IDLE (0), that is a touch scroll or a fling, means
                // the user is moving, so history mode ends and later loads may follow new messages
                // again.
                if (scrollState > 0) {
                    loadingHistory = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the "new message" banner once the last row is on screen; for example first
                // 10 plus 5 visible equals 15 total, which means row 14, the last, is shown.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    relNewMessageArrived.setVisibility(View.GONE);
                }
            }
        });

        relNewMessageArrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling to getCount() moves past the final index, which lands on the last row.
                chat.smoothScrollToPosition(chat.getCount());
            }
        });


        Calendar calendar = Calendar.getInstance();

        // The picker opens on today's date moved back 18 years. Its month is zero-based, hence the
        // +1, and parts are not zero-padded: month index 2 and day 5 give year + "-3-5".
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                edtBirthDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        edtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year range is recomputed on each tap, capping the latest selectable year at
                // the current year minus 18.
                datePickerDialog.setYearRange(1910, Calendar.getInstance().get(Calendar.YEAR) - 18);
                datePickerDialog.show(getActivity().getFragmentManager(), DATEPICKER_TAG);
            }
        });

        // The name field shows first and last name joined by a space, but validateUserProfileData
        // sends the whole text as the first name.
        edtUsername.setText(AppPreferences.getInstance().getFirstName() + " " + AppPreferences.getInstance().getLastName());
        // Any stored gender other than exactly "Female" preselects Male, so the form always starts
        // with one radio checked.
        if (AppPreferences.getInstance().getGender().equals("Female"))
            radioFemale.setChecked(true);
        else
            radioMale.setChecked(true);

        edtBirthDate.setText(AppPreferences.getInstance().getDoB());

        // The button stays disabled while a request is in flight. It is re-enabled when validation
        // fails or when the server call fails, and on success the overlay is hidden instead.
        btnUpdateProdileAndContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                    btnUpdateProdileAndContinue.setEnabled(false);
                    if (validateUserProfileData()) {
                        sendUserInfoToServer(saveProfileReqBody);
                    } else
                        btnUpdateProdileAndContinue.setEnabled(true);

                } else {
                    ToastMaker.makeShortToast(R.string.error_message_no_network);
                }
            }
        });

        //Code for the first message to the referred doctor
        imgSendFirstMessageToDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the message is sent; the skip handler records the same flag.
                AppPreferences.getInstance().setReferrerThankDocWindowShown();

                // The analytics event fires before the empty-text check, so it is recorded even
                // when nothing is stored.
                trackMessageSent(MDContract.ChatEntry.MESSAGE_TYPE_TEXT, null);

                if (!edtFirstMessageToDoctor.getText().toString().trim().equals("")) {
                    String sendText = edtFirstMessageToDoctor.getText().toString().trim();
                    setSendText("");
                    storeAndPublishTextMsg(sendText);
                    relFirstMessageToDoctor.setVisibility(View.GONE);
                }
            }
        });

        //Code for the skip button on the first message to the referred doctor if he/she doesn't want
        //to send anything.
        txtSkipFirstMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance().setReferrerThankDocWindowShown();

                relFirstMessageToDoctor.setVisibility(View.GONE);
            }
        });

        //Show the first message window to referred doctor only and only if he/she is chatting
        //for the first time
        if (!connectedUser.isGpChatDoctor()) {
            // The prompt appears only for a non-GP doctor who is the user's first doctor, when the
            // local DB has no prior interaction with that device id and
            // isReferrerThankDocWindowShown returns true.
            if (AppPreferences.getInstance().getMyFirstDoctorDeviceId().equals(connectedUser.getDevice_id()) &&
                    !DBUtils.getInstance().hasIntercatedWithDeviceId(connectedUser.getDevice_id()) &&
                    AppPreferences.getInstance().isReferrerThankDocWindowShown()) {
                relFirstMessageToDoctor.setVisibility(View.VISIBLE);
            }
        }

        // Opening the chat clears payment-request, payment-cancelled and chat notifications, then
        // resets four notification counters to zero in the preferences file opened below.
        NotificationUtils.getInstance().dismissNotification(mActivityContext, NotificationUtils.PAYMENT_REQUEST_NOTIFICATION_ID);
        NotificationUtils.getInstance().dismissNotification(mActivityContext, NotificationUtils.PAYMENT_CANCELLED_NOTIFICATION_ID);
        NotificationUtils.getInstance().dismissNotification(mActivityContext, NotificationUtils.CHAT_NOTIFICATION_ID);
        mActivityContext.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putInt("payment_cancelled_count", 0).putInt("payment_notification_count", 0).putInt("invite_notification_count", 0).putInt("invite_accepted_notification", 0).apply();

        return view;
    }

    /**
     * Returns false when the back press was used to close the attachment panel, and true when the
     * host should handle back itself.
     */
    public boolean isBackOnBackPressed() {
        boolean result = false;
        if (linAttachment.getVisibility() == View.VISIBLE) {
            showAttachment(false);

        } else {
            result = true;
        }
        return result;
    }

    /**
     * Writes the outgoing text locally first and lets the loader show it; network delivery is a
     * separate step that PubnubManager performs for rows not yet synced. Offline, the row stays in
     * the table with its not-synced status.
     */
    private void storeAndPublishTextMsg(String textMsg) {

        ContentResolver resolver = mAppContext.getContentResolver();

        // Without a resolver nothing is stored or sent and only an error is logged.
        if (resolver == null) {

            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");

        } else {
            // Store Chat in DB.
            ContentValues cvText = new ContentValues();
            cvText.put("device_id", connectedUser.getDevice_id());
            cvText.put("from_me", 1);
            cvText.put("message_type", MDContract.ChatEntry.MESSAGE_TYPE_TEXT);
            // One timestamp from MDApplication is used for both the actual and received fields and
            // for the contact update. Because the loader sorts by received_at_timestamp ascending,
            // the new message lands at the bottom.
            long currentTime = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
            cvText.put("actual_timestamp", currentTime);
            cvText.put("received_at_timestamp", currentTime);
            cvText.put("data", textMsg);
            cvText.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
            // Evaluated before the insert, so the new row is not compared against itself when
            // deciding whether it starts a new day.
            cvText.put("first_message_of_the_day", DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(currentTime, connectedUser.getDevice_id()) ? 1 : 0);
            firstTimeLoadFinishCalled = true;

            resolver.insert(MDContract.ChatEntry.CONTENT_URI, cvText);

            //Store the last message time to person entry
            String updatePeopleWhereClause = "device_id=?";
            String[] updatePeopleSelectionArgs = new String[]{connectedUser.getDevice_id()};
            ContentValues cvUserUpdatePeople = new ContentValues();
            cvUserUpdatePeople.put("last_message_at", currentTime);
            // Updates the contact row matching this device id so its last_message_at reflects the
            // message just stored.
            resolver.update(MDContract.UserEntry.CONTENT_URI, cvUserUpdatePeople, updatePeopleWhereClause, updatePeopleSelectionArgs);

            // Jumps to the end at once; the loader reload that the insert triggers scrolls again
            // once the row appears.
            chat.setSelection(chat.getCount());

            //publish data
            if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                // Asks for all pending text messages to be synced, not only this one.
                PubnubManager.getInstance().syncNonSyncedMsgsWithServer();
            }
        }
    }

    /**
     * Rebuilds saveProfileReqBody from the form and stops at the first missing field: an empty
     * trimmed name sets an inline error, while missing gender or birth date shows a toast. It
     * returns true only when all three passed, and the body is left in the field for
     * sendUserInfoToServer.
     */
    public boolean validateUserProfileData() {

        boolean isSuccess = false;

        saveProfileReqBody = new SaveProfileReqBody();

        if (!edtUsername.getText().toString().trim().equals("")) {
            // The emptiness test uses the trimmed text, but the untrimmed text is what gets
            // stored.
            saveProfileReqBody.setFirstName(edtUsername.getText().toString());
        } else {
            txtLayoutUsername.setError(getString(R.string.error_name_missing));
            return isSuccess;
        }
        if (radioMale.isChecked()) {
            saveProfileReqBody.setGender("Male");
        } else if (radioFemale.isChecked()) {
            saveProfileReqBody.setGender("Female");
        }

        if (saveProfileReqBody.getGender().equals("Male") || saveProfileReqBody.getGender().equals("Female")) {
        } else {
            ToastMaker.makeShortToast(R.string.error_select_gender);
            return isSuccess;
        }

        if (!edtBirthDate.getText().toString().equals("")) {
            // The field holds the unpadded year-month-day text written by the date picker or
            // loaded from preferences, and DateTime.parseDateYMD converts it for the request.
            saveProfileReqBody.setBirthDay(DateTime.parseDateYMD(edtBirthDate.getText().toString()));
        } else {
            ToastMaker.makeShortToast(getString(R.string.enter_dob_text));
            return isSuccess;
        }
        isSuccess = true;
        return isSuccess;
    }

    /**
     * Posts the profile with the stored device id and auth key. On success it saves the fields in
     * preferences and sends them to analytics twice, first as super properties on a
     * "profile_filled" event and then as user profile properties, before closing the overlay.
     */
    public void sendUserInfoToServer(final SaveProfileReqBody saveProfileReqBody) {

        setProgress(true);
        RestAPI.getBsAppService().EditUserInfo(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(saveProfileReqBody), new Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean, Response response) {

                        //Set the info on the shared preferences
                        AppPreferences.getInstance().setIsUserInfoCapture(true);
                        AppPreferences.getInstance().setFirstName(saveProfileReqBody.getFirstName());
                        AppPreferences.getInstance().setGender(saveProfileReqBody.getGender());
                        // The birth date is stored as the field's raw text, not the parsed value
                        // that was sent.
                        AppPreferences.getInstance().setDoB(edtBirthDate.getText().toString());
                        List<MixpanelProperty> profileProperties = new ArrayList<>();

                        profileProperties.add(new MixpanelProperty("first_name", AppPreferences.getInstance().getFirstName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        profileProperties.add(new MixpanelProperty("last_name", AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        profileProperties.add(new MixpanelProperty("date_of_birth", AppPreferences.getInstance().getDoB(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        profileProperties.add(new MixpanelProperty("city", AppPreferences.getInstance().getCity(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        profileProperties.add(new MixpanelProperty("gender", AppPreferences.getInstance().getGender(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        MixPanelUtils.getInstance().trackEvent("profile_filled", profileProperties);

                        // The list is reused for the profile update with the same five values,
                        // only the property type changes.
                        profileProperties.clear();
                        profileProperties.add(new MixpanelProperty("first_name", AppPreferences.getInstance().getFirstName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        profileProperties.add(new MixpanelProperty("last_name", AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        profileProperties.add(new MixpanelProperty("date_of_birth", AppPreferences.getInstance().getDoB(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        profileProperties.add(new MixpanelProperty("city", AppPreferences.getInstance().getCity(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        profileProperties.add(new MixpanelProperty("gender", AppPreferences.getInstance().getGender(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        MixPanelUtils.getInstance().setProfileProperties(profileProperties);

                        relEditProfile.setVisibility(View.GONE);
                        setProgress(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the form stays open with its button re-enabled so the user
                        // can retry; the error is only logged.
                        setProgress(false);
                        btnUpdateProdileAndContinue.setEnabled(true);
                        Log.e("err", error.getMessage());
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera target path so a capture result delivered after recreation still
            // knows which file to scan and compress.
            mPhotoFilePath = savedInstanceState.getString(INSTANCE_STATE_IMAGE_PATH);
        }
    }

    /**
     * Posts to the UI thread so it can be called from callbacks on other threads; it does nothing
     * once the fragment is detached.
     */
    public void setSendText(final String sendTextValue) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendTxt.setText(sendTextValue);
                }
            });
    }

    public void loadingHistory() {
        loadingHistory = true;
    }

    /**
     * Swaps the chat list and input bar for the spinner, and back; every network or image step
     * that shows it also hides it on each outcome.
     */
    public void setProgress(boolean flag) {
        if (flag) {
            relProgressBar.setVisibility(View.VISIBLE);
            chat.setVisibility(View.GONE);
            relBottomContainer.setVisibility(View.GONE);
        } else {
            relProgressBar.setVisibility(View.GONE);
            chat.setVisibility(View.VISIBLE);
            relBottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the adapter with no cursor, finds all views, then starts the chat loader and applies
     * the payment state. The adapter receives rows later through onLoadFinished.
     */
    public void init(View view) {

        //Init Action Bar
        initActionBar(view);

        chatCursorAdapter = new ChatAdapter(this, null, 0, connectedUser.getName(), AppPreferences.getInstance().getFirstName(), connectedUser.isGpChatDoctor());
        chat = (ListView) view.findViewById(R.id.chat);
        chat.setAdapter(chatCursorAdapter);

        chatInputs = (RelativeLayout) view.findViewById(R.id.chatInputs);

        sendBtn = (ImageButton) view.findViewById(R.id.img_send);
        sendTxt = (EditText) view.findViewById(R.id.sendTxt);
        newAttach = (ImageButton) view.findViewById(R.id.img_attach);
        startPaymentBtn = (Button) view.findViewById(R.id.startPayment);
        relBottomContainer = (RelativeLayout) view.findViewById(R.id.bottomContainer);
        relProgressBar = (RelativeLayout) view.findViewById(R.id.rlt_progress);
        relNewMessageArrived = (RelativeLayout) view.findViewById(R.id.rel_new_message_arrived);
        linAttachment = (LinearLayout) view.findViewById(R.id.lin_attachment);
        relCameraButton = (RelativeLayout) view.findViewById(R.id.rel_button_camera);
        relGalleryButton = (RelativeLayout) view.findViewById(R.id.rel_button_gallery);
        relReportButton = (RelativeLayout) view.findViewById(R.id.rel_button_report);
        relEditProfile = (RelativeLayout) view.findViewById(R.id.rel_edit_profile);
        // Setting a click listener, even null, makes the overlay clickable, so taps on it are
        // consumed instead of reaching the chat beneath.
        relEditProfile.setOnClickListener(null);
        edtUsername = (CustomTextInputEditText) view.findViewById(R.id.txt_input_username);
        txtLayoutUsername = (TextInputLayout) view.findViewById(R.id.txt_input_layout_username);
        edtBirthDate = (CustomEditText) view.findViewById(R.id.edt_birth_date);
        // Not focusable, so a tap runs the click listener that opens the date picker instead of
        // raising the keyboard.
        edtBirthDate.setFocusable(false);
        radioMale = (CustomRadioButton) view.findViewById(R.id.radio_male);
        radioFemale = (CustomRadioButton) view.findViewById(R.id.radio_female);
        btnUpdateProdileAndContinue = (CustomButton) view.findViewById(R.id.btn_update_and_continue);

        //First Message to Doctor View init
        relFirstMessageToDoctor = (RelativeLayout) view.findViewById(R.id.rel_first_message_for_doctor);
        imgSendFirstMessageToDoctor = (ImageButton) view.findViewById(R.id.img_send_first_message_to_doctor);
        edtFirstMessageToDoctor = (CustomEditText) view.findViewById(R.id.edt_first_message_for_doctor);
        // Prefills a thank-you text that includes the doctor's name; the user can edit it before
        // sending.
        edtFirstMessageToDoctor.setText("Hello Dr. " + connectedUser.getName() + ". Thank you for introducing me to CareLink. This is great way to do my follow ups");
        txtSkipFirstMessage = (CustomTextView) view.findViewById(R.id.txt_skip_first_message_to_doctor);

        handler = new Handler();

        // Because the loader lives on the activity, an existing one is restarted so it queries
        // again with the current connectedUser instead of handing back old rows.
        Loader loaderChatFragment = getActivity().getSupportLoaderManager().getLoader(CHAT_LOADER);
        if (loaderChatFragment == null) {
            getActivity().getSupportLoaderManager().initLoader(CHAT_LOADER, Bundle.EMPTY, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(CHAT_LOADER, Bundle.EMPTY, this);
        }

        // Run after the views exist, because it changes the send button, hint and listeners.
        detectChatState();

    }

    public void initActionBar(View view) {

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        docName = (TextView) view.findViewById(R.id.docName);
        docImage = (CircleImageView) view.findViewById(R.id.docImage);

        // The general-practice chat shows a fixed name and no picture.
        if (connectedUser.isGpChatDoctor()) {
            docImage.setVisibility(View.GONE);
            docName.setText(getString(R.string.gp_chat_new_name));
        } else {
            docImage.setVisibility(View.VISIBLE);
            docName.setText(connectedUser.getName());
            // A downloaded image is loaded from its local file path, cropped to 200x200. Otherwise
            // the thumbnail is fetched by appending "_tn" to the server path, and the response is
            // decoded from Base64 into a bitmap. Decode errors are swallowed, and the placeholder
            // stays.
            if (connectedUser.isImageDownloaded() && connectedUser.getProfileImageUrl() != null) {
                Picasso.with(MDApplication.mContext)
                        .load(new File(connectedUser.getProfileImageUrl()))
                        .placeholder(R.drawable.doc_profile)
                        .resize(200, 200).centerCrop()
                        .into(docImage);
            } else if (connectedUser.getProfileImagePath() != null) {
                RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), connectedUser.getProfileImagePath() + "_tn", new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {

                        try {
                            byte[] decodedString = Base64.decode(s, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            docImage.setImageBitmap(decodedByte);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        }
        // The title is blanked so only the custom name view inside the toolbar shows.
        toolbar.setTitle("");
        mActivityContext.setSupportActionBar(toolbar);

        Drawable upArrow = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            upArrow = ContextCompat.getDrawable(mActivityContext, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        } else
            upArrow = ContextCompat.getDrawable(mActivityContext, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The back arrow is tinted white with SRC_ATOP before it becomes the home-as-up indicator.
        upArrow.setColorFilter(ContextCompat.getColor(mActivityContext, R.color.white), PorterDuff.Mode.SRC_ATOP);
        mActivityContext.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mActivityContext.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Opening or refreshing the chat sets this contact's unread count to zero. The first row of
     * the stored chat state then drives the view; no row, or a null cursor, is treated as
     * "not_pending" with amount 0.
     */
    public void detectChatState() {

        // reflectChatStateInView below sets its own hint for both "not_pending" and "pending",
        // replacing this one.
        if (AppPreferences.getInstance().getCanAskMedicalQuestion() && connectedUser.isGpChatDoctor())
            sendTxt.setHint("Enter a medical question...");

        DBUtils.getInstance().setUnreadCount(0, connectedUser.getDevice_id());
        Cursor cursor = DBUtils.getInstance().getChatStateFromDeviceId(connectedUser.getDevice_id());
        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToFirst();
            String paymentState = cursor.getString(cursor.getColumnIndex("payment_state"));
            int paymentId = cursor.getInt(cursor.getColumnIndex("payment_id"));
            int amount = cursor.getInt(cursor.getColumnIndex("amount"));
            // The adapter gets the payment id and state so it can render the payment request row
            // that matches.
            chatCursorAdapter.setPaymentState(paymentId, paymentState);
            reflectChatStateInView(paymentState, amount);
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
            reflectChatStateInView("not_pending", 0);
        }

    }

    /**
     * Only "not_pending" and "pending" change the view; any other state leaves the input bar as it
     * was. Both listeners are attached again on "not_pending" because "pending" removes them.
     */
    public void reflectChatStateInView(String paymentState, int amount) {
        if (paymentState.equals("not_pending")) {
            sendBtn.setBackgroundResource(R.drawable.circle_red_solid);
            newAttach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachment(linAttachment.getVisibility() != View.VISIBLE);
                }
            });
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClicked();
                }
            });
            sendTxt.setHint("Enter text here...");
            sendTxt.setEnabled(true);
        }
        // Locks input while a payment is due: the panel closes, the field is disabled and the
        // attach and send buttons get no listeners.
        if (paymentState.equals("pending")) {
            showAttachment(false);

            sendBtn.setBackgroundResource(R.drawable.circle_light_grey_solid);
            sendTxt.setHint("Please pay to continue...");
            sendTxt.setEnabled(false);
            newAttach.setOnClickListener(null);
            sendBtn.setOnClickListener(null);
        }
    }

    /**
     * Closes the panel and records analytics, then sends the text. In a GP chat that may still ask
     * a medical question, trimmed text longer than 10 characters is also submitted as the
     * question. For example "headache" (8) is only sent as a chat message, while "fever for three
     * days" is both.
     */
    public void onSendClicked() {

        showAttachment(false);

        trackMessageSent(MDContract.ChatEntry.MESSAGE_TYPE_TEXT, null);

        if (AppPreferences.getInstance().getCanAskMedicalQuestion() && connectedUser.isGpChatDoctor() && sendTxt.getText().toString().trim().length() > 10) {

            SaveMedicalQueryReqBody medicalQueryReqBody = new SaveMedicalQueryReqBody();
            medicalQueryReqBody.setMedicalQuery(sendTxt.getText().toString().trim());
            submitMQ(medicalQueryReqBody);
        }

        // Empty or whitespace-only input stores nothing; the field is cleared before storing so a
        // second tap cannot resend the same text.
        if (!sendTxt.getText().toString().trim().equals("")) {

            String sendText = sendTxt.getText().toString().trim();
            setSendText("");
            storeAndPublishTextMsg(sendText);
        }
    }

    /**
     * Opens the payment checkout for the given amount string. It is multiplied by 100 into the
     * smallest currency unit, so "250" becomes 25000.0. Parse or JSON errors are shown as a long
     * toast instead of opening checkout.
     */
    public void startPayment(String amount) {

        final Checkout checkout = new Checkout();
        checkout.setPublicKey("YOUR_RAZORPAY_KEY_ID");

        try {
            JSONObject options = new JSONObject("{" +
                    "description: 'Consult Charge'," +
                    "image: 'https://rzp-mobile.s3.amazonaws.com/images/rzp.png'," +
                    "currency: 'INR'" +
                    "}");
            options.put("amount", Float.parseFloat(amount) * 100);
            options.put("name", "CareLink");
            // The contact is prefilled with the stored mobile number, and the email is left empty.
            options.put("prefill", new JSONObject("{email: '', " +
                    "contact: '" + AppPreferences.getInstance().getMobile() + "'}"));
            checkout.open(getActivity(), options);

        } catch (Exception e) {
            ToastMaker.makeLongToast(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Opens the panel only if it is GONE, with a 400 ms bounce scale. While it is open, touching
     * the chat list closes it. Closing runs a 200 ms scale-down and sets GONE only when that
     * animation ends. A close request with the panel already GONE does nothing.
     */
    public void showAttachment(boolean showAttachment) {
        if (showAttachment && linAttachment.getVisibility() == View.GONE) {
            linAttachment.setVisibility(View.VISIBLE);
            Animation animation = Utils.scaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 0.3f, 1.0f, 400);
            animation.setInterpolator(new BounceInterpolator());
            linAttachment.startAnimation(animation);

            chat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showAttachment(false);
                    // Returning false leaves the touch unconsumed, so the list still scrolls while
                    // the panel closes.
                    return false;
                }
            });

        } else if (linAttachment.getVisibility() == View.VISIBLE) {
            linAttachment.setVisibility(View.VISIBLE);
            Animation animation = Utils.scaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.3f, 1.0f, 200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    linAttachment.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linAttachment.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            linAttachment.startAnimation(animation);

            // Removes the close-on-touch listener, so list touches stop triggering showAttachment
            // once the panel is hiding.
            chat.setOnTouchListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The coach mark points at the report button and is shown only if the builder reports it
        // has not been shown already.
        CoachMarkDialog.Builder coachMarkBuilder = CoachMarkDialog.Builder.NewBuilder(this, getContext());

        coachMarkBuilder.addMark(R.layout.coach_mark_chats, new View[]{relReportButton});

        // The fragment is registered with the application only between onResume and onPause, so
        // onDatasetChanged reaches it only while it is in the foreground.
        if (!coachMarkBuilder.isAlreadyShown())
            coachMarkBuilder.show();

        ((MDApplication) getActivity().getApplication()).attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MDApplication) getActivity().getApplication()).dettach(this);
    }

    @Override
    public void onDatasetChanged(String resource) {
        // Only the "chat" resource matters. Work is moved to the UI thread because it touches the
        // LoaderManager and views, and the null activity check skips notifications arriving after
        // detach.
        if (resource.equals("chat") && getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Loader loaderChatFragment = getActivity().getSupportLoaderManager().getLoader(CHAT_LOADER);
                    if (loaderChatFragment == null) {
                        getActivity().getSupportLoaderManager().initLoader(CHAT_LOADER, Bundle.EMPTY, ChatFragment.this);
                    } else {
                        getActivity().getSupportLoaderManager().restartLoader(CHAT_LOADER, Bundle.EMPTY, ChatFragment.this);
                    }
                    // The payment state is checked again alongside the reload, since a dataset
                    // change can carry a new payment request.
                    detectChatState();
                }
            });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {

            case CHAT_LOADER:
                cursorLoader = new CursorLoader(getActivity(), MDContract.MEDIA_BY_CHAT_CONTENT_URI,
                        null,
                        "device_id = ?",
                        new String[]{connectedUser.getDevice_id()},
                        "received_at_timestamp ASC");
                break;

        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {

            case CHAT_LOADER:
                if (!loadingHistory) {
                    int lastPosition = chat.getLastVisiblePosition();

                    boolean scrollToCount = false;

                    if (chat.getCount() < data.getCount()) {
                        if (lastPosition != ListView.INVALID_POSITION && lastPosition < data.getCount() - 2) {
                            relNewMessageArrived.setVisibility(View.VISIBLE);
                        } else {
                            scrollToCount = true;
                        }
                    }

                    chatCursorAdapter.swapCursor(data);

                    if (scrollToCount) {
                        // The jump is posted 100 ms later, after swapCursor has had time to lay
                        // out the new rows, and uses the row count captured now.
                        final int dataCount = data.getCount();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chat.setSelection(dataCount);
                            }
                        }, 100L);

                    }

                } else {
                    // In history mode, older rows come in above the reader, so the first visible
                    // position is shifted by the number of added rows. For example, first visible
                    // 0 plus 30 new rows selects row 30, the same message.
                    int position = chat.getFirstVisiblePosition();
                    int positionDiff = data.getCount() - chat.getCount();
                    chatCursorAdapter.swapCursor(data);
                    chat.setSelection(position + positionDiff);
                }

                // Run after each load so a payment state changed by incoming data locks or unlocks
                // the input.
                detectChatState();
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {

            case CHAT_LOADER:
                // Drops the cursor reference before the loader closes it, so the adapter never
                // reads a closed cursor.
                chatCursorAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending camera path; it may be null when no capture is in progress.
        outState.putString(INSTANCE_STATE_IMAGE_PATH, mPhotoFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * submit user's medical question to server
     *
     * @param medicalQueryReqBody
     */
    public void submitMQ(SaveMedicalQueryReqBody medicalQueryReqBody) {
        // On success further medical questions are turned off and the hint is cleared, and the
        // profile form appears if no profile was captured yet. Failure only logs, leaving the
        // permission on so a later long message submits again.
        RestAPI.getBsAppService().saveMedicalQuery(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                JSONConverter.getRawJson(medicalQueryReqBody),
                new Callback<Integer>() {
                    @Override
                    public void success(Integer integer, Response response) {

                        AppPreferences.getInstance().setCanAskMedicalQuestion(false);
                        sendTxt.setHint("");
                        if (!AppPreferences.getInstance().getIsUserInfoCapture()) {
                            showEditProfileFragment();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("error", error.getMessage());
                    }
                });
    }

    /**
     * Tells the media scanner about the new photo, then hands the path to CompressAndStoreImage,
     * which reports back through onImageProcessing and onImageStored. mPhotoFilePath must be set,
     * which the camera click or restored state ensures.
     */
    private void processCapturedImage() {
        /*
         * Notify the media scanner that a new file has been added to the system.
         */
        final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri pictureUri = Uri.fromFile(new File(mPhotoFilePath));
        scanFileIntent.setData(pictureUri);
        getActivity().sendBroadcast(scanFileIntent);
        new CompressAndStoreImage(this).execute(mPhotoFilePath);
    }

    private void processImageSelected(Intent data) {
        // Reads the DATA column of the picked URI to turn it into a file path, taking the first
        // row of the result.
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String galleryPicturePath = cursor.getString(columnIndex);
        cursor.close();
        new CompressAndStoreImage(this).execute(galleryPicturePath);
    }

    /**
     * Builds the extension from the URI's last segment with spaces removed and stores nothing when
     * none is found. The file is copied into a new media file whose name carries that extension; a
     * failed copy is logged and the destination is still stored.
     */
    private void processFileSelected(Intent data) {

        String filePath = data.getData().getPath();
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(data.getData().getLastPathSegment().replaceAll(" ", ""));
        if (!fileExtension.isEmpty()) {
            File sourceMediaFile = new File(filePath);
            File destMediaFile = MediaUtils.getInstance().createMediaFile(fileExtension);
            try {
                FileUtils.copyFile(sourceMediaFile, destMediaFile);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            storeAndPublishMedia(destMediaFile.getAbsolutePath());
        }
    }

    public Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * The name uses the capture time to the second in the public Pictures folder: "IMG_" plus
     * eight date digits, an underscore and six time digits, then ".jpg". Two captures within the
     * same second get the same name.
     */
    private static File getOutputMediaFile() {

        File mediaStorageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                + timeStamp + ".jpg");
    }

    /**
     * Records a local image as a sent media message in three steps, then asks PubnubManager to
     * upload it when online. First the media row with a random UUID, paths and a thumbnail, then
     * one row per byte part pointing to that media id, then the chat row and contact timestamp.
     * Returns the MIME type, or null when nothing was stored or the file is missing.
     */
    private String storeAndPublishMedia(String imagePath) {

        ContentResolver resolver = mAppContext.getContentResolver();
        String mime = null;

        if (resolver == null) {

            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");

        } else if (imagePath == null) {
            Log.e(TAG, "Error in processing image");
        } else {

            ContentValues cvImage = new ContentValues();
            cvImage.put("has_thumb", 1);
            String imageUUID = UUID.randomUUID().toString();
            cvImage.put("media_uuid", imageUUID);
            cvImage.put("main_media_local_path", imagePath);

            // The full image is decoded, then ThumbnailUtils center-crops and scales it to
            // 150x150. The thumbnail is written as the UUID plus "_tn.jpg" under the base image
            // path.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, 150, 150);

            File thumbFile = MediaUtils.getInstance().storeBitmapOnFilePath(MediaUtils.getInstance().getBaseImagePath() + imageUUID + "_tn.jpg", thumbBitmap);

            cvImage.put("thumb_media_local_path", thumbFile.getAbsolutePath());

            // The thumbnail bitmap is freed as soon as its file is written; only its path is kept.
            thumbBitmap.recycle();

            // Both states are set to downloaded because the sender already has the full image and
            // the thumbnail on disk.
            cvImage.put("media_main_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED);
            cvImage.put("media_thumb_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED);

            File file = new File(imagePath);
            // Type and size are filled only when the file exists; otherwise the returned mime
            // stays null.
            if (file.exists()) {
                mime = FileUtils.getMimeTypeOfFile(file.getName());
                cvImage.put("media_type", mime);
                cvImage.put("media_size", file.length());
            }

            // Split the file into parts of at most 64 KB for upload
            List<byte[]> parts = FileUtils.getBytePartsOfFile(MDContract.MediaPartsEntry.MEDIA_PART_BASIC_SIZE, file.getAbsolutePath());
            // For example, a 150,000-byte file cut into 64 KB parts gives 3 parts of 65,536,
            // 65,536 and 18,928 bytes, so total_parts is 3.
            cvImage.put("total_parts", parts.size());


            Uri uri = resolver.insert(MDContract.MediaEntry.CONTENT_URI, cvImage);
            // The new media row's id is read from the end of the returned URI; the parts and the
            // chat row use it to point back to the media.
            long mediaId = ContentUris.parseId(uri);

            int i = 1;
            for (byte[] bytesPart : parts) {
                ContentValues cvImagePart = new ContentValues();
                cvImagePart.put("part_data", bytesPart);
                cvImagePart.put("is_part_uploaded", 0);
                cvImagePart.put("media_id", mediaId);
                // part_size holds the part's byte length. part_number counts from 1.
                cvImagePart.put("part_size", bytesPart.length);
                cvImagePart.put("part_number", i++);
                resolver.insert(MDContract.MediaPartsEntry.CONTENT_URI, cvImagePart);
            }


            // Store Chat in DB.
            ContentValues cvText = new ContentValues();
            cvText.put("device_id", connectedUser.getDevice_id());
            cvText.put("from_me", 1);
            cvText.put("message_type", MDContract.ChatEntry.MESSAGE_TYPE_MEDIA);
            long currentTime = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
            cvText.put("actual_timestamp", currentTime);
            cvText.put("received_at_timestamp", currentTime);
            // The chat row starts in an image-not-uploaded status and is linked to the media by
            // media_id; its timestamps match the contact update below.
            cvText.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_IMAGE_NOT_UPLOADED_YET);
            cvText.put("first_message_of_the_day", DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(currentTime, connectedUser.getDevice_id()) ? 1 : 0);
            cvText.put("media_id", mediaId);
            firstTimeLoadFinishCalled = true;

            resolver.insert(MDContract.ChatEntry.CONTENT_URI, cvText);


            //Store the last message time to person entry
            String updatePeopleWhereClause = "device_id=?";
            String[] updatePeopleSelectionArgs = new String[]{connectedUser.getDevice_id()};
            ContentValues cvUserUpdatePeople = new ContentValues();
            cvUserUpdatePeople.put("last_message_at", currentTime);
            resolver.update(MDContract.UserEntry.CONTENT_URI, cvUserUpdatePeople, updatePeopleWhereClause, updatePeopleSelectionArgs);

            chat.setSelection(chat.getCount());

            //publish data
            if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                // Only this media item is passed for syncing, unlike the text path, which syncs
                // all pending messages.
                PubnubManager.getInstance().syncNonSyncedMediaWithServer(mediaId);
            }
        }
        return mime;
    }

    /**
     * Reads the payment id and amount from the stored chat state and reports the payment as
     * started. The server's true answer opens checkout with that amount and stores the request id.
     * False means the doctor withdrew the request, so input is unlocked. A request failure only
     * re-enables the button.
     */
    public void triggerPaymentStarted() {
        setProgress(true);
        Cursor cursor = DBUtils.getInstance().getChatStateFromDeviceId(connectedUser.getDevice_id());
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            final int requestId = cursor.getInt(cursor.getColumnIndex("payment_id"));
            final int amount = cursor.getInt(cursor.getColumnIndex("amount"));
            cursor.close();

            PaymentStatusReqBody statusReqBody = new PaymentStatusReqBody();
            statusReqBody.setRequestId(String.valueOf(requestId));

            // Disabled for the length of the request so repeated taps cannot send multiple start
            // reports.
            startPaymentBtn.setEnabled(false);

            RestAPI.getBsAppService().sendPaymentStarted(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(),
                    JSONConverter.getRawJson(statusReqBody), new Callback<Boolean>() {
                        @Override
                        public void success(Boolean success, Response response) {
                            setProgress(false);
                            if (success) {

                                startPaymentBtn.setEnabled(true);
                                AppPreferences.getInstance().setReqId(String.valueOf(requestId));
                                startPayment(String.valueOf(amount));
                            } else {

                                ToastMaker.makeLongToast(R.string.error_payment_canceled_by_doc);
                                reflectChatStateInView("not_pending", 0);
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setProgress(false);

                            startPaymentBtn.setEnabled(true);

                        }
                    });
        } else {
            // With no stored state there is nothing to pay: the spinner is hidden, a generic toast
            // is shown and the device id is logged.
            if (cursor != null)
                cursor.close();
            setProgress(false);
            ToastMaker.throwGenericToast();
            Log.e(TAG, "Chat state not fount for device id " + connectedUser.getDevice_id());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored. The camera case does not read the returned
        // intent, because the file path was stored before launch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAPTURE_IMAGE:
                    processCapturedImage();
                    break;
                case REQUEST_CODE_SELECT_IMAGE:
                    if (data != null)
                        processImageSelected(data);
                    break;
                case REQUEST_CODE_SELECT_FILE:
                    if (data != null)
                        processFileSelected(data);
                    break;

            }
        }
    }

    /**
     * Shows the profile overlay view inside this fragment's layout; no separate fragment is
     * involved.
     */
    public void showEditProfileFragment() {
        relEditProfile.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a "msg_sent" event and increments the user's sent-to-doctor count by 1. Text messages
     * add only the type, while media also adds the MIME type and is_report false. Any other type
     * adds neither, so it carries only the common properties.
     */
    private void trackMessageSent(int msgType, String mimeType) {
        List<MixpanelProperty> info = new ArrayList<>();
        List<MixpanelProperty> profileInfo = new ArrayList<>();

        info.add(new MixpanelProperty("msg_medium", "app", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        profileInfo.add(new MixpanelProperty("msg_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
        info.add(new MixpanelProperty("msg_flow", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        switch (msgType) {
            case MDContract.ChatEntry.MESSAGE_TYPE_TEXT:
                info.add(new MixpanelProperty("msg_type", "text", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                break;
            case MDContract.ChatEntry.MESSAGE_TYPE_MEDIA:
                info.add(new MixpanelProperty("msg_type", "image", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                info.add(new MixpanelProperty("mime_type", mimeType, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                info.add(new MixpanelProperty("is_report", false, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                break;
        }

        info.add(new MixpanelProperty("receiver_name", connectedUser.getName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        info.add(new MixpanelProperty("receiver_number", connectedUser.getPhoneNumber(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        info.add(new MixpanelProperty("sender_name", AppPreferences.getInstance().getFirstName() + " " + AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
        info.add(new MixpanelProperty("sender_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));

        MixPanelUtils.getInstance().trackEvent("msg_sent", info);

        MixPanelUtils.getInstance().setProfileProperties(profileInfo);
    }


    @Override
    public void onImageProcessing() {
        setProgress(true);
    }

    @Override
    public void onImageStored(String path) {
        setProgress(false);
        if (path != null) {
            String mime = storeAndPublishMedia(path);
            trackMessageSent(MDContract.ChatEntry.MESSAGE_TYPE_MEDIA, mime);
        } else
            ToastMaker.makeLongToast("Image size is too large");
    }
}
