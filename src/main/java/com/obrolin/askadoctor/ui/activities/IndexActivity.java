/*
 * Acts as the launch router. It records an app-open analytics event and profile properties,
 * dismisses notifications, resets four notification counters, then starts exactly one next screen
 * and finishes itself. Checks.allKeysPresent decides between the splash screen and the sync, PIN
 * or home routing. onStart and onStop open and close a session of the QG SDK.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.syleza.sdk.QG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IndexActivity extends Activity {
  private static final String TAG = IndexActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
    mixpanelProperties.add(new MixpanelProperty("first_time",
        AppPreferences.getInstance().isFirstTimeAppOpen(), MixpanelProperty.DATATYPE_BOOLEAN,
        MixpanelProperty.PROPERTY_TYPE_SUPER));
    mixpanelProperties.add(new MixpanelProperty("referrer_code",
        AppPreferences.getInstance().getInstallReferrer(), MixpanelProperty.DATATYPE_STRING,
        MixpanelProperty.PROPERTY_TYPE_SUPER));
    mixpanelProperties.add(
        new MixpanelProperty("app_type", "patient", MixpanelProperty.DATATYPE_STRING,
            MixpanelProperty.PROPERTY_TYPE_SUPER));
    // The list goes out with the "app_opened" event and is then cleared, so it can carry the
    // profile properties set below.
    MixPanelUtils.getInstance().trackEvent("app_opened", mixpanelProperties);
    mixpanelProperties.clear();

    // The "first_time" value above was read before this point, so the event reports the state
    // before setFirstTimeAppOpened clears the flag. Later launches skip this block.
    if (AppPreferences.getInstance().isFirstTimeAppOpen()) {
      // Produces a date-time without a zone suffix, formatted in UTC rather than local time.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      mixpanelProperties.add(new MixpanelProperty("first_open_time",
          dateFormat.format(new Date().getTime()), MixpanelProperty.DATATYPE_STRING,
          MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
      AppPreferences.getInstance().setFirstTimeAppOpened();
    }

    // A value of 1 with the incremental type adds one to the profile's open count on each launch.
    mixpanelProperties.add(
        new MixpanelProperty("app_open_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
    mixpanelProperties.add(
        new MixpanelProperty("user_type", "patient",
            MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
    MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);


    NotificationUtils.getInstance().dismissNotifications();
    // These counters are zeroed on every launch.
    SharedPreferences preferences = getSharedPreferences((String) null, MODE_PRIVATE);
    preferences.edit()
        .putInt("invite_accepted_notification", 0)
        .putInt("invite_notification_count", 0)
        .putInt("payment_cancelled_count", 0)
        .putInt("payment_notification_count", 0)
        .apply();

    // The checks run in a fixed order. A history sync in progress wins first, then an empty
    // password goes to PinActivity, "cancelled" goes to HomeActivity, and anything else goes to
    // ConfirmPinActivity. The last three forward the notification extras.
    if (Checks.allKeysPresent()) {
      // A missing key defaults to "", so only an explicit "in_progress" sends the user to
      // SyncActivity.
      if (preferences.getString("fetched_history_status", "").equals("in_progress")){
        Intent i = new Intent(IndexActivity.this, SyncActivity.class);
        startActivity(i);
      } else if (AppPreferences.getInstance().getPASSWORD().isEmpty()) {
        Intent i = new Intent(IndexActivity.this, PinActivity.class);
        i.putExtras(getIntent()); // its Skip hands the notification on to HomeActivity
        startActivity(i);
      } else if (AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
        Intent i = new Intent(IndexActivity.this, HomeActivity.class);
        // The flag is always forwarded, and the notification bundle is attached only when the flag
        // is true.
        boolean fromNotification = getIntent().getBooleanExtra("intent_from_notification", false);
        i.putExtra("intent_from_notification", fromNotification);
        if (fromNotification) {
          Bundle bundle = getIntent().getBundleExtra("bundle_from_notification");
          i.putExtra("bundle_from_notification", bundle);
        }
        startActivity(i);
      } else {
        Intent i = new Intent(IndexActivity.this, ConfirmPinActivity.class);
        boolean fromNotification = getIntent().getBooleanExtra("intent_from_notification", false);
        i.putExtra("intent_from_notification", fromNotification);
        if (fromNotification) {
          Bundle bundle = getIntent().getBundleExtra("bundle_from_notification");
          i.putExtra("bundle_from_notification", bundle);
        }
        startActivity(i);
      }
      finish();
    } else {
      // With keys missing, the splash screen starts without any of the notification extras.
      startActivity(new Intent(IndexActivity.this, SplashActivity.class));
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The session opened here is closed in onStop, so it covers only the short visible life of
    // this activity.
    QG qgsdk = QG.getInstance();
    qgsdk.onStart(getApplicationContext(), "YOUR_QG_APP_ID", "YOUR_SENDER_ID");
  }

  @Override
  protected void onStop() {
    super.onStop();
    QG qgsdk = QG.getInstance();
    qgsdk.onStop();
  }
}
