/*
 * Handles push messages delivered through the GCM listener. If a device id and both channel ids
 * are stored and PubnubService is not among the running services, it starts Pubnub and fetches
 * private channel and per-user history. Separately, an instruction of 501 whose GcmId matches the
 * stored registration id clears preferences and ends the process.
 */
package com.obrolin.askadoctor.services;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.pubnub.PubnubService;
import com.obrolin.askadoctor.utils.AppPreferences;

public class GCMListenerService extends GcmListenerService {
    private static final String TAG = GCMListenerService.class.getSimpleName();

    /**
     * called when a message from gcm server arrives
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        Log.i(TAG, "message received");
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getDeviceId())
                && !TextUtils.isEmpty(AppPreferences.getInstance().getPublicChannelId())
                && !TextUtils.isEmpty(AppPreferences.getInstance().getPrivateChannelId())) {
            // Skipped while PubnubService is running, because that service holds the subscription
            // and catches up on history when it connects.
            if (!isMyServiceRunning()) {
                Log.i(TAG, "service initiated");
                // Unlike the two receivers, this path never calls init, so PubnubManager must
                // already exist in this process.
                PubnubManager pubnubManager = PubnubManager.getInstance();
                pubnubManager.startPubnub(getApplicationContext());
                pubnubManager.fetchHistoryPrivateChannel();
                pubnubManager.getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
            }
        } else {
            Log.d(TAG, "deviceid, channel check failed");
        }
        if (data.containsKey("messageFromBs")
                && data.getString("messageFromBs").equals("true")) {
            int instructionCode = Integer.parseInt(data.getString("instructionType"));
            // Defaults to an empty string, so a missing GcmId never matches a non-empty stored
            // registration id.
            String gcmId = data.getString("GcmId", "");
            // Instruction 501 for this device wipes preferences and exits the app
            if (instructionCode == 501) {
                String regId = AppPreferences.getInstance().getGcmId();
                if (regId.equals(gcmId)) {
                    // commit is synchronous, so the cleared preferences are written before
                    // System.exit runs.
                    getApplicationContext().getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().clear().commit();
                    System.exit(0);

                }
            }
        }
    }

    /**
     * Returns true at the first running service whose class name is PubnubService's, and false
     * only after every entry has been checked.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PubnubService.class.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "service running");
                return true;
            }
        }
        Log.i(TAG, "service NOT running");
        return false;
    }

}
