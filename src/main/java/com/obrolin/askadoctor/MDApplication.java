/*
 * Sets up the app's shared services when the process starts and keeps state that several screens
 * read: the device id of the chat open now, the decoded profile photo and a clock offset. onCreate
 * initializes preferences, database, notifications, media and PubNub before any activity runs.
 * logout tears the same state down and re-creates PubNub before restarting at IndexActivity.
 * Subscribers can attach and detach at any time, and notifyDatasetChanged calls each attached one
 * with the changed resource type.
 */
package com.obrolin.askadoctor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obrolin.askadoctor.data.MDDbHelper;
import com.obrolin.askadoctor.interfaces.OutdatedResourceObserver;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.IndexActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.MyLifecycleHandler;
import com.obrolin.askadoctor.utils.NotificationUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sets up the app's singletons, keeps the offset between the device clock and PubNub's, and tells
 * attached subscribers when a kind of data changed.
 */
public class MDApplication extends Application implements OutdatedResourceObserver {

    /**
     * Set in onCreate; logout uses it for the database helper and the fresh PubNub init, because
     * it only has the activity.
     */
    public static Context mContext;
    /**
     * Static, so any class can read it without the application instance, but only the instance
     * setter changes it.
     */
    private static String currentChatDeviceId;
    private static Bitmap profileImage;
    /**
     * Starts at 0, so getCurrentTimeWithDiff returns the plain device time until setSystemTimeDiff
     * is called.
     */
    private long systemTimeDiff;
    /**
     * A copy-on-write list lets a subscriber detach from inside onDatasetChanged; the running loop
     * goes on over the old snapshot without a ConcurrentModificationException.
     */
    private final List<OutdatedResourceSubscriber> subscribers = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        AppPreferences.init(this);
        DBUtils.init(this);
        NotificationUtils.init(this);
        MediaUtils.init(this);
        PubnubManager.init(this);
        // Registered here so it sees every activity the app starts, the first one included.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    public static String getCurrentChatDeviceId() {
        return currentChatDeviceId;
    }

    public void setCurrentChatDeviceId(String deviceId) {
        currentChatDeviceId = deviceId;
    }

    public void setSystemTimeDiff(long timeDiff) {
        systemTimeDiff = timeDiff;
    }

    /**
     * Example: with an offset of 1500 and a device clock of 1,000,000 ms, this returns 1,001,500.
     */
    public long getCurrentTimeWithDiff() {
        return System.currentTimeMillis() + systemTimeDiff;
    }

    public static Bitmap getProfileImage() {
        // Decoded lazily and then cached; logout sets it back to null so the next call decodes
        // again.
        if (profileImage == null) {
            setProfileImageBitmap();
        }
        return profileImage;
    }

    /**
     * Decodes the stored base64 face of the app's owner; null when there is none.
     */
    public static void setProfileImageBitmap() {
        byte[] face = Base64.decode(AppPreferences.getInstance().getAppOwnersFace(), Base64.DEFAULT);
        profileImage = BitmapFactory.decodeByteArray(face, 0, face.length);
    }

    /**
     * Forgets the signed-in patient: stops PubNub, clears the preferences and the database, and
     * starts the app again from IndexActivity.
     */
    public static void logout(HomeActivity activity) {
        // PubNub is stopped first, while the preferences it was started with still exist.
        PubnubManager.getInstance().stopPubnub(activity);
        AppPreferences.getInstance().clearAppPref();
        MDDbHelper.getInstance(mContext).resetDatabase();
        // Drops the cached photo so the next patient never sees the old one.
        profileImage = null;
        PubnubManager.init(mContext);
        Intent intent = new Intent(activity, IndexActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the old session, so Back cannot return
        // to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void notifyDatasetChanged(String resourceType) {
        for (OutdatedResourceSubscriber subscriber : subscribers) {
            subscriber.onDatasetChanged(resourceType);
        }
    }

    @Override
    public void attach(OutdatedResourceSubscriber subscriber) {
        // contains compares with equals, so attaching the same subscriber twice still yields one
        // callback per change.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    @Override
    public void dettach(OutdatedResourceSubscriber subscriber) {
        subscribers.remove(subscriber);
    }
}
