/*
 * On any broadcast it receives, and only when a device id is stored, makes sure PubnubManager
 * exists, starts it with the receiver's context, and requests private channel history plus each
 * user's history up to now.
 */
package com.obrolin.askadoctor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.utils.AppPreferences;

public class AutoStart extends BroadcastReceiver {
    public AutoStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String deviceId = AppPreferences.getInstance().getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            // init runs only when there is no instance yet, so getInstance below returns non-null
            // and repeated broadcasts reuse the same manager.
            if (PubnubManager.getInstance() == null) {
                PubnubManager.init(context);
            }
            PubnubManager pubnubManager = PubnubManager.getInstance();
            pubnubManager.startPubnub(context);
            pubnubManager.fetchHistoryPrivateChannel();
            pubnubManager.getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
        }
    }
}
