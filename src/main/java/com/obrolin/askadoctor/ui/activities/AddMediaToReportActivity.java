/*
 * Lets the user turn one image into a report record by naming it, describing it, dating it and
 * choosing a report type. The intent gives either the row id of media that is already uploaded or
 * the path of a local file, and onCreate checks these extras before setImage shows the picture.
 * The Continue button runs validateInputData and then processAndSaveReport, which updates the
 * existing media row or inserts a new one with its byte parts, then starts a sync and sends
 * analytics. The report types come from a cursor loader that feeds ReportTypeAdapter, which holds
 * the chosen key. While resumed, the activity is registered with the application so that a "media"
 * change reloads the image.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AddMediaToReportActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, OutdatedResourceSubscriber {

    private static final String TAG = AddMediaToReportActivity.class.getSimpleName();
    private Activity mActivityContext;
    private Context mAppContext;

    private ImageView imgSourceReport;
    /**
     * Built only after an image has loaded into imgSourceReport, giving it pinch zoom; it stays
     * null until then.
     */
    PhotoViewAttacher mAttacher;
    private TextInputLayout txtInputLayoutReportName;
    private CustomEditText edtReportName;
    private CustomEditText edtReportDescription;
    private CustomEditText edtReportDate;
    private AutoCompleteTextView edtReportType;

    private CustomButton btnContinue;
    private RelativeLayout rltProgress;

    private static final String DATEPICKER_TAG = "DATEPICKER_TAG";

    private ReportTypeAdapter reportTypeCursorAdapter;
    /**
     * Loader id that onCreateLoader, onLoadFinished and onLoaderReset switch on.
     */
    private static final int REPORT_TYPE_LOADER = 0x13;

    /**
     * Zero until the date picker sets it, and validateInputData treats zero as "no date chosen".
     */
    private long reportDateInMillis;
    /**
     * Picks the mode for the whole activity: update an existing media row, or insert a new row
     * built from a local file.
     */
    private boolean mediaAlreadyUploaded;
    /**
     * In new-media mode this comes from the intent; in uploaded mode setImage fills it only when
     * the row says the main file is downloaded, otherwise it stays null.
     */
    private String mediaPath;
    /**
     * Row id of the existing media in uploaded mode; left at 0 in new-media mode, where the
     * inserted row's id is held in a local variable instead.
     */
    private long mediaId;
    /**
     * Read from the media row in setImage.
     */
    private String mediaUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_media_to_report);
        mActivityContext = this;
        mAppContext = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        imgSourceReport = (ImageView) findViewById(R.id.img_source_media);

        txtInputLayoutReportName = (TextInputLayout) findViewById(R.id.txt_input_layout_report_name);
        edtReportName = (CustomEditText) findViewById(R.id.edt_report_name);
        edtReportDescription = (CustomEditText) findViewById(R.id.edt_report_desc);
        edtReportDate = (CustomEditText) findViewById(R.id.edt_report_date);
        edtReportType = (AutoCompleteTextView) findViewById(R.id.edt_report_type);

        btnContinue = (CustomButton) findViewById(R.id.btn_add_to_report);
        rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);

        // The extra defaults to false, so an intent without it is handled as a new local file.
        mediaAlreadyUploaded = getIntent().getBooleanExtra("add_report_media_uploaded", false);
        if(mediaAlreadyUploaded) {
            mediaId = getIntent().getLongExtra("add_report_media_id", 0);
            // A missing extra reads as 0, so zero and negative ids are rejected; the return stops
            // setImage and all later setup from running on a finishing activity.
            if(mediaId <= 0) {
                ToastMaker.makeShortToast("Wrong media selected");
                Log.e(TAG, "Wrong media id : "+ mediaId);
                finish();
                return;
            }
        }
        else {
            mediaPath = getIntent().getStringExtra("media_path_for_add_report_media_uploaded");
            // A null or empty path can't be decoded or split into parts, so the activity ends
            // here.
            if(mediaPath == null || mediaPath.isEmpty()) {
                ToastMaker.makeShortToast("Wrong media selected");
                Log.e(TAG, "Wrong media path : "+ mediaPath);
                finish();
                return;
            }
        }
        // Must come after the extras are read, because setImage branches on mediaAlreadyUploaded
        // and uses mediaId or mediaPath.
        setImage();


        // If a loader with this id already exists, restartLoader drops its old result and runs the
        // query again; otherwise initLoader creates it.
        Loader<Cursor> reportTypeLoader = getSupportLoaderManager().getLoader(REPORT_TYPE_LOADER);
        if(reportTypeLoader == null) {
            getSupportLoaderManager().initLoader(REPORT_TYPE_LOADER, Bundle.EMPTY, this);
        }
        else {
            getSupportLoaderManager().restartLoader(REPORT_TYPE_LOADER, Bundle.EMPTY, this);
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is written unless the name, date and type checks all pass.
                if(validateInputData()) {
                    processAndSaveReport();
                }
            }
        });


        // With focus off, a tap doesn't open the keyboard and only triggers the click listener
        // that shows the picker.
        edtReportDate.setFocusable(false);
        // Taken once, when the activity is created; it sets both the picker's starting day and its
        // latest allowed day.
        final Calendar calendar = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The month from the picker is zero-based, so 1 is added, and no zero-padding is
                // done: a month index of 2 and day 5 give text ending in "-3-5".
                edtReportDate.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
                // The stored value is local midnight with milliseconds cleared, so it marks the
                // start of the chosen day. It is set on a calendar of its own: calendar stays today,
                // the latest date the picker offers.
                Calendar pickedDate = Calendar.getInstance();
                pickedDate.set(year,monthOfYear,dayOfMonth,0,0,0);
                pickedDate.set(Calendar.MILLISECOND, 0);
                reportDateInMillis = pickedDate.getTimeInMillis();
            }
        }, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

        edtReportDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mActivityContext);
                // Future days can't be picked; the year range runs from 1910 to the current year.
                datePickerDialog.setMaxDate(calendar);
                datePickerDialog.setYearRange(1910, calendar.get(Calendar.YEAR));
                datePickerDialog.show(mActivityContext.getFragmentManager(),DATEPICKER_TAG);
            }
        });

        /**
         * Updating dropdown item set from server
         * */
        PubnubManager.getInstance().updateDropdownItemSet(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID);

        reportTypeCursorAdapter = new ReportTypeAdapter(mActivityContext);
        edtReportType.setAdapter(reportTypeCursorAdapter);
        edtReportType.setThreshold(0);
        edtReportType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mActivityContext);
                // Opens the full list on tap without waiting for typed text.
                edtReportType.showDropDown();
            }
        });

        edtReportDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Get the Id of EditText.
                if (v.getId() == R.id.edt_report_desc) {
                    // While a finger is on the description field, the parent is told not to take
                    // the gesture, so a long multi-line description can scroll inside itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()
                            & MotionEvent.ACTION_MASK) {
                        // Masking removes the pointer-index bits, so this compares only the action
                        // code.
                        case MotionEvent.ACTION_UP:
                            // Re - Enable the Parent Touch
                            // EVENT.
                            v.getParent()
                                    .requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning 'false' onTouch()
                // ensures that the Default Android Behaviour
                // is maintained.
                return false;
            }
        });
    }

    /**
     * Runs on the UI thread and does all its work there: building column values, decoding the
     * image, writing the thumbnail, splitting the file and inserting rows. The columns set at the
     * start are shared by both modes. Uploaded mode then updates the row by id, while new-media
     * mode inserts a row and then one row per byte part. Both paths send an analytics event and a
     * profile increment, then finish.
     */
    private void processAndSaveReport() {


        setProgress(true);
        ContentResolver contentResolver = mAppContext.getContentResolver();
        // Here the method only logs, so the progress overlay stays visible and the activity stays
        // open.
        if(contentResolver == null) {
            Log.i(TAG, "Check your content resolver.. it is null");
        }
        else {
            ContentValues cvMedia = new ContentValues();
            cvMedia.put("is_report", true);
            cvMedia.put("media_name", edtReportName.getText().toString());
            cvMedia.put("media_description", edtReportDescription.getText().toString());
            cvMedia.put("report_date", reportDateInMillis);
            // Validation has already ensured a non-zero key from a tapped dropdown row.
            cvMedia.put("report_type", reportTypeCursorAdapter.getSelectedReportTypeId());
            // This status suits uploaded mode; in new-media mode the same key is replaced further
            // down, since put overwrites an existing key.
            cvMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_UPLOADED);

            List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
            mixpanelProperties.add(
                    new MixpanelProperty("report_type",
                            edtReportType.getText().toString().trim(),
                            MixpanelProperty.DATATYPE_STRING,
                            MixpanelProperty.PROPERTY_TYPE_NORMAL));

            // Sends only whether a non-blank description was entered, not its text.
            mixpanelProperties.add(
                    new MixpanelProperty("report_description",
                            !(edtReportDescription.getText().toString().trim().isEmpty()),
                            MixpanelProperty.DATATYPE_BOOLEAN,
                            MixpanelProperty.PROPERTY_TYPE_NORMAL));

            // Uploaded mode: the media row already exists, so only the report columns and, if the
            // file is on disk, its size and type change.
            if (mediaAlreadyUploaded) {
                mixpanelProperties.add(
                        new MixpanelProperty("report_uploaded_via",
                                "live_chat",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                // the local path is only known once the media has been downloaded
                File file = mediaPath != null ? new File(mediaPath) : null;
                if (file != null && file.exists()) {
                    cvMedia.put("media_size", file.length());

                    String mimeType = FileUtils.getMimeTypeOfFile(file.getName());
                    cvMedia.put("media_type", mimeType);
                    mixpanelProperties.add(
                            new MixpanelProperty("mime_type",
                                    mimeType,
                                    MixpanelProperty.DATATYPE_STRING,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                }

                // Matches the row by primary key, and only the columns placed in cvMedia are
                // written.
                String whereMedia = "_id=?";
                String[] whereArgs = new String[]{String.valueOf(mediaId)};
                contentResolver.update(MDContract.MediaEntry.CONTENT_URI, cvMedia, whereMedia, whereArgs);

                PubnubManager.getInstance().syncNonsyncedReports();
            }
            else {
                mixpanelProperties.add(
                        new MixpanelProperty("report_uploaded_via",
                                "add_report",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                // New-media mode: the whole row is built here, including thumbnail, download
                // states and part count.
                cvMedia.put("has_thumb", 1);
                // The random id names both the row and the thumbnail file, which is saved as the
                // id plus "_tn.jpg" under the media base path.
                String uuid = UUID.randomUUID().toString();
                cvMedia.put("media_uuid", uuid);
                cvMedia.put("main_media_local_path", mediaPath);
                cvMedia.put("media_main_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED);

                // Decodes the full image, and extractThumbnail crops its centre to 150 by 150
                // pixels for the thumbnail.
                Bitmap bitmapImage = BitmapFactory.decodeFile(mediaPath);
                Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmapImage, 150, 150);
                cvMedia.put("thumb_media_local_path",
                        MediaUtils.getInstance().storeBitmapOnFilePath(MediaUtils.getInstance().getBaseImagePath() + uuid + "_tn.jpg" , thumbImage).getAbsolutePath());
                // The thumbnail bitmap is released once it has been written to disk and its path
                // saved.
                thumbImage.recycle();
                cvMedia.put("media_thumb_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED);

                // Replaces the "uploaded" status set earlier, so this row is picked up as not yet
                // sent.
                cvMedia.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_NOT_UPLOADED_YET);

                File file = new File(mediaPath);
                if (file.exists()) {
                    cvMedia.put("media_size", file.length());

                    String mimeType = FileUtils.getMimeTypeOfFile(file.getName());
                    cvMedia.put("media_type", mimeType);
                    mixpanelProperties.add(
                            new MixpanelProperty("mime_type",
                                    mimeType,
                                    MixpanelProperty.DATATYPE_STRING,
                                    MixpanelProperty.PROPERTY_TYPE_NORMAL));
                }

                // total_parts records how many chunks the file split into, so it matches the
                // number of part rows inserted below.
                final int partSize = MDContract.MediaPartsEntry.MEDIA_PART_BASIC_SIZE;
                List<byte[]> list = FileUtils.getBytePartsOfFile(partSize, file.getAbsolutePath());
                cvMedia.put("total_parts", list.size());

                /**
                 * media uri preparation
                 * */
                Uri returnUri = contentResolver.insert(MDContract.MediaEntry.CONTENT_URI, cvMedia);
                // The id is the last path segment of the returned row uri; this local variable
                // hides the mediaId field and is the new row's id.
                long mediaId = ContentUris.parseId(returnUri);
                // Parts are numbered from 1 in the order the chunks were returned, so two chunks
                // become parts 1 and 2.
                int mediaPartNumber = 1;

                for(byte[] bytes : list) {

                    ContentValues cvMediaFile = new ContentValues();
                    cvMediaFile.put("part_data", bytes);
                    // Every part starts as not uploaded and points back to its media row.
                    cvMediaFile.put("is_part_uploaded", 0);
                    cvMediaFile.put("media_id", mediaId);
                    cvMediaFile.put("part_size", bytes.length);
                    cvMediaFile.put("part_number", mediaPartNumber++);

                    contentResolver.insert(MDContract.MediaPartsEntry.CONTENT_URI, cvMediaFile);
                }
                /**
                 * uploading non synced media with server
                 * */
                PubnubManager.getInstance().syncNonSyncedMediaWithServer(mediaId);
            }
            // Sent in both modes; "report_uploaded_via" tells the two apart.
            MixPanelUtils.getInstance().trackEvent("uploaded_report", mixpanelProperties);

            // A fresh list, so the profile update carries only the +1 counter.
            mixpanelProperties = new ArrayList<>();
            mixpanelProperties.add(new MixpanelProperty("report_uploaded_count",
                    1,
                    MixpanelProperty.DATATYPE_INTEGER,
                    MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
            MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);
            // Reached only after the writes above, so the activity closes right after a save.
            setProgress(false);
            finish();
        }
    }


    /**
     * Called from onCreate and again on each "media" dataset change, so the download state is read
     * fresh every time. Uploaded mode loads the row by id and shows the local file only if its
     * state is downloaded; otherwise it starts a background download or finishes. New-media mode
     * loads the file path from the intent directly. In both cases the progress overlay is hidden
     * once Picasso succeeds or fails.
     */
    private void setImage() {
        setProgress(true);
        if(mediaAlreadyUploaded) {

            Cursor mediaCursor = DBUtils.getInstance().getMediaFromMediaId(mediaId);
            // With a null cursor nothing below runs, and the progress overlay stays visible.
            if (mediaCursor != null) {
                if (mediaCursor.moveToNext()) {
                    mediaUUID = mediaCursor.getString(mediaCursor.getColumnIndex("media_uuid"));
                    int mainImageDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex("media_main_download_state"));
                    // The same media_uuid column is read again; it is passed to the download as
                    // the media's name.
                    String imageName = mediaCursor.getString(mediaCursor.getColumnIndex("media_uuid"));
                    // Only a downloaded state means main_media_local_path points at a usable file.
                    if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                        mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("main_media_local_path"));

                        final File file = new File(mediaPath);
                        final Resources resources = this.getResources();
                        Configuration config = resources.getConfiguration();
                        DisplayMetrics dm = resources.getDisplayMetrics();
                        // screenWidthDp times density gives the width in pixels, and the height
                        // follows the display's aspect ratio; at 360 dp and density 3 on a 1080 by
                        // 1920 display, this gives 1080 by 1920. Adding 0.5 before the cast rounds
                        // to the nearest pixel.
                        double screenWidth = (double) config.screenWidthDp * dm.density;
                        double screenHeight = screenWidth * dm.heightPixels / dm.widthPixels;
                        // skipMemoryCache makes Picasso neither read this file from its memory
                        // cache nor store it there, so each call decodes from disk.
                        Picasso.with(mActivityContext).load(file)
                                .skipMemoryCache()
                                .resize((int) (0.5 + screenWidth), (int) (0.5 + screenHeight))
                                .centerInside()
                                .placeholder(R.drawable.doc_profile)
                                .into(imgSourceReport, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        setProgress(false);
                                        // The attacher is attached only after the bitmap is in
                                        // place.
                                        mAttacher = new PhotoViewAttacher(imgSourceReport);
                                        mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        mAttacher.setZoomable(true);

                                        // Builds a single ACTION_UP event at the view's origin,
                                        // with an event time 100 ms after its down time, and sends
                                        // it to the image via dispatchTouchEvent, where any touch
                                        // listener on the view receives it.
                                        final long downTime = SystemClock.uptimeMillis();
                                        final long eventTime = SystemClock.uptimeMillis() + 100;
                                        final float x = (float) 0.0;
                                        final float y = (float) 0.0;
                                        final int metaState = 0;

                                        MotionEvent motionEvent = MotionEvent.obtain(
                                                downTime,
                                                eventTime,
                                                MotionEvent.ACTION_UP,
                                                x,
                                                y,
                                                metaState
                                        );
                                        imgSourceReport.dispatchTouchEvent(motionEvent);
                                    }

                                    @Override
                                    public void onError() {
                                        setProgress(false);
                                    }
                                });
                    }
                    else {
                        // The download needs both a non-empty name and a network connection; if
                        // either is missing the activity ends.
                        if (imageName != null && !imageName.isEmpty() && NetworkUtils.isConnectedToInternet(mAppContext)) {
                            new AsyncTask<String, Void, Void>() {
                                @Override
                                protected Void doInBackground(String... params) {
                                    // Marks the row as download-started before the download
                                    // begins, from a background thread.
                                    DBUtils.getInstance().setMediaDownloadState(mediaId, false, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED, null);
                                    MediaUtils.getInstance().downloadMediaFromServer(mediaId, params[0], false);
                                    return null;
                                }
                            }.execute(imageName);
                        } else {
                            Log.e(TAG, "Media name not found for id " + mediaId + " and name " + imageName);
                            finish();
                        }
                    }
                    // Closed here, after its values are read; the AsyncTask gets the name as a
                    // parameter, not the cursor.
                    mediaCursor.close();
                } else {
                    // An empty cursor means no row has this id.
                    mediaCursor.close();
                    ToastMaker.makeShortToast("Wrong media selected");
                    finish();
                }
            }
        }
        else {
            // New-media branch: the path is known to be non-empty from onCreate, and memory
            // caching is not skipped here.
            final Resources resources = this.getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            double screenWidth = (double) config.screenWidthDp*dm.density;
            double screenHeight = screenWidth*dm.heightPixels/dm.widthPixels;
            Picasso.with(mActivityContext).load(new File(mediaPath))
                    .resize((int) (0.5+screenWidth), (int) (0.5+screenHeight))
                    .centerInside()
                    .placeholder(R.drawable.doc_profile)
                    .into(imgSourceReport, new Callback() {
                        @Override
                        public void onSuccess() {
                            setProgress(false);
                            mAttacher = new PhotoViewAttacher(imgSourceReport);
                            mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            mAttacher.setZoomable(true);

                            final long downTime = SystemClock.uptimeMillis();
                            final long eventTime = SystemClock.uptimeMillis() + 100;
                            final float x = (float) 0.0;
                            final float y = (float) 0.0;
                            final int metaState = 0;

                            MotionEvent motionEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    x,
                                    y,
                                    metaState
                            );
                            imgSourceReport.dispatchTouchEvent(motionEvent);
                        }

                        @Override
                        public void onError() {
                         setProgress(false);
                        }
                    });
        }
    }

    /**
     * Shows or hides the overlay; setImage and processAndSaveReport call it in pairs.
     */
    private void setProgress(boolean progress) {
        if(progress) {
            rltProgress.setVisibility(View.VISIBLE);
        }
        else {
            rltProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The toolbar arrow goes through onBackPressed, so it shows the same confirm dialog.
            case android.R.id.home:
                Utils.hideKeyboard(mActivityContext);
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Checks name, then date, then type, and stops at the first failure, so only one error shows
     * at a time while earlier passing fields have their errors cleared. For example, with a name
     * but no date, the name error is cleared, the date error is set, the type is not checked, and
     * false is returned.
     */
    public boolean validateInputData() {
        if (edtReportName.getText().toString().trim().isEmpty()) {
            txtInputLayoutReportName.setError("Enter report name");
        }
        else {
            txtInputLayoutReportName.setError(null);
            if(reportDateInMillis == 0) {
                edtReportDate.setError("Select report date");
            }
            else {
                edtReportDate.setError(null);

                // The key is set only by tapping a dropdown row; typing in the field doesn't
                // change it.
                if (reportTypeCursorAdapter.getSelectedReportTypeId() == 0) {
                    edtReportType.setError("Select report type");
                }
                else {
                    edtReportType.setError(null);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Registration here and removal in onPause keep onDatasetChanged tied to the resumed
        // period.
        super.onResume();
        ((MDApplication)getApplication()).attach(this);
    }

    @Override
    protected void onPause() {
        ((MDApplication)getApplication()).dettach(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDatasetChanged(String message) {
        // Other messages are ignored. The reload runs on the UI thread because setImage touches
        // views and Picasso.
        if(message.equals("media")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImage();
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch(id) {
            case REPORT_TYPE_LOADER:
                cursorLoader = new CursorLoader(mActivityContext,
                        MDContract.DropdownSetItemEntry.buildDropdownSetItemByDropdownIdUri(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID),
                        null,
                        null,
                        null,
                        "set_item_value ASC");
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case REPORT_TYPE_LOADER:
                // swapCursor doesn't close the old cursor, which stays with the loader that owns
                // it.
                reportTypeCursorAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch(loader.getId()) {
            case REPORT_TYPE_LOADER:
                // Lets go of the cursor before the loader closes it, so the adapter never reads a
                // closed cursor.
                reportTypeCursorAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.alert_exit_without_saving);
        alertDialog.setPositiveButton(R.string.dialog_positive_button_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AddMediaToReportActivity.super.onBackPressed();
                    }
                });
        alertDialog.setNegativeButton(R.string.dialog_negative_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows each set_item_value in text1 and keeps the set_item_key of the row last tapped; the
     * key is 0 until a row is tapped.
     */
    class ReportTypeAdapter extends SimpleCursorAdapter {
        int reportTypeSelected;

        public int getSelectedReportTypeId() {
            return reportTypeSelected;
        }

        public ReportTypeAdapter(Context context) {
            super(context,
                    R.layout.view_simple_dropdown,
                    null,
                    new String[]{"set_item_value"},
                    new int[]{android.R.id.text1},
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            // Converts a row to its set_item_value, the same text bindView shows and the text the
            // field takes.
            setCursorToStringConverter(new CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    return cursor.getString(cursor.getColumnIndex("set_item_value"));
                }
            });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView txtReportType = (TextView) view.findViewById(android.R.id.text1);
            txtReportType.setText(convertToString(cursor));

            final String value = cursor.getString(cursor.getColumnIndex("set_item_value"));
            final int key = cursor.getInt(cursor.getColumnIndex("set_item_key"));

            // A per-row listener does the selection itself: it stores the key, fills the field
            // with the value and closes the list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportTypeSelected = key;
                    edtReportType.setText(value);
                    edtReportType.dismissDropDown();
                }
            });
        }
    }
}
