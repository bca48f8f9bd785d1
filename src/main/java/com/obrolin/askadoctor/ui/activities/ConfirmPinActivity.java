/*
 * Admits the user only after they type the stored PIN. A match sends them to the home screen or
 * the sync screen, and this screen then closes. The help text opens an email chooser with the
 * user's id filled in when a PIN is stored, or shows a toast when none is. The destination depends
 * on the fetched_history_status preference, and a notification bundle from the launch intent is
 * passed on to the home screen.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

public class ConfirmPinActivity extends Activity {
    private EditText pinContainer1;
    private Button btnConfirm;
    TextView helpMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_current_pin);
        pinContainer1 = (EditText) findViewById(R.id.pinContainer_1);
        btnConfirm = (Button) findViewById(R.id.confirm);
        helpMessage = (TextView) findViewById(R.id.helpMessage);


        helpMessage.setText(Html.fromHtml("Forgot PIN? - <font color='#E26156'>TAP HERE</font>"));
        helpMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty stored password means no PIN has been set.
                if (!AppPreferences.getInstance().getPASSWORD().equals("")) {

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Forgot PIN");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My User ID is : " + AppPreferences.getInstance().getDeviceId());
                    startActivity(Intent.createChooser(emailIntent, ""));

                } else {
                    ToastMaker.makeLongToast(getString(R.string.pin_is_not_set_text));
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pinEntered = pinContainer1.getText().toString();
                // This is an exact string comparison, so an empty entry matches only when the
                // stored value is also empty.
                if (pinEntered.equals(AppPreferences.getInstance().getPASSWORD())) {
                    launchHomeScreen();
                } else {
                    ToastMaker.makeLongToast(getString(R.string.enter_pin_correctly_text));
                }
            }
        });
    }

    private void launchHomeScreen() {

        Utils.hideKeyboard(ConfirmPinActivity.this);
        final SharedPreferences sharedPreferences = getSharedPreferences((String) null,
                MODE_PRIVATE);
        Intent intent = null;
        // The home screen opens only when the status key exists and its value is not
        // "in_progress". A missing key or "in_progress" sends the user to SyncActivity instead.
        if (sharedPreferences.contains("fetched_history_status") && !sharedPreferences.getString("fetched_history_status", "")
                .equals("in_progress")) {
            intent = new Intent(ConfirmPinActivity.this, HomeActivity.class);
            boolean isFromNotification = getIntent().getBooleanExtra("intent_from_notification", false);
            intent.putExtra("intent_from_notification", isFromNotification);
            // The notification bundle is forwarded only when the launch intent was flagged as
            // coming from a notification.
            if (isFromNotification) {
                intent.putExtra("bundle_from_notification", getIntent().getBundleExtra
                        ("bundle_from_notification"));
            }
        } else {
            intent = new Intent(ConfirmPinActivity.this, SyncActivity.class);
        }
        startActivity(intent);
        // Finishing this screen keeps the PIN screen from reappearing on back.
        finish();
    }
}
