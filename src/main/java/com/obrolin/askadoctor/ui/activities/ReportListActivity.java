/*
 * Lists stored reports from a content provider through one cursor loader, filtered by a search
 * box, and lets the user open a report's details or share it, or, when opened from a chat, send
 * the chosen report as an outgoing media chat message and close. New reports come from the camera
 * or gallery, and the image is handed to a background CompressAndStoreImage task. That task's
 * callbacks show a progress dialog and then open AddMediaToReportActivity with the stored file
 * path. photoFilePath links the camera click, the saved instance state and the capture result, so
 * the capture path survives recreation. The loader is started or restarted from onCreate, from
 * each search edit and from "media" dataset-change callbacks, which arrive while the activity is
 * attached to the application between onResume and onPause.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.data.MediaModel;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.adapter.ReportListCursorAdapter;
import com.obrolin.askadoctor.ui.fragments.DoctorListSingleSelectDialog;
import com.obrolin.askadoctor.ui.fragments.ReportDetailsDialog;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CompressAndStoreImage;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        OutdatedResourceSubscriber, CompressAndStoreImage.OnImageStoredListener {

    /**
     * Bundle key for photoFilePath, so the capture path is kept if the activity is recreated while
     * the camera app is in front.
     */
    private static final String INSTANCE_STATE_IMAGE_PATH = "instance_State_image_path";
    private static final String TAG = ReportListActivity.class.getSimpleName();
    /**
     * Request codes that select the branch taken in onActivityResult.
     */
    static final int REQUEST_CODE_SELECT_IMAGE = 100,
            REQUEST_CODE_CAPTURE_IMAGE = 1,
            REQUEST_CODE_SELECT_FILE = 101;
    /**
     * Loader id used by every initLoader and restartLoader call and matched in each loader
     * callback.
     */
    private static final int REPORTS_LOADER = 11;

    Activity mActivityContext;
    Context mAppContext;
    ReportListCursorAdapter reportListCursorAdapter;
    RecyclerView recReportList;
    CustomEditText edtSearchReport;
    ImageButton imgAddReport;
    LinearLayout linEmptyReportList, linAttachment;
    CustomTextView txtNoSearchResult;
    RelativeLayout relCameraButton, relGalleryButton;

    ProgressDialog progressDialog;

    /**
     * photoFilePath is set just before the camera launch and read back in processCapturedImage;
     * fromChatDeviceId is the recipient device id read from the launching intent in chat mode.
     */
    String photoFilePath, fromChatDeviceId;
    /**
     * Null means no filter. It is set from non-empty search text and read by onCreateLoader and
     * onLoadFinished.
     */
    String searchString;
    /**
     * Chat mode changes the title, hides the add button, changes item clicks and limits the query
     * to reports with the added-to-report sync status.
     */
    boolean fromChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        mActivityContext = ReportListActivity.this;
        mAppContext = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Reports");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        linAttachment = (LinearLayout) findViewById(R.id.lin_attachment);
        relCameraButton = (RelativeLayout) findViewById(R.id.rel_button_camera);
        relGalleryButton = (RelativeLayout) findViewById(R.id.rel_button_gallery);
        imgAddReport = (ImageButton) findViewById(R.id.img_add_report);
        recReportList = (RecyclerView) findViewById(R.id.rec_report_list);
        linEmptyReportList = (LinearLayout) findViewById(R.id.lin_empty_reports);
        edtSearchReport = (CustomEditText) findViewById(R.id.edt_search);
        txtNoSearchResult = (CustomTextView) findViewById(R.id.txt_no_search_results);

        // Starts with the attachment panel collapsed; if the layout already has it GONE, this call
        // does nothing.
        showAttachment(false);

        imgAddReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: true opens the panel only when it is GONE, and false shrinks
                // it when it is visible.
                showAttachment((linAttachment.getVisibility() == View.GONE));
            }
        });

        // Restores the pending capture path, so a result arriving after recreation can still find
        // the photo file.
        if (savedInstanceState != null) {
            photoFilePath = savedInstanceState.getString(INSTANCE_STATE_IMAGE_PATH);
        }

        relCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle the capture intent, the click does nothing and the panel
                // stays open.
                if (intent.resolveActivity(mActivityContext.getPackageManager()) != null) {
                    Uri photoURI = getOutputImageFileUri();
                    // The camera app writes to the EXTRA_OUTPUT Uri, and this remembered path is
                    // how processCapturedImage finds the file afterwards.
                    photoFilePath = photoURI.getPath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    showAttachment(false);
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
                }
            }
        });

        relGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from images only; the returned content Uri is resolved in
                // processImageSelected.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                showAttachment(false);
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
            }
        });

        edtSearchReport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showAttachment(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showAttachment(false);
                // Empty text becomes null, so onCreateLoader drops the LIKE filter and
                // onLoadFinished shows the empty-list view instead of the no-results text.
                if (s.length() > 0) {
                    searchString = s.toString();
                } else {
                    searchString = null;
                }
                // initLoader reuses an existing loader with its old query, so restartLoader is
                // needed once a loader exists; only then does onCreateLoader run again with the
                // new searchString.
                if (getSupportLoaderManager().getLoader(REPORTS_LOADER) == null) {
                    getSupportLoaderManager().initLoader(REPORTS_LOADER, Bundle.EMPTY, ReportListActivity.this);
                } else {
                    getSupportLoaderManager().restartLoader(REPORTS_LOADER, Bundle.EMPTY, ReportListActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (recReportList != null) {
            recReportList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivityContext);
            recReportList.setLayoutManager(layoutManager);

            // Without this extra, fromChat stays false and the normal report list is shown.
            if (getIntent().hasExtra("from_chat_to_report_list")) {
                fromChat = getIntent().getBooleanExtra("from_chat_to_report_list", false);
                if (fromChat) {
                    toolbar.setTitle("Select Report");
                    txtNoSearchResult.setText(getString(R.string.add_new_report_from_home_tab));
                    fromChatDeviceId = getIntent().getStringExtra("device_id_from_chat_to_report_list");
                    imgAddReport.setVisibility(View.GONE);
                }
            } else {
                toolbar.setTitle("Reports");
                imgAddReport.setVisibility(View.VISIBLE);
            }

            // Item clicks depend on the mode. In chat mode a tap sends the report and share clicks
            // are ignored; otherwise a tap opens the details dialog and share opens the doctor
            // picker.
            reportListCursorAdapter = new ReportListCursorAdapter(mActivityContext, fromChat, new ReportListCursorAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(long mediaId) {
                    if (fromChat) {
                        storeAndPublishReportAsMediaMessage(mediaId, fromChatDeviceId);
                    } else {
                        displayReports(mediaId);
                    }
                }

                @Override
                public void onItemShareClicked(long mediaId) {
                    if (!fromChat) {
                        shareReport(mediaId);
                    }
                }
            });
            recReportList.setAdapter(reportListCursorAdapter);
        }

        // Asks the shared manager to update the dropdown item set identified as the reports type.
        PubnubManager.getInstance().updateDropdownItemSet(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID);

        // Runs the first query; on recreation an existing loader is restarted so it reflects the
        // current fromChat and search values.
        if (getSupportLoaderManager().getLoader(REPORTS_LOADER) == null) {
            getSupportLoaderManager().initLoader(REPORTS_LOADER, Bundle.EMPTY, this);
        } else {
            getSupportLoaderManager().restartLoader(REPORTS_LOADER, Bundle.EMPTY, this);
        }
    }

    /**
     * Opens the panel with a 400 ms bounce after hiding the keyboard, and while it is open,
     * touches on the search field or the list close it. Any other call that finds the panel
     * visible plays a 200 ms shrink, including show == true: for example, showAttachment(true) on
     * a visible panel fails the first test and shrinks it.
     */
    public void showAttachment(boolean show) {
        if (show && linAttachment.getVisibility() == View.GONE) {
            Utils.hideKeyboard(mActivityContext);
            linAttachment.setVisibility(View.VISIBLE);
            Animation expand = Utils.scaleAnimation(0, 1, 0, 1, 0.8f, 1f, 400);
            expand.setInterpolator(new BounceInterpolator());
            linAttachment.startAnimation(expand);

            edtSearchReport.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showAttachment(false);
                    // Returning false leaves the touch unconsumed, so the field still takes focus
                    // and the list still scrolls while the panel closes.
                    return false;
                }
            });

            recReportList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showAttachment(false);
                    return false;
                }
            });
        } else if (linAttachment.getVisibility() == View.VISIBLE) {
            // The panel stays VISIBLE while the shrink plays; it becomes GONE only in
            // onAnimationEnd, otherwise the animation would not be drawn.
            linAttachment.setVisibility(View.VISIBLE);
            Animation shrink = Utils.scaleAnimation(1, 0, 1, 0, 0.8f, 1f, 200);
            shrink.setAnimationListener(new Animation.AnimationListener() {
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
            linAttachment.startAnimation(shrink);
            // Removes the touch hooks so a closed panel no longer reacts to touches on the field
            // or the list.
            edtSearchReport.setOnTouchListener(null);
            recReportList.setOnTouchListener(null);
        }
    }

    /**
     * Inserts an outgoing chat row of media type pointing at mediaId and marked not synced on both
     * channels, then sets the recipient's last_message_at. Analytics are recorded only when both
     * the recipient row and the report row are found. A sync is requested when online, and the
     * activity finishes whenever the resolver exists.
     */
    private void storeAndPublishReportAsMediaMessage(long mediaId, String toDeviceId) {
        ContentResolver contentResolver = mAppContext.getContentResolver();

        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
        } else {

            ContentValues contentValueChat = new ContentValues();
            contentValueChat.put("device_id", toDeviceId);
            contentValueChat.put("from_me", 1);
            contentValueChat.put("message_type", MDContract.ChatEntry.MESSAGE_TYPE_MEDIA);
            // One timestamp, taken from the application's adjusted clock, is used for both chat
            // timestamps, the first-of-day check and last_message_at, so they all agree.
            long timestamp = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
            contentValueChat.put("actual_timestamp", timestamp);
            contentValueChat.put("received_at_timestamp", timestamp);
            contentValueChat.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
            // This check runs before the insert below, so the new row is not yet in the table when
            // it is evaluated.
            contentValueChat.put("first_message_of_the_day", DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(timestamp, toDeviceId) ? 1 : 0);
            contentValueChat.put("media_id", mediaId);
            contentResolver.insert(MDContract.ChatEntry.CONTENT_URI, contentValueChat);

            String usersTableWhere = "device_id=?";
            String[] whereArgs = {toDeviceId};
            ContentValues contentValuesPeople = new ContentValues();
            contentValuesPeople.put("last_message_at", timestamp);
            contentResolver.update(MDContract.UserEntry.CONTENT_URI, contentValuesPeople, usersTableWhere, whereArgs);

            // Recipient name and phone for the analytics event. The same device_id filter is used
            // as in the update above.
            Cursor receiverCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI, new String[]{"name", "phone_no"}, usersTableWhere, new String[]{toDeviceId}, null);
            if (receiverCursor != null) {
                if (receiverCursor.moveToNext()) {
                    String projection[] = {"media_type", "media_name", "media_description", "set_item_value"};
                    String selection = "is_report = 1 AND medias._id = ?";
                    // Loads the report's mime type, name, description and type value, restricted
                    // to report rows with this media id.
                    Cursor reportCursor = contentResolver.query(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, projection, selection, new String[]{String.valueOf(mediaId)}, null);
                    if (reportCursor != null) {
                        if (reportCursor.moveToNext()) {
                            List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                            String receiverName = receiverCursor.getString(receiverCursor.getColumnIndex("name"));
                            String receiverNumber = receiverCursor.getString(receiverCursor.getColumnIndex("phone_no"));

                            mixpanelProperties.add(new MixpanelProperty("msg_medium", "app", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("msg_flow", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("msg_type", "image", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("mime_type", reportCursor.getString(reportCursor.getColumnIndex("media_type")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("sender_name", AppPreferences.getInstance().getFirstName() + " " + AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("sender_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("receiver_name", receiverName, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("receiver_number", receiverNumber, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));

                            mixpanelProperties.add(new MixpanelProperty("is_report", true, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("report_shared_from", "live_chat", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("report_name", reportCursor.getString(reportCursor.getColumnIndex("media_name")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            mixpanelProperties.add(new MixpanelProperty("report_type", reportCursor.getString(reportCursor.getColumnIndex("set_item_value")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            String reportDescription = reportCursor.getString(reportCursor.getColumnIndex("media_description"));
                            // Sends only whether a non-empty description exists, never its text.
                            mixpanelProperties.add(new MixpanelProperty("report_description", (reportDescription != null && !reportDescription.isEmpty()), MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                            MixPanelUtils.getInstance().trackEvent("msg_sent", mixpanelProperties);

                            List<MixpanelProperty> profileProperties = new ArrayList<>();
                            // Both profile counters increase by one for each report sent.
                            profileProperties.add(new MixpanelProperty("msg_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                            profileProperties.add(new MixpanelProperty("report_share_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                            MixPanelUtils.getInstance().setProfileProperties(profileProperties);
                        }
                        // The report cursor is closed inside the recipient branch, before the
                        // recipient cursor is closed below.
                        reportCursor.close();
                    }
                }
                receiverCursor.close();
            }

            // When offline, the inserted row keeps its not-synced status and no sync is requested
            // here.
            if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                PubnubManager.getInstance().syncNonSyncedMsgsWithServer();
            }

            // Finishing also happens when the analytics lookups found no rows; the chat row has
            // already been inserted by then.
            finish();
        }
    }

    public Uri getOutputImageFileUri() {
        return Uri.fromFile(getOutputImageFile());
    }

    /**
     * Builds a path in the public Pictures directory, named by the local capture time to the
     * second in yyyyMMdd_HHmmss form, plus ".jpg".
     */
    private static File getOutputImageFile() {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
    }


    @Override
    protected void onResume() {
        // The attach call below registers this activity for onDatasetChanged while it is in the
        // foreground; onPause detaches it.
        super.onResume();
        ((MDApplication) getApplication()).attach(this);
        Utils.hideKeyboard(this);
    }

    @Override
    protected void onPause() {
        ((MDApplication) getApplication()).dettach(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending camera path. It is null when no capture has been started.
        outState.putString(INSTANCE_STATE_IMAGE_PATH, photoFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped entirely, with no processing and no analytics
        // event.
        if (resultCode == RESULT_OK) {
            List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
            String mimeType = null;
            switch (requestCode) {
                case REQUEST_CODE_SELECT_IMAGE:
                    // With null data nothing is processed, but the event below is still sent, with
                    // a null mime type and no report_add_via.
                    if (data != null) {
                        mimeType = processImageSelected(data);
                        mixpanelProperties.add(new MixpanelProperty("report_add_via", "gallery", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                    }
                    break;
                case REQUEST_CODE_CAPTURE_IMAGE:
                    // A capture result is not checked for data, because the photo is written to
                    // the EXTRA_OUTPUT file rather than returned in the intent.
                    mimeType = processCapturedImage();
                    mixpanelProperties.add(new MixpanelProperty("report_add_via", "camera", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                    break;
                case REQUEST_CODE_SELECT_FILE:
                    if (data != null) {
                        mimeType = processFileSelected(data);
                        mixpanelProperties.add(new MixpanelProperty("report_add_via", "files", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                    }
                    break;
            }
            // One analytics event per OK result; mime_type is null when a processing step returned
            // null.
            mixpanelProperties.add(new MixpanelProperty("mime_type", mimeType, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            MixPanelUtils.getInstance().trackEvent("clicked_report_add", mixpanelProperties);
        }
    }

    /**
     * Broadcasts a media scan so the new photo appears in the media store, starts compression (its
     * callbacks open the next screen) and returns the mime type derived from the file name.
     */
    private String processCapturedImage() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(photoFilePath));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        new CompressAndStoreImage(ReportListActivity.this).execute(photoFilePath);

        return FileUtils.getMimeTypeOfFile(new File(photoFilePath).getName());
    }

    /**
     * Resolves the picked content Uri to a file path through the DATA column. If the query returns
     * no cursor, nothing is processed and null is returned. A row with no such path, or no row,
     * shows the generic error instead.
     */
    private String processImageSelected(Intent data) {
        String mimeType = null;
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            // moveToFirst is false when the query returns no rows; that case joins the
            // missing-path case below.
            boolean hasRow = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // getColumnIndex gives -1 when the provider has no DATA column, and the path is then
            // treated as missing.
            String galleryPicturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (galleryPicturePath == null) {
                ToastMaker.throwGenericToast();
                return null;
            }

            // The compression task reports back through onImageProcessing and onImageStored on
            // this activity.
            new CompressAndStoreImage(ReportListActivity.this).execute(galleryPicturePath);

            mimeType = FileUtils.getMimeTypeOfFile(new File(galleryPicturePath).getName());
        }
        return mimeType;
    }

    /**
     * Copies the file at the Uri's path into a new media file with the same extension and opens
     * AddMediaToReportActivity directly, without compression. An empty extension means nothing is
     * copied and null is returned.
     */
    private String processFileSelected(Intent data) {
        String mimeType = null;
        String filePath = data.getData().getPath();
        // Spaces are removed because getFileExtensionFromUrl returns an empty string for names it
        // cannot match. For example, "my scan.pdf" becomes "myscan.pdf" and yields "pdf".
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(data.getData().getLastPathSegment().replaceAll(" ", ""));
        if (!fileExt.isEmpty()) {

            File sourceMediaFile = new File(filePath);
            File destMediaFile = MediaUtils.getInstance().createMediaFile(fileExt);
            try {
                // A failed copy shows the generic error, and the next screen is not opened.
                FileUtils.copyFile(sourceMediaFile, destMediaFile);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                ToastMaker.throwGenericToast();
                return null;
            }

            // Only the copy's path is passed on. The false flag marks the media as not uploaded
            // yet, as in onImageStored.
            Intent intent = new Intent(mActivityContext, AddMediaToReportActivity.class);
            intent.putExtra("add_report_media_uploaded", false); // when media has not been uploaded
            intent.putExtra("media_path_for_add_report_media_uploaded", destMediaFile.getAbsolutePath());
            startActivity(intent);

            mimeType = FileUtils.getMimeTypeOfFile(destMediaFile.getName());
        }

        return mimeType;
    }

    /**
     * Creates one non-cancelable dialog on first use and reuses it. It shows only when not already
     * showing and dismisses only when showing, so repeated calls do nothing. A null message falls
     * back to "Loading..".
     */
    private void setProgress(boolean progress, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivityContext);
            progressDialog.setCancelable(false);
        }
        if (progress && !progressDialog.isShowing()) {
            if (message != null) {
                progressDialog.setMessage(message);
            } else {
                progressDialog.setMessage("Loading..");
            }
            progressDialog.show();
        }
        if (!progress && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onImageProcessing() {
        setProgress(true, "Processing image..");
    }

    @Override
    public void onImageStored(String filename) {
        setProgress(false, null);

        Intent intent = new Intent(mActivityContext, AddMediaToReportActivity.class);
        intent.putExtra("add_report_media_uploaded", false);
        intent.putExtra("media_path_for_add_report_media_uploaded", filename);
        startActivity(intent);
    }

    /**
     * Only the "media" resource reloads the list, and other names are ignored. runOnUiThread makes
     * the loader calls run on the main thread whatever thread sends the notification.
     */
    @Override
    public void onDatasetChanged(String resource) {
        switch (resource) {
            case "media":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportLoaderManager().getLoader(REPORTS_LOADER) == null) {
                            getSupportLoaderManager().initLoader(REPORTS_LOADER, Bundle.EMPTY, ReportListActivity.this);
                        } else {
                            getSupportLoaderManager().restartLoader(REPORTS_LOADER, Bundle.EMPTY, ReportListActivity.this);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case REPORTS_LOADER:
                String where = null;
                String[] selectionArgs = null;
                if (fromChat) {
                    // only reports whose media sync status is 5
                    if (searchString != null) {
                        where = "is_report = 1 AND " +
                                "media_sync_status=? AND " +
                                "(set_item_value LIKE ? OR media_name LIKE ?)";
                        selectionArgs = new String[]{
                                String.valueOf(MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT),
                                "%" + this.searchString + "%",
                                "%" + this.searchString + "%"};
                    } else {
                        where = "is_report = 1 AND media_sync_status=?";
                        selectionArgs = new String[]{String.valueOf(MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT)};
                    }
                } else {
                    if (searchString != null) {
                        where = "is_report = 1 AND (set_item_value LIKE ? OR media_name LIKE ?)";
                        selectionArgs = new String[]{"%" + this.searchString + "%", "%" + this.searchString + "%"};
                    } else {
                        where = "is_report = 1";
                    }
                }

                // A null projection requests all columns.
                return new CursorLoader(mActivityContext, MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null, where, selectionArgs, "report_date DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case REPORTS_LOADER:
                if (data == null || data.getCount() <= 0) {
                    recReportList.setVisibility(View.GONE);
                    if (searchString != null) {
                        edtSearchReport.setVisibility(View.VISIBLE);
                        linEmptyReportList.setVisibility(View.GONE);
                        txtNoSearchResult.setVisibility(View.VISIBLE);
                    } else {
                        edtSearchReport.setVisibility(View.GONE);
                        linEmptyReportList.setVisibility(View.VISIBLE);
                        txtNoSearchResult.setVisibility(View.GONE);
                    }
                } else {
                    edtSearchReport.setVisibility(View.VISIBLE);
                    recReportList.setVisibility(View.VISIBLE);
                    linEmptyReportList.setVisibility(View.GONE);
                    txtNoSearchResult.setVisibility(View.GONE);
                }
                reportListCursorAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case REPORTS_LOADER:
                // Drops the adapter's reference so it does not use a cursor the loader is about to
                // release.
                reportListCursorAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Reads the media row, takes the main path only when its download state is downloaded,
     * resolves the numeric report type to its display value through the dropdown table, and shows
     * the details dialog. With no row, nothing is shown.
     */
    private void displayReports(long mediaId) {
        Cursor mediaCursor = DBUtils.getInstance().getMediaFromMediaId(mediaId);
        if (mediaCursor != null) {
            if (mediaCursor.moveToNext()) {
                String mediaUuid = mediaCursor.getString(mediaCursor.getColumnIndex("media_uuid"));
                String mainMediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("main_media_local_path"));
                String thumbMediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("thumb_media_local_path"));
                int mainMediaDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex("media_main_download_state"));
                MediaModel mediaModel = new MediaModel();

                // download state 3: main media is available locally
                if (mainMediaDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                    mediaModel.mediaMainPath = mainMediaPath;
                    mediaModel.isMainMediaDownloaded = true;
                }
                mediaModel.mediaThumbPath = thumbMediaPath;
                mediaModel.mediaUUID = mediaUuid;
                mediaModel.reportName = mediaCursor.getString(mediaCursor.getColumnIndex("media_name"));
                mediaModel.reportDate = mediaCursor.getLong(mediaCursor.getColumnIndex("report_date"));
                mediaModel.reportSize = mediaCursor.getFloat(mediaCursor.getColumnIndex("media_size"));
                mediaModel.mediaId = mediaId;
                int reportType = mediaCursor.getInt(mediaCursor.getColumnIndex("report_type"));

                Cursor dropdownItemCursor = mAppContext.getContentResolver().query(MDContract.DropdownSetItemEntry.CONTENT_URI, new String[]{"set_item_key", "set_item_value"}, "set_item_key = ?", new String[]{String.valueOf(reportType)}, null);
                if (dropdownItemCursor != null) {
                    // If no dropdown item has this key, reportType stays unset on the model.
                    if (dropdownItemCursor.getCount() > 0) {
                        dropdownItemCursor.moveToNext();
                        // Index 1 is set_item_value in this query's projection.
                        mediaModel.reportType = dropdownItemCursor.getString(1);
                    }
                    dropdownItemCursor.close();
                }
                mediaModel.mimeType = mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
                mediaModel.reportDescription = mediaCursor.getString(mediaCursor.getColumnIndex("media_description"));
                ReportDetailsDialog reportDetailsDialog = new ReportDetailsDialog(mActivityContext, mediaModel);
                reportDetailsDialog.show();
            }
            mediaCursor.close();
        }
    }

    /**
     * Opens the single-select doctor list for this media id; the share itself happens in that
     * dialog.
     */
    private void shareReport(long mediaId) {
        DoctorListSingleSelectDialog doctorListDialog = new DoctorListSingleSelectDialog(mActivityContext, mediaId);
        doctorListDialog.show();
    }
}
