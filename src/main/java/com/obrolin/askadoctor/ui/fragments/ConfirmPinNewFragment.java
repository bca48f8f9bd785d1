/*
 * Second step of setting a PIN from the home screen: it shows one PIN field and checks that the
 * typed value is exactly four characters and equal to the PIN handed to getInstance. Only if the
 * device is online and the check passes is that PIN sent to the server with the stored device id
 * and auth key. The server's success callback then records analytics, saves the PIN locally and
 * returns to the home fragment. The class keeps one shared instance and the expected PIN in static
 * fields, so getInstance must run before the screen is shown. Only a HomeActivity can host it.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.SetPin;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment to handle confirm PIN activity
 */
public class ConfirmPinNewFragment extends AbstractFragment {
    /**
     * Tag for the error log written when the server rejects the PIN.
     */
    private static final String TAG = ConfirmPinNewFragment.class.getSimpleName();

    /**
     * Static, so it belongs to the class rather than to one view; isValid compares against it,
     * sendPIN sends it, and it is saved as the password only after the server accepts it.
     */
    private static String enteredPin;

    private Button btnSetPin;
    private EditText edtPin;
    private RelativeLayout rltProgress;

    /**
     * Assigned in onAttach and used by the success callback to hide the keyboard and switch to the
     * home fragment.
     */
    private HomeActivity mHomeActivity;
    /**
     * Filled by getInstance and set back to null in onDestroy, so the next getInstance after a
     * destroy builds a fresh fragment.
     */
    static ConfirmPinNewFragment confirmPinNewFragment;

    /**
     * Returns one shared instance, created on the first call after the last one was destroyed. Each
     * call replaces the PIN that the next confirmation is compared against.
     */
    public static ConfirmPinNewFragment getInstance(String pin) {
        if (confirmPinNewFragment == null) {
            confirmPinNewFragment = new ConfirmPinNewFragment();
        }
        enteredPin = pin;
        return confirmPinNewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_pin, container, false);
        init(view);
        return view;
    }

    /**
     * Must run from onCreateView, because showProgress and isValid use the views found here and
     * would fail on null fields before it runs.
     */
    public void init(View view) {
        btnSetPin = (Button) view.findViewById(R.id.btn_done);
        edtPin = (EditText) view.findViewById(R.id.edt_pin);
        rltProgress = (RelativeLayout) view.findViewById(R.id.rlt_progress);
        btnSetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay goes up before any check. The offline and invalid branches take it
                // down again, while the valid, online path leaves it up until one of sendPIN's
                // callbacks hides it.
                showProgress(true);
                if (NetworkUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
                    if (isValid()) {
                        sendPIN();
                    } else {
                        showProgress(false);
                        btnSetPin.setEnabled(true);
                    }
                } else {
                    // With no connection the PIN is not validated at all; the user sees only the
                    // network toast.
                    ToastMaker.makeLongToast(R.string.error_message_no_network);
                    showProgress(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means any host other than HomeActivity throws a ClassCastException on attach.
        mHomeActivity = (HomeActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped with its host, so the shared instance keeps no destroyed activity alive.
        confirmPinNewFragment = null;
    }

    /**
     * true disables the button and shows the overlay. Passing a null listener still makes the
     * overlay clickable, so taps on it are consumed instead of reaching the views beneath. false
     * re-enables the button and removes the overlay from layout with GONE.
     */
    private void showProgress(boolean progress) {
        if (progress) {
            btnSetPin.setEnabled(false);
            rltProgress.setVisibility(View.VISIBLE);
            rltProgress.setOnClickListener(null);
        } else {
            btnSetPin.setEnabled(true);
            rltProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Wraps the static PIN in a SetPin, turns it into a raw JSON body and posts it asynchronously;
     * the result arrives only through the callback below.
     */
    private void sendPIN() {
        SetPin setPin = new SetPin();
        setPin.setPin(enteredPin);
        RestAPI.getBsAppService().setpin(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(setPin), new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        // The overlay is hidden first so the screen is usable again, and then the
                        // confirm event and the has_pin profile flag are sent to analytics.
                        showProgress(false);

                        // Upload MixPanel events
                        MixPanelUtils.getInstance().trackEvent("confirm_pin", null);

                        List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                        mixpanelProperties.add(new MixpanelProperty("has_pin",
                                true, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);

                        // The password is stored locally only after the server accepted it, so a
                        // failed request leaves the old local value unchanged.
                        AppPreferences.getInstance().setPassword(enteredPin);
                        ToastMaker.makeLongToast(R.string.success_pin_set);
                        Utils.hideKeyboard(mHomeActivity);

                        mHomeActivity.displayHomeFragment();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure nothing is stored and the overlay is removed, so the user can
                        // press the button again to retry.
                        Log.e(TAG, error.toString());
                        showProgress(false);
                        ToastMaker.makeLongToast(R.string.error_occured);
                    }
                });
    }

    /**
     * Rejects any text whose length is not 4, then any text different from enteredPin. For
     * example, with enteredPin "1234", the text "123" gets the four-digit error, "1243" gets the
     * mismatch error, and "1234" clears the error and returns true.
     */
    private boolean isValid() {
        boolean isValid = true;
        String newPin = edtPin.getText().toString();
        if (!TextUtils.isEmpty(newPin) && newPin.length() == 4) {
            if (!newPin.equals(enteredPin)) {
                edtPin.setError(getResources().getString(R.string.error_pin_mismath));
                isValid = false;
            } else {
                edtPin.setError(null);
            }
        } else {
            edtPin.setError(getResources().getString(R.string.error_pin_must_be_4_digit));
            isValid = false;
        }
        return isValid;
    }
}
