/*
 * Collects a mobile number behind a fixed country-code prefix, validates it, saves it to
 * preferences and analytics, then sends a sign-up request and opens the OTP screen. A text watcher
 * keeps the prefix in place, and the continue button strips it, validates the rest and calls
 * sendUserInfoToServer. A successful sign-up stores the returned device id and creates the
 * analytics alias before OtpActivity opens with sign_up true. A 409 failure asks for an OTP and
 * opens OtpActivity with sign_up false. Between resume and pause the activity is registered with
 * the application as a subscriber, so a changed referrer can restart the app.
 */
package com.obrolin.askadoctor.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.InviteCodeReqBody;
import com.obrolin.askadoctor.network.network_elements.OTPRequestBody;
import com.obrolin.askadoctor.network.network_elements.SignupResponse;
import com.obrolin.askadoctor.network.network_elements.User;
import com.obrolin.askadoctor.ui.views.CustomTextInputEditText;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LandingActivity extends AppCompatActivity implements OutdatedResourceSubscriber {
    private static final String TAG = LandingActivity.class.getSimpleName();
    private TextInputLayout txtMobileInputLayout;
    private CustomTextInputEditText edtMobile;
    private Button btnContinue;
    private RelativeLayout rltProgress;
    private LandingActivity mActivityContext;
    private Context mAppContext;
    private TextView tnc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        mActivityContext = this;
        mAppContext = this.getApplicationContext();
        init();
        // Puts the cursor after the existing text (the prefix) so that typing continues after it.
        Selection.setSelection(edtMobile.getText(), edtMobile.getText().length());
        edtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the prefix was deleted or changed, the field is reset to the prefix and the
                // old text is re-appended from its fourth character on. The first three characters
                // are dropped because they are taken to be the prefix. The setText and append
                // calls trigger this watcher again, but it stops there because the new text then
                // starts with the prefix.
                if (!s.toString().startsWith(getString(R.string.edt_india_code))) {
                    edtMobile.setText(R.string.edt_india_code);
                    String tempText = s.toString();
                    Selection.setSelection(edtMobile.getText(), edtMobile.getText().length());
                    if (tempText.length() > 3)
                        edtMobile.append(tempText.substring(3));
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes the prefix and trims whitespace, so only the digits the user typed are
                // validated.
                String userEnteredMobileNumber = edtMobile.getText().toString().replace(getString(R.string.edt_india_code), "").trim();

                String validNumber = Utils.getIndianMobileFromContactNumber(userEnteredMobileNumber);
                // The utility returns "0" when the number is invalid. In that case the input
                // layout shows an error and the request is not sent.
                if (validNumber.equals("0")) {
                    txtMobileInputLayout.setErrorEnabled(true);
                    txtMobileInputLayout.setError(getString(R.string.error_invalid_mobile_number));
                    edtMobile.setBackgroundDrawable(ContextCompat.getDrawable(LandingActivity.this, R.drawable.edittext_background));
                } else {
                    User user = new User();
                    user.setMobile_number(validNumber);
                    // The number is stored first because both analytics property lists below read
                    // it back from preferences.
                    AppPreferences.getInstance().setMobile(user.getMobile_number());
                    List<MixpanelProperty> properties = new ArrayList<>();
                    // The list is used twice. First the number goes out as a super property with
                    // the landing event, then the list is cleared and refilled to set it as a
                    // profile property.
                    properties.add(new MixpanelProperty("mobile_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                    MixPanelUtils.getInstance().trackEvent("mobile_landing_page", properties);
                    properties.clear();
                    properties.add(new MixpanelProperty("mobile_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                    MixPanelUtils.getInstance().setProfileProperties(properties);

                    sendUserInfoToServer(user);
                }

            }
        });


    }

    /**
     * Binds the views, so it must run after setContentView. The terms text is rendered from HTML,
     * and LinkMovementMethod makes its links tappable.
     */
    public void init() {
        tnc = (TextView) findViewById(R.id.tnc);
        txtMobileInputLayout = (TextInputLayout) findViewById(R.id.txt_input_layout_mobile_number);
        edtMobile = (CustomTextInputEditText) findViewById(R.id.txt_input_mobile_number);
        btnContinue = (Button) findViewById(R.id.btn_continue);
        rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);
        tnc.setText(Html.fromHtml("by signing up or logging in, you agree to our<br/> <a href='http://legal.example/privacy'>privacy policy</a> and <a href='http://legal.example/terms'>terms of service</a>"));
        tnc.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Registers with the application and clears any validation error left from an earlier attempt.
     * The registration is paired with the removal in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MDApplication) mAppContext).attach(this);
        txtMobileInputLayout.setError(null);
        txtMobileInputLayout.setErrorEnabled(false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MDApplication) mAppContext).dettach(this);
    }

    /**
     * Reacts only to "referrel_code"; other resource names are ignored. On the UI thread it starts
     * IndexActivity in a new task that clears the old one, then ends the process with
     * System.exit(0), so the app restarts with the stored referrer.
     */
    @Override
    public void onDatasetChanged(String resourceName) {
        //on receiving new install referrer, restart the whole app with refreshed referrer code
        if (resourceName.equals("referrel_code")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Referrer code is " + AppPreferences.getInstance().getInstallReferrer() + " restarting application");
                    Intent launchApp = new Intent(mActivityContext, IndexActivity.class);
                    launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivityContext.startActivity(launchApp);
                    System.exit(0);
                }
            });
        }
    }

    private void sendUserInfoToServer(final User user) {

        // The button is disabled and the progress overlay shown until either callback restores
        // them, so only one request is in flight per tap sequence.
        btnContinue.setEnabled(false);
        rltProgress.setVisibility(View.VISIBLE);
        RestAPI.getBsAppService().patientSignUp(JSONConverter.getRawJson(user), new Callback<SignupResponse>() {
            @Override
            public void success(SignupResponse s, Response response) {
                btnContinue.setEnabled(true);
                rltProgress.setVisibility(View.GONE);
                Log.d(TAG, "Received device id in sign up response : " + s.getDevice_id());
                // Both branches store the device id and create the alias. The referrer value only
                // decides whether an invite-code body holding the referrer is also built.
                if (AppPreferences.getInstance().getInstallReferrer().equals("organic")) {
                    //save the received device id
                    AppPreferences.getInstance().setDeviceId(s.getDevice_id());
                    //create server assigned device id's mixpanel alias since this is an organic user
                    MixPanelUtils.getInstance().createAlias();

                } else {
                    InviteCodeReqBody inviteCodeReqBody = new InviteCodeReqBody();
                    inviteCodeReqBody.setInviteCode(AppPreferences.getInstance().getInstallReferrer());

                    AppPreferences.getInstance().setDeviceId(s.getDevice_id());
                    MixPanelUtils.getInstance().createAlias();

                }


                // The user is opened on the OTP screen as a new sign-up.
                startOtpActivity(user.getMobile_number(), true);
            }

            @Override
            public void failure(RetrofitError error) {
                btnContinue.setEnabled(true);
                rltProgress.setVisibility(View.GONE);
                // The HTTP status is found by searching the error message for "417" or "409".
                // String.valueOf turns a null message into "null", so the checks do not throw.
                if (String.valueOf(error.getMessage()).contains("417")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandingActivity.this).setMessage(getString(R.string.error_message_for_417_in_sign_up)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (String.valueOf(error.getMessage()).contains("409")) {
                    // The OTP request is asynchronous, so the OTP screen opens, as a non-sign-up
                    // flow, without waiting for it to finish.
                    requestOtp(user.getMobile_number());
                    startOtpActivity(user.getMobile_number(), false);
                } else {
                    ToastMaker.makeLongToast(getString(R.string.error_occured));
                }
            }
        });

    }

    /**
     * Fire-and-forget: both callbacks are empty, so neither the result nor a failure is reported
     * to the user.
     */
    private void requestOtp(String mobile_number) {
        RestAPI.getBsAppService().otpRequest(JSONConverter.getRawJson(new OTPRequestBody(mobile_number)), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Passes the number and the sign-up flag as extras under the keys "mobile_number" and
     * "sign_up".
     */
    private void startOtpActivity(String mobile_number, boolean isSignUp) {
        Intent intent = new Intent(this, OtpActivity.class);
        intent.putExtra("mobile_number", mobile_number);
        intent.putExtra("sign_up", isSignUp);
        startActivity(intent);
    }
}
