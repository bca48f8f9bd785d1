/*
 * Receives its broadcast but does nothing with it, because onReceive is empty.
 */
package com.obrolin.askadoctor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
