// Stand-in for the QG analytics SDK's entry class, whose server can't be had here: it keeps the
// message counter that Utility uses and sends nothing.
package com.syleza.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class QG {

    private static QG instance;

    AtomicInteger msgId = new AtomicInteger();

    public static synchronized QG getInstance() {
        if (instance == null) {
            instance = new QG();
        }
        return instance;
    }

    public void onStart(Context context, String appId, String senderId) {
    }

    public void onStop() {
    }
}
