/*
 * Lets a user who already has a four-digit PIN replace it from inside HomeActivity. Tapping the
 * button shows a progress overlay and checks connectivity. It then validates the three fields
 * locally against the stored PIN. Only when every field passes is a ChangePinReqBody posted
 * through changePin. The server callback saves the new PIN in AppPreferences and returns to the
 * home fragment on success, or shows an error toast on failure. Each path that ends, with or
 * without a request, calls showProgress(false), so the button is enabled again.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ChangePinReqBody;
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

public class ChangePINFragment extends AbstractFragment {

    private static final String TAG = ChangePINFragment.class.getSimpleName();
    /**
     * Application context, taken in onAttach and again in onActivityCreated; it is used only for
     * the connectivity check.
     */
    private Context mAppContext;
    private View rootView;
    private TextInputLayout txtInputLayoutCurrentPin;
    private TextInputLayout txtInputLayoutNewPin;
    private TextInputLayout txtInputLayoutConfirmNewPin;
    private TextInputEditText edtCurrentPin;
    private TextInputEditText edtNewPin;
    private TextInputEditText edtConfirmNewPin;
    private RelativeLayout rltProgress;
    private Button btnChangePin;
    /**
     * Cast from the attached context in onAttach, so attaching to any other activity throws
     * ClassCastException; the success callback needs it to hide the keyboard and show the home
     * fragment.
     */
    private HomeActivity mHomeActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_pin, container, false);
        // rootView must be assigned before init runs, because init finds every view through it.
        init();
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mAppContext = activity.getApplicationContext();
        mHomeActivity = (HomeActivity) activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAppContext = getActivity().getApplicationContext();
    }

    /**
     * Takes no arguments; the screen reads the current PIN from AppPreferences rather than from a
     * bundle.
     */
    public static ChangePINFragment getInstance() {
        ChangePINFragment changePINFragment = new ChangePINFragment();
        return changePINFragment;
    }

    private void init() {
        if (getActivity() instanceof HomeActivity) {
            // The toolbar is set up only when a real PIN is stored: an empty value and the marker
            // "cancelled" both mean no PIN exists, and then the toolbar is left unchanged.
            if (!AppPreferences.getInstance().getPASSWORD().isEmpty() && !AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
                HomeActivity.getToolbar().setVisibility(View.VISIBLE);
                HomeActivity.getToolbar().setTitle("Change PIN");
                HomeActivity.getToolbar().getMenu().clear();
            }
        }

        btnChangePin = (Button) rootView.findViewById(R.id.btn_set_new_pin);
        btnChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before any check, which disables the button and blocks repeat
                // taps while work is in flight; each early exit below hides it again.
                showProgress(true);
                if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                    if (isValid()) {
                        Utils.hideKeyboard(getActivity());
                        ChangePinReqBody changePinReqBody = new ChangePinReqBody();
                        // The raw text is sent without trimming; isValid has already required
                        // exactly four characters in both PIN fields.
                        changePinReqBody.setNewPin(edtNewPin.getText().toString());
                        changePinReqBody.setOldPin(edtCurrentPin.getText().toString());
                        changePin(changePinReqBody);
                    } else {
                        showProgress(false);
                    }
                } else {
                    ToastMaker.makeLongToast(R.string.error_message_no_network);
                    showProgress(false);
                }
            }
        });
        txtInputLayoutCurrentPin = (TextInputLayout) rootView.findViewById(R.id.txt_input_layout_current_pin);
        txtInputLayoutNewPin = (TextInputLayout) rootView.findViewById(R.id.txt_input_layout_new_pin);
        txtInputLayoutConfirmNewPin = (TextInputLayout) rootView.findViewById(R.id.txt_input_layout_confirm_new_pin);
        edtCurrentPin = (TextInputEditText) rootView.findViewById(R.id.txt_input_current_pin);
        edtNewPin = (TextInputEditText) rootView.findViewById(R.id.txt_input_new_pin);
        edtConfirmNewPin = (TextInputEditText) rootView.findViewById(R.id.txt_input_confirm_new_pin);

        rltProgress = (RelativeLayout) rootView.findViewById(R.id.rlt_progress);

        if (getActivity() instanceof HomeActivity) {
            if (!AppPreferences.getInstance().getPASSWORD().isEmpty() && !AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
                HomeActivity.getToolbar().setVisibility(View.VISIBLE);
                HomeActivity.getToolbar().setTitle("Change PIN");
                HomeActivity.getToolbar().getMenu().clear();
            }
        }

    }

    /**
     * Switches between a busy state (button disabled, overlay visible) and an idle state (button
     * enabled, overlay gone).
     */
    private void showProgress(boolean show) {
        if (show) {
            btnChangePin.setEnabled(false);
            rltProgress.setVisibility(View.VISIBLE);
            // Setting a click listener, even a null one, makes the overlay clickable, so it
            // absorbs taps instead of letting them reach the fields beneath.
            rltProgress.setOnClickListener(null);
        } else {
            btnChangePin.setEnabled(true);
            rltProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Every field is checked before returning, so all errors show at once. For example, current
     * "12", new "1234" and confirm "1243" put the four-digit error on the current field and the
     * mismatch error on the confirm field, and return false.
     */
    private boolean isValid() {
        String currentPin = edtCurrentPin.getText().toString();
        String newPin = edtNewPin.getText().toString();
        String confirmNewPin = edtConfirmNewPin.getText().toString();
        boolean valid = true;
        // Only the length is checked here; the characters themselves are not tested for being
        // digits.
        if (!TextUtils.isEmpty(currentPin) && currentPin.length() == 4) {
            // The old PIN is compared locally with the stored value, so a wrong current PIN never
            // produces a request.
            if (!currentPin.equals(AppPreferences.getInstance().getPASSWORD())) {
                txtInputLayoutCurrentPin.setError(getResources().getString(R.string.error_enter_original_pin_correctly));
                valid = false;
            } else {
                // Clearing the error here removes a message left over from an earlier failed tap.
                txtInputLayoutCurrentPin.setError(null);
            }
        } else {
            txtInputLayoutCurrentPin.setError(getResources().getString(R.string.error_pin_must_be_4_digit));
            valid = false;
        }
        if (!TextUtils.isEmpty(newPin) && newPin.length() == 4) {
            // The confirm field gets no length check of its own; being equal to a four-character
            // new PIN already fixes its length.
            if (!newPin.equals(confirmNewPin)) {
                txtInputLayoutNewPin.setError(null);
                txtInputLayoutConfirmNewPin.setError(getResources().getString(R.string.error_pin_mismath));
                valid = false;
            } else {
                txtInputLayoutNewPin.setError(null);
                txtInputLayoutConfirmNewPin.setError(null);
            }
        } else {
            txtInputLayoutNewPin.setError(getResources().getString(R.string.error_pin_must_be_4_digit));
            valid = false;
        }

        return valid;

    }

    private void changePin(final ChangePinReqBody changePinReqBody) {
        RestAPI.getBsAppService()
                .changePin(
                        AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(),
                        JSONConverter.getRawJson(changePinReqBody),
                        new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {
                                List<MixpanelProperty> list = new ArrayList<>(); // List of keys and values which will be sent to MixPanel
                                list.add(new MixpanelProperty("pin_change_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                                MixPanelUtils.getInstance().setProfileProperties(list);

                                ToastMaker.makeLongToast(R.string.success_pin_changed);
                                // The stored PIN changes only after the server accepts the
                                // request, so later isValid calls compare against the value the
                                // server holds.
                                AppPreferences.getInstance().setPassword(changePinReqBody.getNewPin());
                                showProgress(false);
                                Utils.hideKeyboard(mHomeActivity);
                                // The overlay was hidden and the keyboard closed first, then this
                                // screen is left for the home fragment.
                                mHomeActivity.displayHomeFragment();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(TAG, error.toString());
                                // The fields keep their text, so the user can fix the input or
                                // simply retry.
                                showProgress(false);
                                ToastMaker.makeLongToast(R.string.error_occured);
                            }
                        }
                );
    }
}
