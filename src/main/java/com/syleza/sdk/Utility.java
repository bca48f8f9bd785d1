/*
 * Collects the static helpers the SDK uses to identify a device user, register with Google Cloud
 * Messaging and report JSON to a backend. setUserId keeps a random id in a per-package
 * SharedPreferences file, and logGCMId fetches a registration id off the main thread and passes it
 * to sendJsonToServer, wrapped by getBasicJson with the user id, app id and a SHA-1 derived
 * secret. sendJsonToServer reads the "service" and "senderId" preferences, written through
 * setPreference, to choose between a GCM upstream message and a plain HTTP POST, each run on its
 * own AsyncTask. Other helpers scale and pad bitmaps, check permissions and pick an email-shaped
 * account name.
 */
package com.syleza.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper Class for Syleza SDK
 *
 * @hide
 */
public class Utility {


    private static final String LOG_TAG = Utility.class.getSimpleName();

    private static final String BASE_URL = "https://api.analytics.example/qga/";
    /**
     * Sent as the Host request header on the plain HTTP path in sendJsonToServerDefault.
     */
    private static final String HOST = "api.analytics.example";

    private static final String HASH_ALGORITHM = "SHA-1";
    private static final String SECRET_APPEND = "YOUR_SECRET_SALT";


    /**
     * Shared Preferences Keys
     */
    public static final String PREFS_STORE = "com.syleza.sdk.Utility.settings";
    /**
     * Key under which setUserId stores the generated id as a long in the per-package preference
     * file.
     */
    protected static final String QG_USER_ID = "QG_USER_ID";

    /**
     * Non-present Shared Preference Default Value
     */
    private static final long NOT_PRESENT = -1;

    /**
     * Path segments passed to getUrl; sendGCMIdToServer posts to PROFILE.
     */
    protected static final String EVENTS = "events";
    protected static final String PROFILE = "profiles";
    protected static final String USER_DETAILS = "user-details";


    /**
     * Appends the segment and a trailing slash to BASE_URL, so getUrl(PROFILE) yields the base URL
     * followed by "profiles/".
     */
    private static String getUrl(String path) {
        return BASE_URL + path + "/";
    }


    /**
     * Returns the stored user id, generating and storing one if none exists yet.
     *
     * @param context
     */
    protected static long setUserId(Context context) {

        long userId;
        // The file name is PREFS_STORE plus the package name, so each host app gets its own store;
        // setPreference and sendJsonToServer open the same file.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
        // get user id stored
        userId = sharedPref.getLong(QG_USER_ID, NOT_PRESENT);
        // NOT_PRESENT (-1) marks a missing id, and both generators return values of zero or more,
        // so a stored id can never be mistaken for the sentinel.
        if (userId == NOT_PRESENT) {
            // The demo package gets an id in the int range, while every other package gets one
            // across the full non-negative long range.
            if (context.getPackageName().equals("com.syleza.demo")) {
                userId = generateIntUserId();
            } else {
                userId = generateUserId();
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(QG_USER_ID, userId);
            // commit writes synchronously, so the id is on disk before it is returned and later
            // calls read the same value.
            editor.commit();
            Log.d(LOG_TAG, "Generated: user id = " + userId);
        } else {
            Log.d(LOG_TAG, "Exists: user id = " + userId);
        }

        return userId;
    }

    private static long generateUserId() {
        // Math.random is in [0, 1), so the rounded product lies between 0 and Long.MAX_VALUE.
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    private static long generateIntUserId() {
        return Math.round(Math.random() * Integer.MAX_VALUE);
    }


    public static void logGCMId(final Context context, final String senderId, final String appId, final long userId) {

        // get gcm Id from GCM server.
        // send gcmId to QG server.
        AsyncTask<Void, Void, Void> generateGCMIdAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // register blocks on the network, which is why this runs in doInBackground; on
                // failure the "NONE" placeholder is still forwarded to the server.
                String GCMId = getGCMIdFromGCMServer(context, senderId);
                Log.d(LOG_TAG, "GCM Id is " + GCMId);
                // sendGCMIdToServer only builds the JSON and starts another AsyncTask, so this
                // background task ends without waiting for the upload.
                Utility.sendGCMIdToServer(GCMId, appId, userId, context);
                return null;
            }
        };
        generateGCMIdAsyncTask.execute();

    }

    public static void setPreference(String key, String value, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setPreference(String key, long value, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void sendGCMIdToServer(String GCMId, String appId, long userId, Context context) {
        try {
            // The body always carries userId, appId and appSecret from getBasicJson, with gcmId
            // added here; a JSONException drops the upload entirely.
            JSONObject json = getBasicJson(appId, userId);
            json.put("gcmId", GCMId);
            sendJsonToServer(json, PROFILE, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getGCMIdFromGCMServer(Context context, String senderId) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String registrationId = "NONE";
        try {
            // A failure of any kind is logged and leaves registrationId as "NONE", so callers
            // never receive null from this method.
            registrationId = gcm.register(senderId);
            Log.d("TEST", "Generated gcm id is " + registrationId);
        } catch (Exception e) {
            Log.d("TEST", "Error in generating gcm id");
            e.printStackTrace();
        }
        return registrationId;
    }

    public static JSONObject getBasicJson(String appId, long userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("appId", appId);
            // A JSONException is only printed, so the returned object may hold just the fields put
            // before the failure.
            json.put("appSecret", getAppSecret(appId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sending Json AsyncTask
     *
     * @param json
     * @param urlPath
     */
    public static void sendJsonToServer(final JSONObject json, final String urlPath, final Context context) {

        AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences sharedPref = context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
                // Defaults to "http" when unset, so the POST path is used unless "ccs" (in any
                // letter case) was stored under "service" through setPreference.
                String service = sharedPref.getString("service", "http");
                Log.d("Service", "Context is " + context.toString() + " value  of service " + service);
                String senderId = sharedPref.getString("senderId", null);
                String urlString = getUrl(urlPath);
                if (service.equalsIgnoreCase("ccs"))
                    sendJsonToServerCCS(context, urlString, json, senderId);
                else
                    sendJsonToServerDefault(urlString, json);
                return null;
            }
        };

        sendJsonToAsyncTask.execute();
    }


    /**
     * @param context
     * @param url
     * @param json
     * @hide
     */
    private static void sendJsonToServerCCS(final Context context, final String url, final JSONObject json, final String senderId) {
        AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                QG qg = QG.getInstance();
                // Message ids come from the shared counter on the QG singleton, so every upstream
                // message in the process gets a distinct, increasing id.
                String id = Integer.toString(qg.msgId.incrementAndGet());
                Log.d("CCS", "ccs senderId " + senderId);
                Bundle data = new Bundle();
                data.putString("url", url);
                data.putString("info", json.toString());
                try {
                    // The GCM upstream address is the sender id with the GCM domain suffix; the
                    // Bundle carries the target URL and the JSON text, and an IOException means
                    // the message is lost.
                    gcm.send(senderId + "@gcm.googleapis.com", id, data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        sendJsonToAsyncTask.execute();
    }

    /**
     * Pushing Json to Server default function
     *
     * @hide
     */
    private static void sendJsonToServerDefault(String urlString, JSONObject json) {

        // push on different thread
        AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Host", HOST);
                    // The JSON body is written with the writer's default charset and no
                    // Content-Type is set; only the response code and message are read.
                    urlConnection.connect();
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(json.toString());
                    out.close();
                    // getResponseCode makes the request finish and waits for the reply, so the log
                    // lines also mark that the upload completed.
                    Log.d("test", "Response code " + urlConnection.getResponseCode());
                    Log.d("test", "Response message " + urlConnection.getResponseMessage());


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        // disconnect runs in finally so the connection is released whether the
                        // write succeeded or threw.
                        urlConnection.disconnect();
                    }
                }
                return null;
            }
        };

        sendJsonToAsyncTask.execute();

    }

    /**
     * Converts string to SHA-1 hash
     *
     * @param key
     */
    static String sha1hash(String key) {

        // Uses the platform default charset for the string bytes; the result is a 40-character
        // lowercase hex string, because SHA-1 gives 20 bytes.
        return hashWithAlgorithm("SHA-1", key.getBytes());

    }

    /**
     * Hash bytes with the specified algorithm
     *
     * @param hashAlgorithm - Algorithm to use, like MD5 and SHA-1
     * @param bytes         the bytes to hash
     * @return the hash as a hex string, or null if the algorithm is not available
     */
    private static String hashWithAlgorithm(String hashAlgorithm, byte[] bytes) {
        String result = null;
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            // Returns null when the platform lacks the algorithm, and that null then reaches
            // getBasicJson as the appSecret.
            return result;
        }
        result = hashBytes(hash, bytes);
        return result;
    }

    private static String hashBytes(MessageDigest hash, byte[] bytes) {

        hash.update(bytes);
        byte[] digest = hash.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Masking after the shift keeps one nibble per call, high then low, so byte 0xA7
            // becomes "a" then "7", always two characters with leading zeros kept.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }


    /**
     * Function gives the App Secret
     *
     * @return App Secret
     */
    protected static String getAppSecret(String appId) {
        // The secret is deterministic, since the same appId always gives the same hash, so the
        // server can compute it again from the appId.
        return sha1hash(appId + SECRET_APPEND);
    }


    /********************************
     * This function takes the input of the screen resolution, scales the image down to fit it
     * and pads the result to that resolution.
     *
     * @param img
     * @param width
     * @param height
     ********************************/
    public static Bitmap lessResolution(Bitmap img, int width,
                                        int height) {
        Bitmap bitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            int h = img.getHeight();
            int w = img.getWidth();

            /******
             Fits the image into the screen dimensions while keeping
             the aspect ratio of width:height.
             ******/

            if (h > w) {
                // Portrait case: scale to the target height first, e.g. a 600x1200 image into
                // 480x800 gives 400x800; if the width then exceeds the target, the width is
                // clamped instead.
                int temp_w = w * height / h;
                int temp_h = height;
                if (temp_w > width) {
                    temp_w = width;
                    temp_h = h * width / w;
                }
                w = temp_w;
                h = temp_h;

            } else {
                // Landscape or square case: scale to the target width first, e.g. 1000x500 into
                // 480x800 gives 480x240, which already fits the height.
                int temp_h = h * width / w;
                int temp_w = width;
                if (temp_h > height) {
                    temp_h = height;
                    temp_w = w * height / h;
                }
                w = temp_w;
                h = temp_h;
            }

            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;

            bitmap = Bitmap.createScaledBitmap(img, w, h, false);


            int modified_width = w;
            int modified_height = h;

            // Clamping to the source size keeps this second scale from enlarging past the original
            // dimensions.
            if (w > img.getWidth())
                modified_width = img.getWidth();

            if (h > img.getHeight())
                modified_height = img.getHeight();

            bitmap = Bitmap.createScaledBitmap(bitmap, modified_width, modified_height, false);

            // Continuing the 480x240 example, pad returns a 480x800 bitmap with the image drawn
            // 280 pixels from the top.
            bitmap = pad(bitmap, width, height);

        } catch (Exception e) {
        }
        return bitmap;
    }


    static Bitmap pad(Bitmap src, int width, int height) {
        Bitmap paddedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(paddedImage);
        int padding_x = 0;
        int padding_y = 0;
        // Padding is only the shortfall on each axis; a source larger than the target is drawn at
        // the origin and the canvas cuts off the excess.
        if (src.getWidth() < width) padding_x = width - src.getWidth();
        if (src.getHeight() < height) padding_y = height - src.getHeight();
        // Halving the padding centres the image, with odd leftovers going to the right and bottom
        // edges.
        can.drawBitmap(src, padding_x / 2, padding_y / 2, null);
        return paddedImage;
    }

    /**
     * Check the permissions in the manifest
     *
     * @param context
     * @param PermissionType
     */
    public static boolean checkPermission(Context context, String PermissionType) {
        // Callers pass the short name, e.g. "GET_ACCOUNTS", which is prefixed to form the full
        // Android permission string.
        int res = context.checkCallingOrSelfPermission("android.permission." + PermissionType);
        if (res == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    protected static String getEmailFromAccounts(Context context) {
        String email = null;
        if (checkPermission(context, "GET_ACCOUNTS")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                // Returns the first account name that matches the email pattern; the result is
                // null when the permission is missing or no name matches.
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
            }
        }
        return email;
    }


}
