/*
 * Shows the user's saved medical reports in a searchable list and lets them add new ones from the
 * camera, the gallery or a picked file. The list comes from a CursorLoader on the activity's
 * LoaderManager, and every change to the search text restarts it so onCreateLoader builds a new
 * filter. Images are compressed in the background, and the callbacks from CompressAndStoreImage
 * show a progress dialog and then open AddMediaToReportActivity. When fromChat is set, tapping a
 * report stores it as an outgoing media chat message and syncs it, instead of opening the report
 * details.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.obrolin.askadoctor.ui.activities.AddMediaToReportActivity;
import com.obrolin.askadoctor.ui.activities.ReportListActivity;
import com.obrolin.askadoctor.ui.adapter.ReportListCursorAdapter;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CompressAndStoreImage;
import com.obrolin.askadoctor.utils.CursorLoaderConstants;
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

/**
 * Acts as the loader callback for the report list, as a listener for dataset-change notices, and
 * as the listener that CompressAndStoreImage reports back to.
 */
public class ReportFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>, OutdatedResourceSubscriber, CompressAndStoreImage.OnImageStoredListener {

  private static final String TAG = ReportListActivity.class.getSimpleName();
  private static final String INSTANCE_STATE_IMAGE_PATH = "instance_State_image_path";
  /**
   * Request codes that onActivityResult uses to choose how to process the returned media.
   */
  static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
  static final int REQUEST_CODE_SELECT_IMAGE = 100;
  static final int REQUEST_CODE_SELECT_FILE = 101;
  /**
   * Path the camera app writes to. It is kept across recreation through onSaveInstanceState
   * because the camera activity can outlive this fragment's instance.
   */
  String photoFilePath;
  /**
   * Current search text, or null when the box is empty. onCreateLoader and onLoadFinished read it
   * to pick the filter and the empty-state view.
   */
  String searchString;
  ProgressDialog progressDialog;
  /**
   * When true, list taps send the report to the chat partner in fromChatDeviceId, and share taps
   * do nothing.
   */
  boolean fromChat;
  String fromChatDeviceId;
  LinearLayout linAttachment;
  RelativeLayout relCameraButton;
  RelativeLayout relGalleryButton;
  ImageButton imgAddReport;
  RecyclerView recReportList;
  RelativeLayout rltEmptyReportList;
  CustomEditText edtSearchReport;
  CustomTextView txtNoSearchResult;

  ReportListCursorAdapter reportListCursorAdapter;

  Context mAppContext;
  /**
   * Set in onViewCreated. startLoader does nothing until then, which is why the loader is first
   * started from onActivityCreated.
   */
  Activity mActivityContext;

  public static ReportFragment newInstance() {
    return new ReportFragment();
  }

  @Override public void onAttach(Context context) {
    mAppContext = context.getApplicationContext();
    super.onAttach(context);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    startLoader();
  }

  /**
   * Uses the activity's LoaderManager, so the loader is shared per activity under
   * REPORT_LIST_CURSOR_LOADER. Once the loader exists, restartLoader is used so that
   * onCreateLoader runs again and picks up the current searchString and fromChat.
   */
  public void startLoader() {
    if (mActivityContext != null) {
      Loader loader = mActivityContext.getLoaderManager().getLoader(CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER);
      if (loader == null) {
        mActivityContext.getLoaderManager().initLoader(CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER, null, this);
      } else {
        mActivityContext.getLoaderManager().restartLoader(CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER, null, this);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_report, container, false);
  }

  /**
   * Binds the views, wires the panel toggle, list, camera, gallery and search handlers, and
   * restores photoFilePath. It must run before onActivityCreated, because startLoader needs
   * mActivityContext.
   */
  @Override public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mActivityContext = getActivity();
    mAppContext = getActivity().getApplicationContext();
    linAttachment = (LinearLayout) view.findViewById(R.id.lin_attachment);
    relCameraButton = (RelativeLayout) view.findViewById(R.id.rel_button_camera);
    relGalleryButton = (RelativeLayout) view.findViewById(R.id.rel_button_gallery);
    imgAddReport = (ImageButton) view.findViewById(R.id.img_add_report);
    recReportList = (RecyclerView) view.findViewById(R.id.rec_report_list);
    rltEmptyReportList = (RelativeLayout) view.findViewById(R.id.rlt_empty_reports);
    edtSearchReport = (CustomEditText) view.findViewById(R.id.edt_search);
    txtNoSearchResult = (CustomTextView) view.findViewById(R.id.txt_no_search_results);
    showAttachment(false);

    imgAddReport.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Toggles the panel: asks to show it only when it is currently hidden.
        showAttachment(linAttachment.getVisibility() == View.GONE);
      }
    });

    // Restores the camera output path so that processCapturedImage can find the photo after the
    // fragment is recreated.
    if (savedInstanceState != null) {
      photoFilePath = savedInstanceState.getString(INSTANCE_STATE_IMAGE_PATH);
    }

    if (recReportList != null) {
      recReportList.setHasFixedSize(true);
      LinearLayoutManager layoutManager = new LinearLayoutManager(mActivityContext);
      recReportList.setLayoutManager(layoutManager);

      reportListCursorAdapter =
          new ReportListCursorAdapter(mActivityContext, fromChat, new ReportListCursorAdapter.OnItemClickListener() {
            @Override public void onItemClicked(long mediaId) {
              if (fromChat) {
                storeAndPublishReportAsMediaMessage(mediaId, fromChatDeviceId);
              } else {
                displayReport(mediaId);
              }
            }

            @Override public void onItemShareClicked(long mediaId) {
              if (!fromChat) {
                shareReport(mediaId);
              }
            }
          });
      recReportList.setAdapter(reportListCursorAdapter);
    }

    relCameraButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intentCaptureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starts capture only if some app can handle the intent. The target file path is recorded
        // before launch so the result handler can locate the photo.
        if (intentCaptureImage.resolveActivity(mActivityContext.getPackageManager()) != null) {
          Uri fileUri = getOutputImageFileUri();
          photoFilePath = fileUri.getPath();
          intentCaptureImage.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
          showAttachment(false);
          startActivityForResult(intentCaptureImage, REQUEST_CODE_CAPTURE_IMAGE);
        }
      }
    });

    relGalleryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent selectImageIntent = new Intent(Intent.ACTION_PICK);
        selectImageIntent.setType("image/*");
        showAttachment(false);
        startActivityForResult(selectImageIntent, REQUEST_CODE_SELECT_IMAGE);
      }
    });

    edtSearchReport.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        showAttachment(false);
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        showAttachment(false);
        // Empty text maps to null, not "", so the unfiltered query and the "no reports" view are
        // used. For example, typing "xr" sets "xr" and the loader filters on "%xr%".
        if (s.length() > 0) {
          searchString = s.toString();
        } else {
          searchString = null;
        }
        startLoader();
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });

    // Asks PubnubManager to update the report-type dropdown set each time the view is created; the
    // detail dialog looks report type names up in that set.
    PubnubManager.getInstance().updateDropdownItemSet(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID);
  }

  /**
   * Shows the panel only when show is true and it is hidden. Otherwise, if it is visible, it hides
   * it, so calling with true while the panel is open also closes it. Hiding keeps the panel
   * VISIBLE during the 200 ms shrink and sets GONE only when the animation ends.
   */
  public void showAttachment(boolean show) {
    if (show && linAttachment.getVisibility() == View.GONE) {
      Utils.hideKeyboard(mActivityContext);
      linAttachment.setVisibility(View.VISIBLE);
      Animation scaleAnimation = Utils.scaleAnimation(0f, 1f, 0f, 1f, 0.8f, 1f, 400);
      scaleAnimation.setInterpolator(new BounceInterpolator());
      linAttachment.startAnimation(scaleAnimation);
      // While the panel is open, touching the search box or the list closes it. Returning false
      // lets the touch still reach that view.
      edtSearchReport.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          showAttachment(false);
          return false;
        }
      });
      recReportList.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          showAttachment(false);
          return false;
        }
      });
    } else if (linAttachment.getVisibility() == View.VISIBLE) {
      linAttachment.setVisibility(View.VISIBLE);
      Animation scaleAnimation = Utils.scaleAnimation(1f, 0f, 1f, 0f, 0.8f, 1f, 200);
      scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
          linAttachment.setVisibility(View.VISIBLE);
        }

        @Override public void onAnimationEnd(Animation animation) {
          linAttachment.setVisibility(View.GONE);
        }

        @Override public void onAnimationRepeat(Animation animation) {

        }
      });
      linAttachment.startAnimation(scaleAnimation);
      // Removes the close-on-touch listeners that the show branch installed.
      edtSearchReport.setOnTouchListener(null);
      recReportList.setOnTouchListener(null);
    }
  }

  /**
   * Returns false when the back press was used to close the open panel, and true when the caller
   * should handle back normally.
   */
  public boolean isBackOnBackPressed() {
    boolean isBack = false;
    if (linAttachment.getVisibility() == View.VISIBLE) {
      showAttachment(false);
    } else {
      isBack = true;
    }
    return isBack;
  }

  /**
   * Inserts a local outgoing chat row that points to the report's media, moves the partner's
   * last_message_at to the same timestamp, logs analytics, and then syncs unsent messages if
   * online. When offline, the row stays marked as not synced with the server.
   */
  private void storeAndPublishReportAsMediaMessage(long mediaId, String toDeviceId) {
    ContentResolver contentResolver = mAppContext.getContentResolver();
    if (contentResolver == null) {
      Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
      return;
    }

    // Store the report as a chat entry
    ContentValues contentValueChat = new ContentValues();
    contentValueChat.put("device_id", toDeviceId);
    contentValueChat.put("from_me", Integer.valueOf(1));
    contentValueChat.put("message_type", MDContract.ChatEntry.MESSAGE_TYPE_MEDIA);
    // A single clock reading is used for both the sent and received timestamps, and for the
    // first-message-of-the-day check.
    long timestamp = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
    contentValueChat.put("actual_timestamp", timestamp);
    contentValueChat.put("received_at_timestamp", timestamp);
    contentValueChat.put("message_sync_status", MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
    contentValueChat.put("first_message_of_the_day",
        DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(timestamp, fromChatDeviceId) ? 1 : 0);
    contentValueChat.put("media_id", mediaId);
    contentResolver.insert(MDContract.ChatEntry.CONTENT_URI, contentValueChat);

    String selection = "device_id=?";
    String selectionArgs[] = new String[] { fromChatDeviceId };
    ContentValues contentValuesPeople = new ContentValues();
    contentValuesPeople.put("last_message_at", timestamp);
    contentResolver.update(MDContract.UserEntry.CONTENT_URI, contentValuesPeople, selection, selectionArgs);

    // Receiver and report details are read only to fill the analytics event. When either query
    // returns no row, the chat message is still stored, but no event is sent.
    Cursor receiverCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI,
        new String[] { "name", "phone_no" },
        selection, new String[] { fromChatDeviceId }, null);
    if (receiverCursor != null) {
      if (receiverCursor.moveToNext()) {
        Cursor cursorMedia = contentResolver.query(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, new String[] {
            "media_type", "media_name", "media_description", "set_item_value"
        }, "is_report = 1 AND medias._id = ?", new String[] { String.valueOf(mediaId) },
            null);
        if (cursorMedia != null) {
          if (cursorMedia.moveToNext()) {
            List<MixpanelProperty> properties = new ArrayList<>();
            String receiverName =
                receiverCursor.getString(receiverCursor.getColumnIndex("name"));
            String receiverNumber =
                receiverCursor.getString(receiverCursor.getColumnIndex("phone_no"));
            properties.add(new MixpanelProperty("msg_medium", "app", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("msg_flow", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("msg_type", "image", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("mime_type",
                cursorMedia.getString(cursorMedia.getColumnIndex("media_type")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("sender_name",
                AppPreferences.getInstance().getFirstName() + " " + AppPreferences.getInstance().getLastName(),
                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("sender_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("receiver_name", receiverName, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("receiver_number", receiverNumber, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("is_report", true, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("report_shared_from", "live_chat", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("report_name",
                cursorMedia.getString(cursorMedia.getColumnIndex("media_name")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            properties.add(new MixpanelProperty("report_type",
                cursorMedia.getString(cursorMedia.getColumnIndex("set_item_value")), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            String reportDescription =
                cursorMedia.getString(cursorMedia.getColumnIndex("media_description"));
            // Only records whether a description exists, not its text: null or "" gives false.
            properties.add(new MixpanelProperty("report_description",
                (reportDescription != null && !reportDescription.isEmpty()), MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
            MixPanelUtils.getInstance().trackEvent("msg_sent", properties);

            properties = new ArrayList<>();
            // Profile counters are incremented by 1 for each report sent this way.
            properties.add(new MixpanelProperty("msg_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
            properties.add(new MixpanelProperty("report_share_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
            MixPanelUtils.getInstance().setProfileProperties(properties);
          }
          cursorMedia.close();
        }
      }
      receiverCursor.close();
    }

    // Once the message is stored locally, sync with server
    if (NetworkUtils.isConnectedToInternet(mAppContext)) {
      PubnubManager.getInstance()
          .syncNonSyncedMsgsWithServer();
    }
  }

  public Uri getOutputImageFileUri() {
    return Uri.fromFile(getOutputImageFile());
  }

  /**
   * The file is in the public Pictures directory, named from the current date and time down to the
   * second, with a .jpg extension. The file itself is not created here; the camera app writes it.
   */
  private static File getOutputImageFile() {
    File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    return new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
  }

  @Override public void onResume() {
    super.onResume();
    Utils.hideKeyboard(mActivityContext);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    outState.putString(INSTANCE_STATE_IMAGE_PATH, photoFilePath);
    super.onSaveInstanceState(outState);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    super.onActivityResult(requestCode, resultCode, resultIntent);
    // Cancelled or failed results log nothing. For RESULT_OK, the event is sent even when
    // processing yields no mime type; a null resultIntent or an unknown request code sends only
    // mime_type, as null.
    if (resultCode == Activity.RESULT_OK) {
      List<MixpanelProperty> properties = new ArrayList<>();
      String mimeType = null;
      switch (requestCode) {
        case REQUEST_CODE_CAPTURE_IMAGE:
          mimeType = processCapturedImage();
          properties.add(new MixpanelProperty("report_add_via", "camera", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
          break;
        case REQUEST_CODE_SELECT_IMAGE:
          if (resultIntent != null) {
            mimeType = processImageSelected(resultIntent);
            properties.add(new MixpanelProperty("report_add_via", "gallery", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
          }
          break;
        case REQUEST_CODE_SELECT_FILE:
          if (resultIntent != null) {
            mimeType = processFileSelected(resultIntent);
            properties.add(new MixpanelProperty("report_add_via", "files", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
          }
          break;
        default:
          break;
      }
      properties.add(new MixpanelProperty("mime_type", mimeType, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
      MixPanelUtils.getInstance().trackEvent("clicked_report_add", properties);
    }
  }

  /**
   * Broadcasts a media scan so the new photo appears in the gallery, then compresses it
   * asynchronously. The returned mime type is derived from the file name's extension.
   */
  private String processCapturedImage() {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = Uri.fromFile(new File(photoFilePath));
    mediaScanIntent.setData(contentUri);
    mActivityContext.sendBroadcast(mediaScanIntent);
    new CompressAndStoreImage(this).execute(photoFilePath);
    return FileUtils.getMimeTypeOfFile(new File(photoFilePath).getName());
  }

  /**
   * Reads the picked image's file path from the DATA column. If the query returns no cursor,
   * nothing is compressed and null is returned. A row with no such path, or no row, shows the
   * generic error instead.
   */
  private String processImageSelected(Intent resultIntent) {
    String mimeType = null;
    Uri selectedImage = resultIntent.getData();
    String[] filePathColumn = { MediaStore.Images.Media.DATA };

    Cursor cursor = mActivityContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
    if (cursor != null) {
      boolean hasRow = cursor.moveToFirst();

      // getColumnIndex gives -1 when the provider has no DATA column, which the guard below turns
      // into a null path.
      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      String galleryPicturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
      cursor.close();
      if (galleryPicturePath == null) {
        ToastMaker.throwGenericToast();
        return null;
      }
      // Compression runs asynchronously; onImageProcessing and onImageStored carry the flow on to
      // AddMediaToReportActivity.
      new CompressAndStoreImage(this).execute(galleryPicturePath);
      mimeType = FileUtils.getMimeTypeOfFile(new File(galleryPicturePath).getName());
    }
    return mimeType;
  }

  /**
   * Copies the picked file into a new media file and opens AddMediaToReportActivity directly, with
   * no compression step. Returns null when no extension can be found or the copy fails.
   */
  private String processFileSelected(Intent resultIntent) {
    String mimeType = null;
    String mediaPath = resultIntent.getData().getPath();
    // Spaces are stripped before reading the extension. For example, "blood test.pdf" becomes
    // "bloodtest.pdf", giving "pdf"; a name with no extension gives "", and nothing is done.
    String mediaFileExtension =
        MimeTypeMap.getFileExtensionFromUrl(resultIntent.getData().getLastPathSegment().replaceAll(" ", ""));
    if (!mediaFileExtension.isEmpty()) {
      File sourceMediaFile = new File(mediaPath);
      File destMediaFile = MediaUtils.getInstance().createMediaFile(mediaFileExtension);
      try {
        // If the copy fails, the generic error shows and AddMediaToReportActivity is not started.
        FileUtils.copyFile(sourceMediaFile, destMediaFile);
      } catch (IOException e) {
        Log.e(TAG, e.getMessage(), e);
        ToastMaker.throwGenericToast();
        return null;
      }
      Intent intent = new Intent(mActivityContext, AddMediaToReportActivity.class);
      intent.putExtra("add_report_media_uploaded", false);
      intent.putExtra("media_path_for_add_report_media_uploaded", destMediaFile.getAbsolutePath());
      startActivity(intent);
      mimeType = FileUtils.getMimeTypeOfFile(destMediaFile.getName());
    }
    return mimeType;
  }

  /**
   * Creates one non-cancelable dialog lazily and reuses it. Showing or dismissing is skipped when
   * the dialog is already in that state, and a null message falls back to "Loading..".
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

  @Override public void onImageProcessing() {
    setProgress(true, "Processing image..");
  }

  /**
   * Closes the progress dialog and hands the compressed file's path to AddMediaToReportActivity,
   * with the uploaded flag set to false.
   */
  @Override public void onImageStored(String filename) {
    setProgress(false, null);
    Intent intent = new Intent(mActivityContext, AddMediaToReportActivity.class);
    intent.putExtra("add_report_media_uploaded", false);
    intent.putExtra("media_path_for_add_report_media_uploaded", filename);
    startActivity(intent);
  }

  /**
   * Only "media" changes reload the list. runOnUiThread runs the restart at once if already on the
   * UI thread, and posts it otherwise.
   */
  @Override public void onDatasetChanged(String resource) {
    if (resource.equals("media")) {
      mActivityContext.runOnUiThread(new Runnable() {   // Restart the loader on the UI thread
        @Override public void run() {
          startLoader();
        }
      });
    }
  }

  /**
   * Builds one of four filters. All of them require is_report = 1. Chat mode also requires the
   * ADDED_TO_REPORT sync status, and a search matches the text anywhere in the report type value
   * or the name. Results are always ordered by report_date, newest first, and the null projection
   * returns all columns.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader = null;

    switch (id) {

      case CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER:
        String selection = null, sortOrder = null;
        String selectionArgs[] = null;

        if (fromChat) {
          if (searchString != null) {
            selection = "is_report = 1 AND media_sync_status=? AND (set_item_value LIKE ? OR media_name LIKE ?)";
            selectionArgs = new String[] {
                String.valueOf(MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT), "%" + searchString + "%",
                "%" + searchString + "%"
            };
          } else {
            selection = "is_report = 1 AND media_sync_status=?";
            selectionArgs = new String[] { String.valueOf(MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT) };
          }
        } else {
          if (searchString != null) {
            selection = "is_report = 1 AND (set_item_value LIKE ? OR media_name LIKE ?)";
            selectionArgs = new String[] { "%" + searchString + "%", "%" + searchString + "%" };
          } else {
            selection = "is_report = 1";
          }
        }
        sortOrder = "report_date DESC";
        loader = new CursorLoader(mActivityContext, MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI, null,
            selection, selectionArgs, sortOrder);
        break;

      default:
        break;
    }
    return loader;
  }

  /**
   * With rows, shows the list and the search box. With no rows during a search, keeps the search
   * box and shows the no-results text. With no rows and no search, hides the search box and shows
   * the empty-reports view. The cursor is then swapped into the adapter in every case.
   */
  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER:
        if (data != null && data.getCount() > 0) {
          edtSearchReport.setVisibility(View.VISIBLE);
          recReportList.setVisibility(View.VISIBLE);
          rltEmptyReportList.setVisibility(View.GONE);
          txtNoSearchResult.setVisibility(View.GONE);
        } else {
          recReportList.setVisibility(View.GONE);

          if (searchString != null) {
            edtSearchReport.setVisibility(View.VISIBLE);
            rltEmptyReportList.setVisibility(View.GONE);
            txtNoSearchResult.setVisibility(View.VISIBLE);
          } else {
            edtSearchReport.setVisibility(View.GONE);
            rltEmptyReportList.setVisibility(View.VISIBLE);
            txtNoSearchResult.setVisibility(View.GONE);
          }
        }
        reportListCursorAdapter.swapCursor(data);
        break;

      default:
    }
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
    switch (loader.getId()) {
      case CursorLoaderConstants.REPORT_LIST_CURSOR_LOADER:
        // Releases the adapter's cursor so it no longer uses data the loader is about to close.
        reportListCursorAdapter.swapCursor(null);
        break;

      default:
        break;
    }
  }

  /**
   * Reads the media row into a MediaModel and shows it in ReportDetailsDialog. If the row is
   * missing, nothing is shown.
   */
  private void displayReport(long mediaId) {
    Cursor mediaCursor = DBUtils.getInstance().getMediaFromMediaId(mediaId);
    if (mediaCursor != null) {
      if (mediaCursor.moveToNext()) {
        String mediaUUID =
            mediaCursor.getString(mediaCursor.getColumnIndex("media_uuid"));
        String mediaLocalPath = mediaCursor.getString(mediaCursor.getColumnIndex(
            "main_media_local_path"));
        String thumbMediaLocalPath = mediaCursor.getString(mediaCursor.getColumnIndex(
            "thumb_media_local_path"));
        int mediaDownloadState =
            mediaCursor.getInt(mediaCursor.getColumnIndex("media_main_download_state"));

        MediaModel mediaModel = new MediaModel();
        // The main file path is set only once it is marked downloaded. Otherwise, only the
        // thumbnail path is given to the dialog.
        if (mediaDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
          mediaModel.mediaMainPath = mediaLocalPath;
          mediaModel.isMainMediaDownloaded = true;
        }
        mediaModel.mediaThumbPath = thumbMediaLocalPath;
        mediaModel.mediaUUID = mediaUUID;
        mediaModel.reportName =
            mediaCursor.getString(mediaCursor.getColumnIndex("media_name"));
        mediaModel.reportDate =
            mediaCursor.getLong(mediaCursor.getColumnIndex("report_date"));
        mediaModel.reportSize =
            mediaCursor.getFloat(mediaCursor.getColumnIndex("media_size"));
        mediaModel.mediaId = mediaId;

        int reportTypeKey =
            mediaCursor.getInt(mediaCursor.getColumnIndex("report_type"));
        Cursor reportTypeCursor = mAppContext.getContentResolver()
            .query(MDContract.DropdownSetItemEntry.CONTENT_URI,
                new String[] {
                    "set_item_key",
                    "set_item_value"
                }, "set_item_key = ?",
                new String[] { String.valueOf(reportTypeKey) }, null);
        if (reportTypeCursor != null) {
          if (reportTypeCursor.getCount() > 0) {
            reportTypeCursor.moveToNext();
            // Index 1 is set_item_value, by the order of the projection above. The type stays
            // unset when no dropdown entry has this key.
            mediaModel.reportType = reportTypeCursor.getString(1);
          }
          reportTypeCursor.close();
        }

        mediaModel.mimeType =
            mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
        mediaModel.reportDescription =
            mediaCursor.getString(mediaCursor.getColumnIndex("media_description"));
        ReportDetailsDialog reportDetailsDialog = new ReportDetailsDialog(mActivityContext, mediaModel);
        reportDetailsDialog.show();
      }
      mediaCursor.close();
    }
  }

  /**
   * Opens a single-choice doctor picker for this report; what happens after a doctor is chosen is
   * up to that dialog.
   */
  private void shareReport(long mediaId) {
    DoctorListSingleSelectDialog doctorListDialog = new DoctorListSingleSelectDialog(mActivityContext, mediaId);
    doctorListDialog.show();
  }
}
