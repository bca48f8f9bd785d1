package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * File helpers for media: copying, splitting into upload parts, storing downloaded images.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The MIME type from the file name's extension, such as "image/jpeg" for "a.jpg"; null when
     * the extension is unknown.
     */
    public static String getMimeTypeOfFile(String fileName) {
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The file's bytes in parts of at most partSize bytes, in order; an empty list when the file
     * can't be read.
     */
    public static List<byte[]> getBytePartsOfFile(int partSize, String path) {
        List<byte[]> parts = new ArrayList<>();
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[partSize];
                int len;
                while ((len = readFully(in, buf)) > 0) {
                    parts.add(Arrays.copyOf(buf, len));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + path, e);
            parts.clear();
        }
        return parts;
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int len;
        while (total < buf.length && (len = in.read(buf, total, buf.length - total)) > 0) {
            total += len;
        }
        return total;
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Decodes the base64 image data into the app's image folder, named after the last part of
     * its server path, and returns the local path.
     */
    public static String storeImage(Context context, String serverPath, String base64) throws IOException {
        File file = new File(MediaUtils.getInstance().getBaseImagePath(), new File(serverPath).getName());
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * A new file in the public Pictures folder for the camera to write to.
     */
    public static Uri getOutputMediaFileUri() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
    }
}
