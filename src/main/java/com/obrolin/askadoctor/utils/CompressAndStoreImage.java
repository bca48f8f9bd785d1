package com.obrolin.askadoctor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales and compresses the image at the given path into a new file in the app's image folder.
 * The listener gets the new file's path, or null when the image could not be read or stored.
 */
public class CompressAndStoreImage extends AsyncTask<String, Void, String> {
    private static final String TAG = CompressAndStoreImage.class.getSimpleName();

    public interface OnImageStoredListener {
        void onImageProcessing();

        void onImageStored(String path);
    }

    private OnImageStoredListener listener;

    public CompressAndStoreImage(OnImageStoredListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onImageProcessing();
    }

    @Override
    protected String doInBackground(String... paths) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(paths[0]);
            File file = MediaUtils.getInstance().createImageFile();
            if (bitmap == null || file == null) {
                return null;
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(Base64.decode(MediaUtils.scaleAndCompressImage(bitmap, false), Base64.DEFAULT));
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "Could not store " + paths[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        listener.onImageStored(path);
    }
}
