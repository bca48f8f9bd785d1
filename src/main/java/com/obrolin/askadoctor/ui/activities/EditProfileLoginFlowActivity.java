/*
 * Collects first name, last name, gender and birth date on a profile form prefilled from
 * AppPreferences, and sends them to the server under a five-minute countdown. onCreate binds the
 * views through init, wires the date picker and the submit and restart buttons, then starts the
 * timer. When the timer runs out, the form is swapped for a session-expired panel. Submitting
 * first runs validateUserProfileData, which rebuilds the shared saveProfileReqBody field, then
 * sendUserInfoToServer, which pauses the timer and hides the form while the request runs. On a
 * true reply the values are stored, reported to analytics, and the activity moves on; otherwise
 * the form and timer come back.
 */
package com.obrolin.askadoctor.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.SaveProfileReqBody;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.ui.views.CustomRadioButton;
import com.obrolin.askadoctor.ui.views.CustomTextInputEditText;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DateTime;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfileLoginFlowActivity extends AppCompatActivity {
    CustomTextInputEditText edtFirstname;
    TextInputLayout txtLayoutFirstname;
    CustomTextInputEditText edtLastname;
    TextInputLayout txtLayoutLastname;

    CustomEditText edtBirthDate;
    CustomRadioButton radioMale;
    CustomRadioButton radioFemale;
    CustomButton btnUpdateProdileAndContinue;
    RelativeLayout relProgressBar;
    /**
     * Rebuilt from scratch on every validation, so it holds only the latest attempt; it may be
     * partly filled when validation fails.
     */
    SaveProfileReqBody saveProfileReqBody;
    /**
     * 5 * 60 * 1000 = 300000 ms, the full countdown length in the milliseconds CountDownTimer
     * expects; COUNTDOWN_INTERVAL makes it tick once a second.
     */
    private static final int SESSION_EXPIRY_TIME = 5 * 60 * 1000;
    private static final int COUNTDOWN_INTERVAL = 1000;
    private CountDownTimer countDownTimer;
    private CustomTextView txtTimeRemaining;
    private CustomTextView txtGreeting;
    private RelativeLayout rltInputProdileDetails;
    private RelativeLayout rltSessionExpired;
    private Button btnRestartSession;
    private static final String DATEPICKER_TAG = "DATEPICKER_TAG";

    private static final String TAG = LandingActivity.class.getSimpleName();
    private EditProfileLoginFlowActivity mActivityContext;
    private Context mAppContext;
    DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_login_flow);

        // Must run before any view field is used, because those fields stay null until init
        // assigns them through findViewById.
        init();

        mActivityContext = this;
        mAppContext = this.getApplicationContext();

        Calendar now = Calendar.getInstance();

        // The picker opens on today's month and day, eighteen years back; its month argument is
        // zero-based, like Calendar.MONTH.
        datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The month is zero-based, hence +1, and nothing is zero-padded: the fifth
                        // day of March comes out as year-3-5. This text is later parsed by
                        // DateTime.parseDateYMD and saved to preferences as typed.
                        edtBirthDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }
                , now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
        );

        edtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range is reset on each tap, so the latest selectable year is always the
                // current year minus 18 at the moment of the tap.
                datePickerDialog.setYearRange(1910, Calendar.getInstance().get(Calendar.YEAR) - 18);
                datePickerDialog.show(mActivityContext.getFragmentManager(), DATEPICKER_TAG);
            }
        });

        edtFirstname.setText(AppPreferences.getInstance().getFirstName());
        edtLastname.setText(AppPreferences.getInstance().getLastName());
        // Any stored gender other than exactly "Female" checks Male, so the form always opens with
        // one gender selected; a null stored gender would throw here.
        if (AppPreferences.getInstance().getGender().equals("Female")) {
            radioFemale.setChecked(true);
        } else {
            radioMale.setChecked(true);
        }
        edtBirthDate.setText(AppPreferences.getInstance().getDoB());


        btnUpdateProdileAndContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                    // Disabling before validation blocks a second tap from sending a second
                    // request. The button is re-enabled on invalid input or in failure, and stays
                    // disabled on success because the activity finishes. Without a network it is
                    // never disabled.
                    btnUpdateProdileAndContinue.setEnabled(false);
                    if (validateUserProfileData()) {

                        sendUserInfoToServer(saveProfileReqBody);
                    } else {
                        btnUpdateProdileAndContinue.setEnabled(true);
                    }
                } else {
                    ToastMaker.makeShortToast(R.string.error_message_no_network);
                }
            }
        });

        countDownTimer = new CountDownTimer(SESSION_EXPIRY_TIME, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into whole minutes and leftover seconds: 125400 ms
                // gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05" once single digits
                // get a leading "0".
                long minutesLeftValue = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long secondsLeftValue = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        - TimeUnit.MINUTES.toSeconds(minutesLeftValue);
                String minutesLeft = String.valueOf(minutesLeftValue);
                String secondsLeft = String.valueOf(secondsLeftValue);
                txtTimeRemaining.setText((minutesLeft.length() > 1 ? minutesLeft : "0" + minutesLeft)
                        + ":" + (secondsLeft.length() > 1 ? secondsLeft : "0" + secondsLeft));
            }

            @Override
            public void onFinish() {
                // Set explicitly because the last onTick can land above zero. The keyboard is
                // hidden before the form it belongs to disappears.
                txtTimeRemaining.setText("00:00");
                Utils.hideKeyboard(mActivityContext);
                rltInputProdileDetails.setVisibility(View.GONE);
                rltSessionExpired.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();

        btnRestartSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart clears both names and their errors but keeps the chosen gender and birth
                // date; start() runs the full five minutes again.
                rltSessionExpired.setVisibility(View.GONE);
                rltInputProdileDetails.setVisibility(View.VISIBLE);

                txtLayoutFirstname.setErrorEnabled(false);
                txtLayoutFirstname.setError(null);
                edtFirstname.setText("");

                txtLayoutLastname.setErrorEnabled(false);
                txtLayoutLastname.setError(null);
                edtLastname.setText("");

                countDownTimer.start();
            }
        });
    }

    private void init() {
        txtTimeRemaining = (CustomTextView) findViewById(R.id.txt_time_remaining);
        txtGreeting = (CustomTextView) findViewById(R.id.txt_greeting);
        rltInputProdileDetails = (RelativeLayout) findViewById(R.id.rel_input_profile_details);
        rltSessionExpired = (RelativeLayout) findViewById(R.id.rlt_session_expired);
        btnRestartSession = (Button) findViewById(R.id.btn_restart_session);

        edtFirstname = (CustomTextInputEditText) findViewById(R.id.txt_input_firstname);
        txtLayoutFirstname = (TextInputLayout) findViewById(R.id.txt_input_layout_firstname);
        edtLastname = (CustomTextInputEditText) findViewById(R.id.txt_input_lastname);
        txtLayoutLastname = (TextInputLayout) findViewById(R.id.txt_input_layout_lastname);
        edtBirthDate = (CustomEditText) findViewById(R.id.edt_birth_date);
        // Not focusable, so a tap opens the picker instead of the keyboard; the field's text comes
        // only from the picker or from preferences.
        edtBirthDate.setFocusable(false);
        radioMale = (CustomRadioButton) findViewById(R.id.radio_male);
        radioFemale = (CustomRadioButton) findViewById(R.id.radio_female);
        btnUpdateProdileAndContinue = (CustomButton) findViewById(R.id.btn_continue);
        relProgressBar = (RelativeLayout) findViewById(R.id.rlt_progress);
    }

    /**
     * Checks every field instead of stopping at the first failure, so both name errors can show
     * together; it returns false if any check failed. Names are tested trimmed but stored
     * untrimmed, so " Ana " passes and is sent with its spaces.
     */
    public boolean validateUserProfileData() {
        boolean validated = true;
        saveProfileReqBody = new SaveProfileReqBody();
        if (!edtFirstname.getText().toString().trim().equals("")) {
            saveProfileReqBody.setFirstName(edtFirstname.getText().toString());
            txtLayoutFirstname.setError(null);
        } else {
            txtLayoutFirstname.setError(getString(R.string.error_first_name_missing));
            validated = false;
        }

        if (!edtLastname.getText().toString().trim().equals("")) {
            saveProfileReqBody.setLastName(edtLastname.getText().toString());
            txtLayoutLastname.setError(null);
        } else {
            txtLayoutLastname.setError(getString(R.string.error_last_name_missing));
            validated = false;
        }
        if (radioMale.isChecked()) {
            saveProfileReqBody.setGender("Male");
        } else if (radioFemale.isChecked()) {
            saveProfileReqBody.setGender("Female");
        }

        // The birth date is only checked when the gender is valid, so a missing gender together
        // with a missing date shows only the gender toast.
        if (!saveProfileReqBody.getGender().equals("Male")
                && !saveProfileReqBody.getGender().equals("Female")) {
            ToastMaker.makeShortToast(R.string.error_select_gender);
            validated = false;
        } else {
            if (!edtBirthDate.getText().toString().equals("")) {
                // The field's text is converted by DateTime.parseDateYMD before it goes into the
                // request body.
                saveProfileReqBody.setBirthDay(DateTime.parseDateYMD(edtBirthDate.getText().toString()));
            } else {
                ToastMaker.makeShortToast(getString(R.string.enter_dob_text));
                validated = false;
            }
        }


        return validated;
    }

    /**
     * The order matters: the timer is cancelled so the session cannot expire mid-request and flip
     * to the expired panel, and the form is hidden so it cannot be edited while waiting. The body
     * is sent as raw JSON along with the stored device id and auth key.
     */
    public void sendUserInfoToServer(final SaveProfileReqBody saveProfileReqBody) {
        setProgress(true);
        countDownTimer.cancel();
        rltInputProdileDetails.setVisibility(View.GONE);
        RestAPI.getBsAppService().EditUserInfo(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(saveProfileReqBody), new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean, Response response) {
                // A false answer means the profile was not saved: the form comes back as on failure.
                if (!Boolean.TRUE.equals(aBoolean)) {
                    failure(RetrofitError.unexpectedError(response.getUrl(), new IllegalStateException("profile not saved")));
                    return;
                }
                // Preferences change only after a true reply. DoB is stored as the field text, not
                // the parsed body value, so it keeps the picker's format for the next prefill.
                AppPreferences.getInstance().setIsUserInfoCapture(true);
                AppPreferences.getInstance().setFirstName(saveProfileReqBody.getFirstName());
                AppPreferences.getInstance().setLastName(saveProfileReqBody.getLastName());
                AppPreferences.getInstance().setGender(saveProfileReqBody.getGender());
                AppPreferences.getInstance().setDoB(edtBirthDate.getText().toString());

                // The same five values are sent twice: first as super properties on the
                // "profile_filled" event, then, after the list is cleared and refilled, as
                // profile-normal properties through setProfileProperties. City comes from
                // preferences, not from this form.
                List<MixpanelProperty> mixpanelPropertyList = new ArrayList<MixpanelProperty>();
                mixpanelPropertyList.add(new MixpanelProperty("first_name", AppPreferences.getInstance().getFirstName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                mixpanelPropertyList.add(new MixpanelProperty("last_name", AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                mixpanelPropertyList.add(new MixpanelProperty("date_of_birth", AppPreferences.getInstance().getDoB(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                mixpanelPropertyList.add(new MixpanelProperty("city", AppPreferences.getInstance().getCity(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                mixpanelPropertyList.add(new MixpanelProperty("gender", AppPreferences.getInstance().getGender(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                MixPanelUtils.getInstance().trackEvent("profile_filled", mixpanelPropertyList);

                mixpanelPropertyList.clear();
                mixpanelPropertyList.add(new MixpanelProperty("first_name", AppPreferences.getInstance().getFirstName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                mixpanelPropertyList.add(new MixpanelProperty("last_name", AppPreferences.getInstance().getLastName(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                mixpanelPropertyList.add(new MixpanelProperty("date_of_birth", AppPreferences.getInstance().getDoB(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                mixpanelPropertyList.add(new MixpanelProperty("city", AppPreferences.getInstance().getCity(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                mixpanelPropertyList.add(new MixpanelProperty("gender", AppPreferences.getInstance().getGender(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                MixPanelUtils.getInstance().setProfileProperties(mixpanelPropertyList);

                setProgress(false);

                // An empty stored password leads to SyncActivity, otherwise to ConfirmPinActivity.
                // Both clear the task, so Back cannot return to this form.
                if (AppPreferences.getInstance().getPASSWORD().isEmpty()) {
                    Intent mIntent = new Intent(mActivityContext, SyncActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                    finish();
                } else {
                    Intent mIntent = new Intent(mActivityContext, ConfirmPinActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The timer restarts from the full five minutes rather than resuming. The form,
                // the button and the progress overlay return to their pre-submit state, and the
                // error message is logged under "err".
                countDownTimer.start();
                rltInputProdileDetails.setVisibility(View.VISIBLE);
                setProgress(false);
                btnUpdateProdileAndContinue.setEnabled(true);
                Log.e("err", String.valueOf(error.getMessage()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops pending onTick or onFinish calls from touching views of a
        // destroyed activity.
        countDownTimer.cancel();
    }

    /**
     * Shows the full-screen progress layout while a request is pending and hides it afterwards, on
     * both the success and failure paths.
     */
    public void setProgress(boolean flag) {
        if (flag) {
            relProgressBar.setVisibility(View.VISIBLE);
        } else {
            relProgressBar.setVisibility(View.GONE);
        }
    }
}
