/*
 * Posts and clears the app's status bar notifications. init must run with a Context before
 * getInstance returns a usable object, and each notification is built by createBuilder and posted
 * under a caller-chosen id, so posting again with the same id replaces the earlier one.
 * showChatNotification reads unread counts through DBUtils to write a summary and, when exactly
 * one chat is unread and a user is given, packs that user into a Bundle for IndexActivity. Tapping
 * opens IndexActivity unless showNotification is given another intent.
 */
package com.obrolin.askadoctor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.data.UnreadMessageCount;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.ui.activities.IndexActivity;

import java.util.List;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Each id holds at most one notification at a time; a new post with the same id replaces it.
     */
    public static final int CHAT_NOTIFICATION_ID = 1001;
    public static final int PAYMENT_CANCELLED_NOTIFICATION_ID = 2002;
    public static final int PAYMENT_REQUEST_NOTIFICATION_ID = 2001;
    public static final int INVITE_NOTIFICATION_ID = 3001;
    public static final int INVITE_ACCEPTED_NOTIFICATION_ID = 3002;
    public static final int SMS_NOTIFICATION_ID = 4001;
    public static final int MANUAL_NOTIFICATION_ID = 5001;

    private static NotificationUtils notificationUtils;

    private Context context;

    private NotificationUtils(Context context) {
        this.context = context;
    }

    public static void init (Context context) {
        notificationUtils = new NotificationUtils(context);
    }

    public static NotificationUtils getInstance () {
        return notificationUtils;
    }

    /**
     * A null intent falls back to IndexActivity with no extras.
     */
    public void showNotification (String notificationTitle, String notificationMessage, Intent resultIntent, int notificationId) {
        NotificationCompat.Builder builder = createBuilder(context, notificationTitle, notificationMessage);
        if (resultIntent == null)
            resultIntent = new Intent(context, IndexActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    public void showChatNotification (ConnectedUser connectedUser, int notificationId) {
        NotificationCompat.Builder builder = null;
        Intent resultIntent = null;
        // Each entry pairs a deviceId with its unread count; a null list posts nothing.
        List<UnreadMessageCount> unreadMessageCountList = DBUtils.getTotalUnreadChatMessagesCount(context);
        if (unreadMessageCountList != null){
            int userCount = 0;
            int unreadCounts = 0;
            for (UnreadMessageCount unreadMessageCount : unreadMessageCountList) {
                // Skips entries with no unread messages or with a deviceId that is empty or the
                // text null. Example: counts 3, 2 and 0 for three devices give userCount 2 and
                // unreadCounts 5, shown as 5 messages from 2 chats.
                if (unreadMessageCount.unreadCount > 0 && !TextUtils.isEmpty(unreadMessageCount.deviceId) && !unreadMessageCount.deviceId.equals("null")) {
                    userCount++;
                    unreadCounts = unreadCounts + unreadMessageCount.unreadCount;
                }
            }
            // With zero counted chats neither branch runs, builder stays null and nothing is
            // shown.
            if (userCount > 1) {
                builder = createBuilder(context, context.getString(R.string.app_name),
                        unreadCounts + " messages from " + userCount + " chats");
                resultIntent = new Intent(context, IndexActivity.class);
            } else if (userCount == 1) {
                // The title takes connectedUser's name as passed, or the app name when it is null.
                String title;
                if (connectedUser == null)
                    title = context.getString(R.string.app_name);
                else title = connectedUser.getName();
                // A count of 1 gives 1 new message; any other count uses the plural.
                builder = createBuilder(context, title,
                        unreadCounts == 1 ? unreadCounts + " new message" : unreadCounts + " new messages");
                resultIntent = new Intent(context, IndexActivity.class);

                if (connectedUser != null) {
                    // These values travel to IndexActivity inside one Bundle extra; a reader must
                    // use the same IntentConstants keys and types, with the download state as an
                    // int and the last two as booleans.
                    Bundle bundle = new Bundle();
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_DEVICE_ID, connectedUser.getDevice_id());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_AGE, connectedUser.getAge());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_GENDER, connectedUser.getGender());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_NOTES, connectedUser.getNotes());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_PUBLIC_CHANNEL, connectedUser.getPublicChannel());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_PROFILE_IMAGE_PATH, connectedUser.getProfileImagePath());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_ONE_TO_ONE_CHANNEL, connectedUser.getOneToOneChannel());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_NAME, connectedUser.getName());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_PHONE_NUMBER, connectedUser.getPhoneNumber());
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_PROFILE_IMAGE_URL, connectedUser.getProfileImageUrl());
                    // 3 = downloaded, 1 = not downloaded
                    bundle.putInt(IntentConstants.BUNDLE_EXTRA_KEY_PROFILE_IMAGE_DOWNLOAD_STATE, connectedUser.isImageDownloaded() ? MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED : MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED);
                    bundle.putString(IntentConstants.BUNDLE_EXTRA_KEY_PROFILE_IMAGE_URL, connectedUser.getProfileImageUrl());
                    bundle.putBoolean(IntentConstants.BUNDLE_EXTRA_KEY_CHAT_HISTORY_DOWNLOADED, connectedUser.isChatHistoryDownloaded());
                    bundle.putBoolean(IntentConstants.BUNDLE_EXTRA_KEY_GP_CHAT_DOCTOR, connectedUser.isGpChatDoctor());

                    resultIntent.putExtra(IntentConstants.BUNDLE_EXTRA_FROM_NOTIFICATION, bundle);
                    resultIntent.putExtra(IntentConstants.INTENT_EXTRA_FROM_NOTIFICATION, true);
                    // NEW_TASK with CLEAR_TASK clears the existing task before IndexActivity
                    // starts, so back does not return to earlier screens; this applies only in
                    // this single-user branch.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }

            if (builder != null && resultIntent != null) {
                Log.i(TAG, "Showing up notification for the user " + (connectedUser != null ? connectedUser.getName() : null));
                // FLAG_UPDATE_CURRENT makes an existing PendingIntent for the same activity and
                // request code 0 take this intent's new extras, so the bundle matches the latest
                // user.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Lights and sound follow the system defaults, and setAutoCancel removes the notification once
     * the user taps it.
     */
    private static NotificationCompat.Builder createBuilder (Context context, String title, String body) {
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | 0x10;
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.mdp_smallicon)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(defaults)
                .setContentText(body)
                .setAutoCancel(true);
    }

    /**
     * Leaves SMS_NOTIFICATION_ID and MANUAL_NOTIFICATION_ID notifications in place.
     */
    public void dismissNotifications () {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CHAT_NOTIFICATION_ID);
        notificationManager.cancel(PAYMENT_CANCELLED_NOTIFICATION_ID);
        notificationManager.cancel(PAYMENT_REQUEST_NOTIFICATION_ID);
        notificationManager.cancel(INVITE_NOTIFICATION_ID);
        notificationManager.cancel(INVITE_ACCEPTED_NOTIFICATION_ID);
    }

    /**
     * Uses the Context passed in rather than the stored one; cancelling an id with nothing shown
     * has no effect.
     */
    public void dismissNotification (Context context, int notificationId){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }
}
