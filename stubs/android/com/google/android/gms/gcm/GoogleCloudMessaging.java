// Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves).
// register() hands out a registration id for this install; send() only logs, as there is no
// GCM server here. Pushes reach the app as the com.google.android.c2dm.intent.RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.d("GoogleCloudMessaging", "upstream message " + msgId + " to " + to + ": " + data);
    }
}
