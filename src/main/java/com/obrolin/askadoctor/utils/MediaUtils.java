/*
 * Stores and prepares images and other media in two folders under the app's private files
 * directory, Images and Medias. A shared instance must be created with init, passing the
 * MDApplication context, before getInstance returns anything but null. Server downloads arrive as
 * base64 text, are written as PNG, and the outcome is recorded through DBUtils before
 * MDApplication is told to refresh chat and media. Other methods create time-stamped empty files
 * in those folders and shrink bitmaps to base64 JPEG text.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MediaUtils {
    private static final String TAG = MediaUtils.class.getSimpleName();

    private String IMAGE_PATH;
    private String MEDIA_PATH;
    private static MediaUtils mediaUtils;

    private Context appContext;

    /**
     * Creates both folders when absent; a failed mkdirs is only logged and the constructor carries
     * on.
     */
    public MediaUtils (Context context) {
        IMAGE_PATH = context.getFilesDir() + "/Images/";
        MEDIA_PATH = context.getFilesDir() + "/Medias/";

        appContext = context;

        File imageStorageDir = new File(IMAGE_PATH);
        if (!imageStorageDir.exists()) {
            if (! imageStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create Images directory");
            }
        }

        File mediaStorageDir = new File(MEDIA_PATH);
        if (!mediaStorageDir.exists()) {
            if (! mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create Images directory");
            }
        }
    }

    /**
     * Each call replaces the shared instance; the context must be the MDApplication itself because
     * storeMedia casts it.
     */
    public static void init (Context context) {
        mediaUtils = new MediaUtils(context);
    }

    public static MediaUtils getInstance () {
        return mediaUtils;
    }

    public String getBaseImagePath() {
        return IMAGE_PATH;
    }

    /**
     * The server name gets _tn for thumbnails; a null or empty filename sends no request. The
     * request is asynchronous, so synchronized covers only starting it, and the file is written
     * later in the callback.
     */
    public synchronized void downloadMediaFromServer (final long mediaId, final String filename, final boolean isThumb) {

        final String imagename = filename + (isThumb ? "_tn": "");
        Log.i(TAG,"Downloading Image : " + imagename);

        if(filename != null && !filename.isEmpty()){
            RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(),
                    AppPreferences.getInstance().getAuthKey(), imagename, new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            if (s != null)
                                storeMedia (mediaId, filename, s, isThumb);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e(TAG, "Error while loading images : " + error.getMessage(), error);
                        }
                    });
        }
    }

    /**
     * Example: filename scan with isThumb true is saved as IMAGE_PATH + scan_tn.png. Success
     * records the downloaded state and path; failure resets the state to not started with a null
     * path. Chat and media listeners are notified either way.
     */
    private void storeMedia (long mediaId, String filename, String bitmapString, boolean isThumb) {
        String filePath = IMAGE_PATH + filename + (isThumb ? "_tn.png": ".png");

        if (storeBitmapStringDataAsImage(filePath, bitmapString))
            DBUtils.getInstance().setMediaDownloadState(mediaId, isThumb, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED, filePath);
        else
            DBUtils.getInstance().setMediaDownloadState(mediaId, isThumb, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED, null);

        ((MDApplication) appContext).notifyDatasetChanged("chat");
        ((MDApplication) appContext).notifyDatasetChanged("media");
    }

    /**
     * Decodes the base64 text, rebuilds the bitmap and re-encodes it as PNG, which is lossless and
     * ignores the quality value. Returns true only after the stream is flushed and closed; IO
     * errors are logged and give false.
     */
    private boolean storeBitmapStringDataAsImage (String filepath, String bitmapString) {
        boolean stored = false;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filepath);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            byte[] imageAsBytes = Base64.decode(bitmapString, Base64.DEFAULT);
            Bitmap imageData = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            stored = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return stored;
    }

    /**
     * Writes the bitmap as JPEG at full quality; the File is returned even when writing failed,
     * with only a log line recording it.
     */
    public File storeBitmapOnFilePath (String filePath, Bitmap image) {
        File pictureFile = new File(filePath);
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return pictureFile;
    }

    /**
     * The name is JPG_ plus a local-time stamp yyyyMMdd_HHmmss plus an underscore, then
     * createTempFile adds unique digits and .jpg. Returns null if the file cannot be created.
     */
    public File createImageFile() {
        File image = null;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        File storageDir = new File(IMAGE_PATH);
        try {
            image = File.createTempFile(
                    imageFileName,  /* Prefix */
                    ".jpg",         /* Suffix */
                    storageDir      /* Directory */
                );
        }catch (IOException e){
            Log.e(TAG, e.getMessage(), e);
        }
        return image;
    }

    /**
     * Accepts an extension with or without its dot, so mp4 and .mp4 both give a .mp4 file; the
     * device id and time stamp start the name.
     */
    public File createMediaFile (String extension){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = AppPreferences.getInstance().getDeviceId() + "_" + timeStamp;
        File storageDir = new File(MEDIA_PATH);
        File mediaFile = null;
        try {
            mediaFile = File.createTempFile(imageFileName, extension.contains(".") ? extension : "." + extension, storageDir);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return mediaFile;
    }

    /**
     * Fits the image inside 800 wide by 600 high, keeping its aspect ratio, and returns the JPEG
     * bytes as base64 text, which Base64.DEFAULT breaks into lines. Scaled images use quality 50;
     * images already within bounds keep quality 100.
     */
    public static String scaleAndCompressImage(Bitmap bitmap, boolean isFromAttach) {
        float actualHeight = bitmap.getHeight();
        float actualWidth = bitmap.getWidth();
        float maxHeight = 600.0f;
        float maxWidth = 800.0f;

        float imgRatio = actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        int compressionQuality = 50;

        Bitmap newBitmap = bitmap;
        // Attached images wider than tall are turned 90 degrees; square and portrait ones are left
        // as they are.
        if (isFromAttach) {
            if (actualWidth > actualHeight) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The target size is fitted to the rotated, now upright, dimensions
                actualHeight = newBitmap.getHeight();
                actualWidth = newBitmap.getWidth();
                imgRatio = actualWidth / actualHeight;
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if ((actualHeight > maxHeight) || (actualWidth > maxWidth)) {
            // A ratio below 800/600 means height limits: 1200 wide by 1600 high has ratio 0.75, so
            // scale 600/1600 = 0.375 gives 450 by 600. A higher ratio fits the width instead, and
            // an equal ratio takes 800 by 600 directly.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = imgRatio * actualWidth;
                actualHeight = maxHeight;
           } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = imgRatio * actualHeight;
                actualWidth = maxWidth;
            } else {
                actualHeight = maxHeight;
                actualWidth = maxWidth;
           }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(newBitmap, Math.round(actualWidth), Math.round(actualHeight), false);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, bos);
        } else {
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }

        byte[] data = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
