/*
 * When online, asks PubNub for its server time and records how far the local clock is from it. The
 * request is asynchronous, so the application's stored difference changes only once the callback
 * runs, and not at all when offline or when parsing fails.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.util.Log;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

public class TimeUtils {

    private static final String TAG = TimeUtils.class.getSimpleName();

    public static void fetchPubnubTime(Context context){
        final MDApplication applicationContext = ((MDApplication)context.getApplicationContext());
        if(NetworkUtils.isConnectedToInternet(applicationContext)) {

            Pubnub pubnub = PubnubManager.getInstance().getPubnub();

            Callback callback = new Callback() {
                public void successCallback(String channel, Object message) {
                    // The time reply arrives as a string such as "[15000000000000000]", so the
                    // brackets are stripped before parsing.
                    String messageString = (String) message;
                    messageString = messageString.replace("[", "").replace("]", "");
                    try {
                        // PubNub timetokens count 100-nanosecond units, so dividing by 10000
                        // yields milliseconds. For example, 15000000000000000 becomes
                        // 1500000000000, and with a local clock of 1499999998000 the stored
                        // difference is 2000, server ahead.
                        long pubNubTime = Long.parseLong(messageString) / 10000;
                        long timeDiff = pubNubTime - System.currentTimeMillis();
                        applicationContext.setSystemTimeDiff(timeDiff);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };

            pubnub.time(callback);
        }
    }

}
