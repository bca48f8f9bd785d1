package com.obrolin.askadoctor.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.OTPFragment;
import com.obrolin.askadoctor.ui.views.MDTextView;

/**
 * Hosts OTPFragment for the number entered on LandingActivity. The fragment reads the number from
 * AppPreferences (saved by LandingActivity) and the "sign_up" extra from this activity's intent.
 */
public class OtpActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same screen as MobileVerifyActivity, without the referrer doctor block.
        setContentView(R.layout.activity_mobile_verify);
        findViewById(R.id.docInfoContainer).setVisibility(View.GONE);
        // OTPFragment writes its heading through MobileVerifyActivity.getMobileVerifyText(), so
        // the static view is pointed at this screen's heading before the fragment is added.
        MobileVerifyActivity.mobileVerifyText = (MDTextView) findViewById(R.id.mobileVerifyText);
        if (savedInstanceState == null) {
            addFragment(R.id.mobileVerifyContainer, new OTPFragment());
        }
    }
}
