/*
 * Handles incoming push broadcasts in two independent steps. First, if a device id and both
 * channel ids are stored, it makes sure PubnubManager exists and restarts its subscription and
 * history fetches using the application context. Second, whether or not that check passed, it
 * reads a server instruction from the intent extras. An instruction of 501 clears preferences and
 * exits only when the GcmId extra matches the stored registration id.
 */
package com.obrolin.askadoctor.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.pubnub.PubnubService;
import com.obrolin.askadoctor.utils.AppPreferences;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();


    public GcmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "message received");
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getDeviceId())
                && !TextUtils.isEmpty(AppPreferences.getInstance().getPublicChannelId())
                && !TextUtils.isEmpty(AppPreferences.getInstance().getPrivateChannelId())) {
            Log.i(TAG, "service initiated");
            if (PubnubManager.getInstance() == null) {
                PubnubManager.init(context.getApplicationContext());
            }
            PubnubManager pubnubManager = PubnubManager.getInstance();
            pubnubManager.startPubnub(context.getApplicationContext());
            pubnubManager.fetchHistoryPrivateChannel();
            pubnubManager.getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
        } else {
            Log.d(TAG, "deviceid, channel check failed");
        }
        // This branch needs messageFromBs to be exactly the string "true". instructionType must
        // then parse as an integer, or parseInt throws.
        if (intent.getExtras().keySet().contains("messageFromBs")
                && intent.getStringExtra("messageFromBs").equals("true")) {
            int instructionCode = Integer.parseInt(intent.getStringExtra("instructionType"));
            String gcmId = intent.getStringExtra("GcmId");
            // Instruction 501 for this device wipes preferences and exits the app
            if (instructionCode == 501) {
                String regId = AppPreferences.getInstance().getGcmId();
                // An instruction carrying a different registration id is ignored. The stored regId
                // must be non-null for this call.
                if (regId.equals(gcmId)) {
                    // commit writes synchronously, so the cleared preferences reach disk before
                    // System.exit ends the process.
                    context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().clear().commit();
                    System.exit(0);

                }
            }
        }

    }
    /**
     * Looks for PubnubService by class name among running services. Integer.MAX_VALUE asks for as
     * many entries as the platform will return.
     */
    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (PubnubService.class.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "service running");
                return true;
            }
        }
        Log.i(TAG, "service NOT running");
        return false;
    }
}
