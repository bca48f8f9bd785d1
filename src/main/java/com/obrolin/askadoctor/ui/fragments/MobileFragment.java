/*
 * Collects a mobile number, signs the user up through RestAPI and moves the host
 * MobileVerifyActivity on to an OTPFragment. The submit click needs exactly ten characters after
 * trimming. It stores the number in the user field and in AppPreferences, records it as a Mixpanel
 * super property and a profile property, and then calls sendUserInfoToServer. That method disables
 * the button and shows the progress bar while the asynchronous patientSignUp call runs, and its
 * callbacks restore both. A failure whose message contains 409 falls back to requestOtp and still
 * opens the OTP screen.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.InviteCodeReqBody;
import com.obrolin.askadoctor.network.network_elements.OTPRequestBody;
import com.obrolin.askadoctor.network.network_elements.SignupResponse;
import com.obrolin.askadoctor.network.network_elements.User;
import com.obrolin.askadoctor.ui.activities.MobileVerifyActivity;
import com.obrolin.askadoctor.ui.views.MDButton;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MobileFragment extends Fragment {

    private Activity mActivity;
    EditText mobileNumber;
    MDButton submit;
    ProgressBar progressBar;
    private static final String TAG = MobileFragment.class.getSimpleName();

    /**
     * Shared between the click handler, which sets its mobile number, and requestOtp, which reads
     * that number back for the OTP request.
     */
    User user = new User();

    public MobileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mobile, container, false);


        mobileNumber = (EditText) view.findViewById(R.id.mobileNumber);
        submit = (MDButton) view.findViewById(R.id.submit);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Writes into a text view that MobileVerifyActivity exposes statically, so the host's
        // heading changes whenever this view is built.
        MobileVerifyActivity.getMobileVerifyText().setText(getString(R.string.share_mob_number_text));


        // Kept for the network callbacks, which cast it to MobileVerifyActivity to push the next
        // fragment into mobileVerifyContainer.
        mActivity = getActivity();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is counted on the trimmed text, so ten characters with spaces around them
                // pass while nine show the toast; the characters are not checked to be digits.
                if (mobileNumber.getText().toString().trim().length() == 10) {
                    user.setMobile_number(mobileNumber.getText().toString().trim());
                    AppPreferences.getInstance().setMobile(user.getMobile_number());
                    List<MixpanelProperty> properties = new ArrayList<>();
                    properties.add(new MixpanelProperty("mobile_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                    MixPanelUtils.getInstance().trackEvent("mobile_landing_page", properties);
                    // One list is reused: first it carries the number as a super property with the
                    // mobile_landing_page event, then, after clearing, as a profile property.
                    properties.clear();
                    properties.add(new MixpanelProperty("mobile_number", AppPreferences.getInstance().getMobile(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                    MixPanelUtils.getInstance().setProfileProperties(properties);
                    sendUserInfoToServer(user);
                } else {
                    ToastMaker.makeLongToast(getString(R.string.mob_number_min_10_digit_alert));
                }

            }
        });

        return view;

    }

    public void sendUserInfoToServer(User user) {
        // Disabled so further taps cannot start a second signup while one is pending; each
        // callback path below re-enables it.
        submit.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        RestAPI.getBsAppService().patientSignUp(
                JSONConverter.getRawJson(user),
                new Callback<SignupResponse>() {
                    @Override
                    public void success(SignupResponse signupResponse, Response response) {
                        Log.d(TAG, "Received device id in sign up response : " + signupResponse.getDevice_id());

                        // Both branches store the returned device_id, call createAlias and push a
                        // new OTPFragment; the button and progress bar are reset only after that.
                        if(AppPreferences.getInstance().getInstallReferrer().equals("organic")){
                            AppPreferences.getInstance().setDeviceId(signupResponse.getDevice_id());
                            MixPanelUtils.getInstance().createAlias();
                            ((MobileVerifyActivity) mActivity).addFragmentWithBackStack(R.id.mobileVerifyContainer, new OTPFragment());
                            submit.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                        else{
                            InviteCodeReqBody inviteCodeReqBody = new InviteCodeReqBody();
                        inviteCodeReqBody.setInviteCode(AppPreferences.getInstance().getInstallReferrer());
                        AppPreferences.getInstance().setDeviceId(signupResponse.getDevice_id());
                        MixPanelUtils.getInstance().createAlias();
                        ((MobileVerifyActivity) mActivity).addFragmentWithBackStack(R.id.mobileVerifyContainer, new OTPFragment());
                        submit.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The progress bar is hidden first so it clears on every failure branch,
                        // including the 409 fallback.
                        progressBar.setVisibility(View.GONE);
                        // Status codes are found by searching the error message text.
                        // String.valueOf turns a null message into the text "null", so these
                        // checks cannot throw.
                        if (String.valueOf(error.getMessage()).contains("417")) {
                            ToastMaker.makeLongToast(getString(R.string.error_message_for_417_in_sign_up));
                        } else if (String.valueOf(error.getMessage()).contains("409")) {
                            // A 409 requests an OTP for the number already held in user and opens
                            // the OTP screen, without storing a new device id.
                            requestOtp();
                            if (mActivity != null) {
                                ((MobileVerifyActivity) mActivity).addFragmentWithBackStack(R.id.mobileVerifyContainer, new OTPFragment());
                            }
                        } else {
                            ToastMaker.makeLongToast(mActivity.getString(R.string.error_occured));
                        }
                        submit.setEnabled(true);
                    }
                });

    }

    /**
     * Sends the number held in user, wrapped in an OTPRequestBody, to otpRequest. Both callbacks
     * are empty, so neither success nor failure is shown to the user.
     */
    public void requestOtp() {
        RestAPI.getBsAppService().otpRequest(
                JSONConverter.getRawJson(new OTPRequestBody(user.getMobile_number())),
                new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }
}
