/*
 * On a connectivity broadcast, checks whether a network is connected. If so, it resets message
 * transfer state, refreshes the server time, resets the Pubnub connection and then resumes
 * syncing. A stored fetched_history_status of "fetched" selects the incremental path: catch up on
 * history, push unsynced messages, reports and payment successes, then fetch private channel
 * history. Any other value, including the empty default, starts a full history fetch for all users
 * instead.
 */
package com.obrolin.askadoctor.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.TimeUtils;

public class NetworkChangedReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangedReceiver.class.getSimpleName();

    public NetworkChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as down, so nothing below runs when the device goes offline.
        boolean isConnectionDown;
        NetworkInfo activeNetworkInfo = null;
        if ((activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null) {
            isConnectionDown = !activeNetworkInfo.isConnected();
        } else {
            isConnectionDown = true;
        }

        if (!isConnectionDown) {
            // Runs first, so messages left mid-upload or mid-download when the link dropped return
            // to their default state before the syncs below start.
            DBUtils.getInstance().resetUploadingAndDownloadingStatusOfMsgsToDefault();
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
                if (contentResolver == null) {
                    Log.e(TAG, "Content resolver is not initialized");
                }
            }
            TimeUtils.fetchPubnubTime(context);
            PubnubManager.getInstance().resetPubnub();
            SharedPreferences sharedPreferences
                    = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
            // The empty default means a missing key takes the full-history branch.
            String flagHistoryComplete = sharedPreferences.getString("fetched_history_status", "");

            if (flagHistoryComplete.equals("fetched")) {
                PubnubManager.getInstance().getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
                PubnubManager.getInstance().syncNonSyncedMsgsWithServer();
                PubnubManager.getInstance().syncNonsyncedReports();
                PubnubManager.getInstance().syncNonsyncedPaymentSuccess();
                PubnubManager.getInstance().fetchHistoryPrivateChannel();
            } else {
                DBUtils.getInstance().fetchAllUsersHistory();
            }
        }

    }
}
