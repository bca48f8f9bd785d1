/*
 * Shows one stored media image full-screen with pinch zoom and lets the user rotate it by 90
 * degrees either way. The media id comes from the launching intent or, after recreation, from the
 * saved bundle. setImage reads the media row through DBUtils and either loads the local main file
 * with Picasso or, when the file is not downloaded yet and a network connection exists, starts a
 * background download. While resumed, the activity is registered with the application as a
 * subscriber, so a change to the "media" resource reruns setImage on the UI thread. Rotation
 * rewrites the files on disk off the main thread and then reloads the main path.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends AppCompatActivity implements OutdatedResourceSubscriber {
  private static final String TAG = ImageActivity.class.getSimpleName();
  /**
   * The same key is read from the intent extras and from the saved bundle, so both sources must
   * use this name.
   */
  private static final String SAVED_INSTANCE_STATE_MEDIA_ID = "message_id";
  ImageActivity mActivityContext;
  Context mAppContext;
  ImageView imageView;
  RelativeLayout rltProgress;
  LinearLayout relBtnSetRotate;
  /**
   * Set before setImage first runs, and read again by the rotate buttons, the download task and
   * onSaveInstanceState.
   */
  long mediaId;
  /**
   * Replaced with a new attacher after each successful load, so zoom works on the bitmap just
   * drawn.
   */
  PhotoViewAttacher mAttacher;
  String imageStoragePath;
  ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image);
    mActivityContext = this;
    mAppContext = this.getApplicationContext();
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Processing image...");
    progressDialog.setCancelable(false);
    imageView = (ImageView) findViewById(R.id.image);
    rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);
    relBtnSetRotate = (LinearLayout) findViewById(R.id.rel_btn_set_rotate);
    ImageView imgRotateLeft = (ImageView) findViewById(R.id.btn_rotate_left);
    if (imgRotateLeft != null) {
      imgRotateLeft.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Matrix.postRotate treats negative degrees as counterclockwise and positive degrees as
          // clockwise.
          rotateImage(-90, mediaId);
        }
      });
    }
    ImageView imgRotateRight = (ImageView) findViewById(R.id.btn_rotate_right);
    if (imgRotateRight != null) {
      imgRotateRight.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          rotateImage(90, mediaId);
        }
      });
    }

    imageStoragePath = getFilesDir() + "/Images/";
    File imageStorageDir = new File(imageStoragePath);
    // mkdirs returns false when the directory already exists, and that result is not needed here.
    imageStorageDir.mkdirs();
    if (savedInstanceState != null) {
      mediaId = savedInstanceState.getLong(SAVED_INSTANCE_STATE_MEDIA_ID);
    } else {
      // A key missing from the extras reads as 0, which then finds no media row, and setImage
      // finishes the activity.
      mediaId = getIntent().getExtras().getLong(SAVED_INSTANCE_STATE_MEDIA_ID);
    }
    setImage();
  }

  /**
   * True shows the spinner layout and hides the image, and false does the reverse. setImage passes
   * true, and only the two Picasso callbacks in setImage pass false, so a pending download keeps
   * the spinner up until a later setImage succeeds.
   */
  private void setProgress(boolean flag) {
    if (flag) {
      rltProgress.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
    } else {
      rltProgress.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Writes the bitmap beside the file and replaces the file with it only once written in full, so
   * a failed write keeps the original. The output is always PNG, whatever the original format was.
   * The quality value 100 has no effect on PNG output.
   */
  private static void replaceWithPng(Bitmap bitmap, File file) throws IOException {
    // The temporary name is the original path plus ".rotated", so "/x/a.jpg" becomes
    // "/x/a.jpg.rotated" in the same directory.
    File rotatedFile = new File(file.getPath() + ".rotated");
    FileOutputStream out = new FileOutputStream(rotatedFile);
    try {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        throw new IOException("Could not write " + rotatedFile);
      }
    } finally {
      // Closing happens even when compress fails, before the IOException leaves the method.
      out.close();
    }
    // The original is removed first, and then the fully written temporary file takes its name.
    if (file.exists()) {
      file.delete();
    }
    rotatedFile.renameTo(file);
  }

  /**
   * The degree and mediaId are passed to execute and come back boxed as params[0] (Integer) and
   * params[1] (Long), which is what the casts in doInBackground unbox. The progress dialog cannot
   * be cancelled, so no other rotation starts until onPostExecute dismisses it.
   */
  private void rotateImage(final int degree, final long mediaId) {
    new AsyncTask<Object, Void, String>() {
      @Override protected void onPreExecute() {
        if (progressDialog != null && progressDialog.isShowing() == false) {
          progressDialog.show();
        }
      }

      @Override protected String doInBackground(Object[] params) {
        Cursor mediaCursor =
            DBUtils.getInstance().getMediaFromMediaId((long) params[1]);
        String updatedImagePath = null;
        // This branch leaves the path null, and loadImageOnImageView then skips loading because of
        // its empty check.
        if (mediaCursor == null || mediaCursor.getCount() == 0) {
          ToastMaker.throwGenericToast();
          finish();
        } else {
          mediaCursor.moveToFirst();
          int mediaMainDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex(
              "media_main_download_state"));
          // For any other download state, no file is touched and null is returned, so the view is
          // not reloaded.
          if (mediaMainDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
            String mainLocalImagePath = mediaCursor.getString(mediaCursor.getColumnIndex(
                "main_media_local_path"));
            String thumbLocalImagePath = mediaCursor.getString(mediaCursor.getColumnIndex(
                "thumb_media_local_path"));
            // Whenever the state is 3, the main path is returned and reloaded. A failed rewrite
            // below keeps the original file there.
            updatedImagePath = mainLocalImagePath;
            // decodeFile gives null for a missing or undecodable file, and nothing is rotated.
            Bitmap bitmap = mainLocalImagePath != null ? BitmapFactory.decodeFile(mainLocalImagePath) : null;
            if (bitmap != null) {
              Matrix matrix = new Matrix();
              matrix.postRotate((int) params[0]);
              // createBitmap sizes the result to the rotated bounds, so a 400x300 bitmap rotated
              // by 90 comes out 300x400. Filtering is on, which smooths the result.
              Bitmap rotatedBitmap =
                  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                      matrix, true);
              try {
                File mainImageFile = new File(mainLocalImagePath);
                replaceWithPng(rotatedBitmap, mainImageFile);
                // Recycling frees pixel memory once the file is written. If replaceWithPng throws,
                // these calls are skipped.
                rotatedBitmap.recycle();
                bitmap.recycle();
              } catch (Exception e) {
                Log.e(TAG, e.getMessage());
              }

              // The thumbnail is rotated only when it is a separate file. If it shared the main
              // path, the image would end up rotated twice.
              // A missing or undecodable thumbnail is left as it is.
              if (thumbLocalImagePath != null && !mainLocalImagePath.equals(thumbLocalImagePath)
                  && (bitmap = BitmapFactory.decodeFile(thumbLocalImagePath)) != null) {
                Matrix thumbMatrix = new Matrix();
                thumbMatrix.postRotate((int) params[0]);
                rotatedBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        thumbMatrix, true);
                try {
                  File thumbImageFile = new File(thumbLocalImagePath);
                  replaceWithPng(rotatedBitmap, thumbImageFile);
                  rotatedBitmap.recycle();
                  bitmap.recycle();
                } catch (Exception e) {
                  Log.e(TAG, e.getMessage());
                }
              }
            }
          }
        }
        // Closes the cursor on every path, including the one where the row was empty.
        if (mediaCursor != null) {
          mediaCursor.close();
        }
        return updatedImagePath;
      }

      @Override protected void onPostExecute(String updatedImagePath) {
        // Runs on the UI thread. The path is reloaded even when the rewrite failed, in which case
        // the unrotated original is shown.
        loadImageOnImageView(updatedImagePath);
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }.execute(degree, mediaId);
  }

  /**
   * Reloads a file, typically right after rotation. skipMemoryCache makes Picasso decode the file
   * again rather than reuse a cached bitmap for the same path.
   */
  private void loadImageOnImageView(final String updatedImagePath) {
    Log.i(TAG, "Loading image for image path : " + updatedImagePath);
    if (imageView != null && !TextUtils.isEmpty(updatedImagePath)) {
      Resources r = getResources();
      Configuration c = r.getConfiguration();
      DisplayMetrics dm = r.getDisplayMetrics();
      // Width in pixels is screenWidthDp times density, and height keeps the display's pixel
      // ratio. For example, 360dp at density 3.0 gives 1080, and on a 1080x1920 display the height
      // is 1920*1080/1080 = 1920. The +0.5 in resize rounds each size to the nearest pixel.
      double deviceScreenWidth = (double) c.screenWidthDp * dm.density;
      double deviceScreenHeight =
          dm.heightPixels * deviceScreenWidth / dm.widthPixels;

      File file_original = new File(updatedImagePath);
      Log.i(TAG, "Soruce file size is " + file_original.length() / (1024 * 1024));

      // resize with centerInside scales the image to fit within that box and keeps its aspect
      // ratio.
      Picasso.with(mActivityContext)
          .load(file_original)
          .skipMemoryCache()
          .resize((int) (deviceScreenWidth + 0.5), (int) (deviceScreenHeight + 0.5))
          .centerInside()
          .into(imageView, new com.squareup.picasso.Callback() {
            @Override public void onSuccess() {
              mAttacher = new PhotoViewAttacher(imageView);
              mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
              mAttacher.setZoomable(true);
              // Send a synthetic touch event to the image view after loading
              long downTime = SystemClock.uptimeMillis();
              long eventTime = SystemClock.uptimeMillis() + 100;
              float x = 0.0f;
              float y = 0.0f;
              int metaState = 0;
              // A single ACTION_UP at the view's top-left corner, with no preceding down, is
              // dispatched right after the attacher is set up.
              MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
              // Dispatch touch event to view
              imageView.dispatchTouchEvent(motionEvent);
            }

            @Override public void onError() {
              Log.e(TAG, "Error in loading image from path : " + updatedImagePath);
            }
          });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The id is saved so that recreation reloads the same media without reading the intent again.
    outState.putLong(SAVED_INSTANCE_STATE_MEDIA_ID, mediaId);
    super.onSaveInstanceState(outState);
  }

  /**
   * Takes one of three paths from the row. A downloaded file is loaded from local storage. A row
   * with a uuid and a live connection is marked as started and downloaded. Any other row closes
   * the activity.
   */
  private void setImage() {
    setProgress(true);
    Cursor mediaCursor = DBUtils.getInstance().getMediaFromMediaId(mediaId);
    if (mediaCursor == null || mediaCursor.getCount() == 0) {
      ToastMaker.throwGenericToast();
      finish();
    } else {
      mediaCursor.moveToFirst();
      int mainImageDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex(
          "media_main_download_state"));
      String mediaName = mediaCursor.getString(mediaCursor.getColumnIndex(
          "media_uuid"));
      if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
        String mainLocalImagePath = mediaCursor.getString(mediaCursor.getColumnIndex(
            "main_media_local_path"));
        Log.i(TAG, "Main local image url " + mainLocalImagePath);

        File file_original = new File(mainLocalImagePath);
        // Divides by 1024, so this value is logged in kilobytes.
        Log.i(TAG, "Soruce file size is " + file_original.length() / 1024);

        Resources r = getResources();
        Configuration c = r.getConfiguration();
        DisplayMetrics dm = r.getDisplayMetrics();
        double deviceScreenWidth = (double) c.screenWidthDp * dm.density;
        double deviceScreenHeight = dm.heightPixels * deviceScreenWidth / dm.widthPixels;
        Picasso.with(mActivityContext)
            .load(file_original)
            .skipMemoryCache()
            .resize((int) (deviceScreenWidth + 0.5), (int) (deviceScreenHeight + 0.5))
            .centerInside()
            .placeholder(R.drawable.doc_profile)
            .into(imageView, new com.squareup.picasso.Callback() {
              @Override public void onSuccess() {
                setProgress(false);
                mAttacher = new PhotoViewAttacher(imageView);
                mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mAttacher.setZoomable(true);
                // Send a synthetic touch event to the image view after loading
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = 0.0f;
                float y = 0.0f;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
                // Dispatch touch event to view
                imageView.dispatchTouchEvent(motionEvent);
              }

              @Override public void onError() {
                setProgress(false);
              }
            });
      } else if (mediaName != null && !mediaName.isEmpty() && NetworkUtils.isConnectedToInternet(
          mAppContext)) {
        // Marks the download as started and then fetches it by media_uuid. This task never touches
        // the view; the image appears only when a later onDatasetChanged call reruns setImage.
        new AsyncTask<String, Void, Void>() {
          @Override protected Void doInBackground(String... params) {
            DBUtils.getInstance()
                .setMediaDownloadState(mediaId, false, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED,
                    null);
            MediaUtils.getInstance().downloadMediaFromServer(mediaId, params[0], false);
            return null;
          }
        }.execute(mediaName);
      } else {
        Log.e(TAG,
            "Media name not found for id " + mediaId + " and name " + mediaName);
        // Reached when the file is not downloaded and there is no uuid or no connection.
        finish();
      }
      mediaCursor.close();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((MDApplication) this.getApplication()).attach(this);
  }

  @Override
  protected void onPause() {
    ((MDApplication) this.getApplication()).dettach(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override public void onDatasetChanged(String resource) {
    // Only the "media" resource triggers a reload. runOnUiThread runs setImage at once when
    // already on the UI thread and otherwise posts it there, because setImage touches views.
    if (resource.equals("media")) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          setImage();
        }
      });
    }
  }
}
