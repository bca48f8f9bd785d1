/*
 * Shows the stored mobile number, lets the user ask for a new OTP, verifies the code entered and
 * then routes the signed-in user to the next screen. A verification starts from the submit button,
 * from the keyboard's done or Enter action, or when the field reaches four characters. Text put
 * into the field by a local "got_otp" broadcast, which is only received while the fragment is
 * resumed, also counts as typing. On success, verifyOTP saves the login data, starts
 * PubnubManager, records analytics and may send the install referrer's invite code. It then calls
 * getPatientProfile, which stores the profile and opens the next activity. Pressing resend starts
 * a ten-second ResendTimer that keeps the resend button disabled while requestOtp runs.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.InviteCodeReqBody;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.network.network_elements.LoginResponse;
import com.obrolin.askadoctor.network.network_elements.OTPRequestBody;
import com.obrolin.askadoctor.network.network_elements.PatientProfileResponse;
import com.obrolin.askadoctor.network.network_elements.SendOTP;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.activities.ConfirmPinActivity;
import com.obrolin.askadoctor.ui.activities.EditProfileLoginFlowActivity;
import com.obrolin.askadoctor.ui.activities.MobileVerifyActivity;
import com.obrolin.askadoctor.ui.activities.SyncActivity;
import com.obrolin.askadoctor.ui.views.MDButton;
import com.obrolin.askadoctor.ui.views.MDTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OTPFragment extends Fragment {
    private static final String TAG = "OTPFragment";
    /**
     * Host activity, set in onCreateView. Server callbacks, the timer and broadcast registration
     * use it, so onCreateView must run before any of them.
     */
    Activity mActivityContext;
    MDTextView mobileNumberTxt;
    EditText otp;
    MDButton resend, submit;
    ProgressBar progressBar;
    /**
     * A new instance is made on every resend click. requestOtp's failure callback cancels
     * whichever instance was made last.
     */
    ResendTimer resendTimer;
    /**
     * One payload reused for every verification; its mobile number and code are overwritten just
     * before each verifyOTP call.
     */
    SendOTP sendOTP = new SendOTP();
    /**
     * Its mobile number is set once in onCreateView, and every later OTP request sends that same
     * value.
     */
    OTPRequestBody otpRequestBody = new OTPRequestBody();
    OTPBroadcastReceiver otpBroadcastReceiver = new OTPBroadcastReceiver();

    public OTPFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        mobileNumberTxt = (MDTextView) view.findViewById(R.id.mobileNumberTxt);
        otp = (EditText) view.findViewById(R.id.otp);
        resend = (MDButton) view.findViewById(R.id.resend);
        submit = (MDButton) view.findViewById(R.id.submit);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        otpRequestBody.setMobile_number(AppPreferences.getInstance().getMobile());
        mActivityContext = getActivity();
        // Writes the verification prompt into a view that MobileVerifyActivity exposes statically,
        // so the host activity's header shows the number this screen uses.
        MobileVerifyActivity.getMobileVerifyText().setText(getString(R.string.mobile_verification_mobile_number_prefix) + " " + AppPreferences.getInstance().getMobile() + getString(R.string.mobile_verification_mobile_number_postfix));
        mobileNumberTxt.setText(getString(R.string.mobile_number_prefix) + " " + AppPreferences.getInstance().getMobile());
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer starts before the request so the resend button is disabled at once. A
                // fresh AsyncTask is needed each time because one instance can only be executed
                // once.
                resendTimer = new ResendTimer();
                resendTimer.execute();
                requestOtp();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling submit marks a verification as in flight. The verify failure callback
                // and both profile callbacks enable it again.
                submit.setEnabled(false);
                sendOTP.setMobile_number(AppPreferences.getInstance().getMobile());
                sendOTP.setOtp(otp.getText().toString().trim());
                verifyOTP();
            }
        });

        // A complete 4-digit code is submitted automatically
        otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typed or broadcast text hides the spinner left by requestOtp, which never
                // hides it itself.
                if (s.length() != 0) {
                    progressBar.setVisibility(View.GONE);
                }
                // Only an exact length of four submits, so the fifth character typed after "1234"
                // does not send a second request. This path does not look at whether submit is
                // enabled.
                if (s.length() == 4) {
                    submit.setEnabled(false);
                    sendOTP.setMobile_number(AppPreferences.getInstance().getMobile());
                    sendOTP.setOtp(otp.getText().toString().trim());
                    verifyOTP();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so IME_ACTION_DONE always submits. The Enter key
                // submits only when an event is present. A disabled submit means a verification
                // is already running, so neither submits again. Returning false leaves default
                // editor handling in place.
                if (submit.isEnabled() && (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                    submit.setEnabled(false);
                    sendOTP.setMobile_number(AppPreferences.getInstance().getMobile());
                    sendOTP.setOtp(otp.getText().toString().trim());
                    verifyOTP();
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Shows the spinner and posts the stored mobile number as raw JSON. Success only shows a
     * toast. Failure cancels the resend timer, whose onCancelled re-enables the resend button at
     * once instead of after ten seconds.
     */
    public void requestOtp() {
        progressBar.setVisibility(View.VISIBLE);
        RestAPI.getBsAppService().otpRequest(JSONConverter.getRawJson(otpRequestBody), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                ToastMaker.makeLongToast(getString(R.string.new_otp_in_10_secs_notification));
            }

            @Override
            public void failure(RetrofitError error) {
                resendTimer.cancel(true);
            }
        });
    }

    /**
     * Posts the entered code for the stored mobile number and, on success, saves the session
     * before fetching the profile. The device ID and auth key saved here are the credentials that
     * the later invite and profile requests send.
     */
    public void verifyOTP() {
        progressBar.setVisibility(View.VISIBLE);
        RestAPI.getBsAppService().otpVerify(JSONConverter.getRawJson(sendOTP), new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                AppPreferences.getInstance().setDeviceId(loginResponse.getDevice_id());
                AppPreferences.getInstance().setAuthKey(loginResponse.getAuth_key());
                AppPreferences.getInstance().setAuthKeyMsg(loginResponse.getAuth_key_for_msg());
                // A null pin leaves any previously stored password as it was. getPatientProfile
                // later uses that password to choose between SyncActivity and ConfirmPinActivity.
                if (loginResponse.getPin() != null) {
                    AppPreferences.getInstance().setPassword(loginResponse.getPin());
                }
                AppPreferences.getInstance().setPrivateChannelId(loginResponse.getPrivateChannel());
                AppPreferences.getInstance().setPublicChannelId(loginResponse.getPublicChannel());
                // Runs after the private and public channel IDs have been saved above.
                PubnubManager.init(mActivityContext);
                PubnubManager.getInstance().fetchLastMessageFromPrivateChannel();
                MixPanelUtils.getInstance().identify();
                // Records an "otp_entered" event with verification set to "success" as a super
                // property, then clears and reuses the list to add 1 to the profile's
                // otp_success_count.
                List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                mixpanelProperties.add(new MixpanelProperty("verification", "success", MixpanelProperty.DATATYPE_STRING,
                        MixpanelProperty.PROPERTY_TYPE_SUPER));
                MixPanelUtils.getInstance().trackEvent("otp_entered", mixpanelProperties);
                mixpanelProperties.clear();
                mixpanelProperties.add(new MixpanelProperty("otp_success_count", 1, MixpanelProperty.DATATYPE_INTEGER,
                        MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);
                // When the referrer flag is set, the install referrer is sent as an invite code
                // with the new credentials. The profile is fetched whether or not that request
                // succeeds.
                if (AppPreferences.getInstance().isReferrerDocInfoFetched()) {
                    InviteCodeReqBody inviteCodeReqBody = new InviteCodeReqBody();
                    inviteCodeReqBody.setInviteCode(AppPreferences.getInstance().getInstallReferrer());
                    RestAPI.getBsAppService().sendInviteDoctorUsingCode(AppPreferences.getInstance().getDeviceId(),
                            AppPreferences.getInstance().getAuthKey(),
                            JSONConverter.getRawJson(inviteCodeReqBody),
                            new Callback<InviteDoctorResponse>() {
                                @Override
                                public void success(InviteDoctorResponse inviteDoctorResponse, Response response) {
                                    getPatientProfile();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e(TAG, error.toString());
                                    getPatientProfile();
                                }
                            });
                } else getPatientProfile();
            }

            @Override
            public void failure(RetrofitError error) {
                // Mirrors the success analytics: "otp_entered" with verification set to "failure",
                // then adds 1 to otp_failure_count.
                List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                mixpanelProperties.add(new MixpanelProperty("verification", "failure", MixpanelProperty.DATATYPE_STRING,
                        MixpanelProperty.PROPERTY_TYPE_SUPER));
                MixPanelUtils.getInstance().trackEvent("otp_entered", mixpanelProperties);
                mixpanelProperties.clear();
                mixpanelProperties.add(new MixpanelProperty("otp_failure_count", 1, MixpanelProperty.DATATYPE_INTEGER,
                        MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);
                // Re-enabled so the user can correct the code and submit again.
                submit.setEnabled(true);
                // Retrofit's message starts with the status, as in "401 Unauthorized". The generic
                // toast at the end is shown on every failure, after any specific one.
                if (String.valueOf(error.getMessage()).startsWith("401"))
                    ToastMaker.makeLongToast(getString(R.string.otp_submit_401_error_msg));
                if (String.valueOf(error.getMessage()).startsWith("410")) {
                    ToastMaker.makeLongToast(getString(R.string.otp_submit_410_error_msg));
                }
                ToastMaker.throwGenericToast();
            }
        });
    }

    /**
     * Fetches the profile with the stored device ID and auth key. On success it copies the fields
     * into AppPreferences and starts the next activity; on failure it shows a toast and re-enables
     * submit.
     */
    public void getPatientProfile() {
        RestAPI.getBsAppService().getPatientProfile(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), new Callback<PatientProfileResponse>() {
            @Override
            public void success(PatientProfileResponse patientProfileResponse, Response response) {
                // Re-enabled before navigating, so the button works again if this fragment is
                // shown once more.
                submit.setEnabled(true);
                AppPreferences.getInstance().setFirstName(patientProfileResponse.getFirstName());
                AppPreferences.getInstance().setLastName(patientProfileResponse.getLastName());
                AppPreferences.getInstance().setGender(patientProfileResponse.getGender());
                AppPreferences.getInstance().setCity(patientProfileResponse.getCity());
                AppPreferences.getInstance().setProfileUrl(patientProfileResponse.getProfileImageUrl());
                // Keeps the first ten characters, so "1990-05-12T00:00:00" is stored as
                // "1990-05-12". A null birthday is stored as an empty string, and a non-null value
                // must have at least ten characters.
                AppPreferences.getInstance().setDoB(patientProfileResponse.getBirthDay() != null ? patientProfileResponse.getBirthDay().substring(0, 10) : "");
                AppPreferences.getInstance().setAppOwnersFace(patientProfileResponse.getImageData());
                // Only a non-empty first name marks the user info as captured.
                if (!AppPreferences.getInstance().getFirstName().equals(""))
                    AppPreferences.getInstance().setIsUserInfoCapture(true);
                // With no stored password the user goes to SyncActivity, otherwise to
                // ConfirmPinActivity. Either way this activity is finished so back does not return
                // to it.
                // A new sign-up (OtpActivity's "sign_up" extra) first fills in the profile.
                if (mActivityContext.getIntent().getBooleanExtra("sign_up", false)) {
                    startActivity(new Intent(mActivityContext, EditProfileLoginFlowActivity.class));
                    mActivityContext.finish();
                } else if (AppPreferences.getInstance().getPASSWORD().isEmpty()) {
                    startActivity(new Intent(mActivityContext, SyncActivity.class));
                    mActivityContext.finish();
                } else {
                    startActivity(new Intent(mActivityContext, ConfirmPinActivity.class));
                    mActivityContext.finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ToastMaker.throwGenericToast();
                submit.setEnabled(true);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume limits broadcast OTP delivery to the time
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(mActivityContext).unregisterReceiver(otpBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("got_otp");
        // Receives only the "got_otp" action on the app's local broadcast bus.
        LocalBroadcastManager.getInstance(mActivityContext).registerReceiver(otpBroadcastReceiver, intentFilter);

    }

    private class OTPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("got_otp")) {
                // Setting the text fires the TextWatcher, so a four-character code in the "data"
                // extra is verified straight away.
                otp.setText(intent.getExtras().getString("data"));
            }
        }
    }

    /**
     * Locks the resend button for ten seconds. onPreExecute and onPostExecute change the button on
     * the main thread, while doInBackground only sleeps on a worker thread.
     */
    private class ResendTimer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resend.setText("otp resent...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // View.setBackground exists only from API 16, hence the version check. Older
                // devices keep their previous background.
                resend.setBackground(getResources().getDrawable(R.drawable.rounded_rect_grey_77_border));
            }
            resend.setTextColor(getResources().getColor(R.color.grey_77));
            resend.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // cancel(true) interrupts this sleep. The exception is caught and the task
                // returns, and onCancelled then restores the button.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            resend.setEnabled(true);
            resend.setText(mActivityContext.getString(R.string.resend_otp_text));
            resend.setTextColor(ContextCompat.getColor(mActivityContext, R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                resend.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.rounded_rect_red_border));
            }
        }

        @Override
        protected void onCancelled() {
            // A failed resend cancels the wait; the button is restored at once.
            onPostExecute(null);
        }
    }
}
