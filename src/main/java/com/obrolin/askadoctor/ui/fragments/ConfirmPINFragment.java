/*
 * Second step of creating or changing a PIN: the user retypes the PIN passed in the arguments
 * under "new_pin". A match either changes the existing PIN or creates one on the server. When a
 * real PIN is stored, it is sent as the old PIN in a change request; when the stored value is
 * empty or "cancelled", a set-PIN request is sent instead. Both success callbacks store the new
 * PIN and call pinChangeSuccess, which titles a CongratulationsFragment from isSetPin and shows it
 * only inside PinActivity. In PinActivity a cancel button also marks the PIN as cancelled and
 * moves to HomeActivity.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ChangePinReqBody;
import com.obrolin.askadoctor.network.network_elements.SetPin;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.PinActivity;
import com.obrolin.askadoctor.ui.elements.DrawerItem;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConfirmPINFragment extends AbstractFragment {
    private static final String TAG = ConfirmPINFragment.class.getSimpleName();

    Button confirm, remove;
    EditText pinContainer1;
    /**
     * Built in the click handler just before sendPIN, which reads it for the request body and, in
     * the callback, for the PIN to store.
     */
    private SetPin setPin;
    /**
     * Starts false and becomes true only when a set-PIN request succeeds; pinChangeSuccess uses it
     * to pick the title, and the change path never modifies it.
     */
    private boolean isSetPin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_pin_2, container, false);
        init(view);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmPin = pinContainer1.getText().toString();
                // The caller must set arguments holding "new_pin"; if getArguments() returns null,
                // this line throws.
                String newPin = getArguments().getString("new_pin");
                // Example: with new_pin "1234", typing "1234" sends a request, while typing "1243"
                // only shows the mismatch toast and sends nothing.
                if (confirmPin.equals(newPin)) {
                    // A stored real PIN means this is a change, so that stored value becomes the
                    // old PIN in the request body.
                    if (!AppPreferences.getInstance().getPASSWORD().isEmpty()
                            && !AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
                        ChangePinReqBody changePinReqBody = new ChangePinReqBody(
                                AppPreferences.getInstance().getPASSWORD(),
                                newPin
                        );
                        changePin(changePinReqBody);
                    } else {
                        setPin = new SetPin();
                        setPin.setPin(newPin);
                        sendPIN();
                    }
                    // The keyboard is hidden as soon as the request is queued, before its callback
                    // runs, whatever the outcome.
                    Utils.hideKeyboard(getActivity());
                } else {
                    ToastMaker.makeLongToast(R.string.error_pin_mismath);
                }


            }
        });

        if (getActivity() instanceof PinActivity) {
            ImageButton imgBtnCancel = (ImageButton) view.findViewById(R.id.img_btn_cancel);
            imgBtnCancel.setVisibility(View.VISIBLE);
            imgBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing "cancelled" records that the PIN step was skipped, and both
                    // stored-PIN checks in this screen treat it the same as having no PIN.
                    AppPreferences.getInstance().setPassword("cancelled");
                    Intent intent = new Intent(getActivity(), HomeActivity.class);

                    Log.i(TAG,"Launching home activity 96");

                    // The notification flag and its bundle are copied onto the new intent, so
                    // HomeActivity still receives them after this activity finishes.
                    boolean intentfromnotification = getActivity().getIntent().getBooleanExtra("intent_from_notification", false);
                    intent.putExtra("intent_from_notification", intentfromnotification);
                    if (intentfromnotification) {
                        Bundle bundleFromNotification = getActivity().getIntent().getBundleExtra("bundle_from_notification");
                        intent.putExtra("bundle_from_notification", bundleFromNotification);
                    }
                    startActivity(intent);
                    // Finishing removes PinActivity from the back stack, so pressing back from
                    // home does not return here.
                    getActivity().finish();
                }
            });
        }
        return view;
    }

    public void init(View view) {
        confirm = (Button) view.findViewById(R.id.confirm);
        pinContainer1 = (EditText) view.findViewById(R.id.pinContainer_1);
        remove = (Button) view.findViewById(R.id.remove);

        if (getActivity() instanceof HomeActivity) {
            // The toolbar is titled "Change PIN" only in HomeActivity and only when a real PIN is
            // already stored.
            if (!AppPreferences.getInstance().getPASSWORD().isEmpty() && !AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
                HomeActivity.getToolbar().setVisibility(View.VISIBLE);
                HomeActivity.getToolbar().setTitle("Change PIN");
                HomeActivity.getToolbar().getMenu().clear();
            }
        }
    }

    private void sendPIN() {
        RestAPI.getBsAppService()
                .setpin(
                        AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(),
                        JSONConverter.getRawJson(setPin),
                        new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {
                                // Track: 'confirm_pin'
                                MixPanelUtils.getInstance().trackEvent("confirm_pin", null);
                                // set 'has_pin' as true in user profile
                                List<MixpanelProperty> list = new ArrayList<>();
                                list.add(new MixpanelProperty("has_pin", true, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                                MixPanelUtils.getInstance().setProfileProperties(list);
                                // This is set before pinChangeSuccess so the congratulations title
                                // reads "Create PIN".
                                isSetPin = true;
                                AppPreferences.getInstance().setPassword(setPin.getPin());
                                // Inside HomeActivity, the drawer entry at position 3 is replaced
                                // with a "Change PIN" item, since a PIN now exists.
                                if (getActivity() instanceof HomeActivity) {
                                    ((HomeActivity) getActivity()).drawerFragment.drawerItemAdapter.removeItemFromDataSource(3);
                                    ((HomeActivity) getActivity()).drawerFragment.drawerItemAdapter.addDataItemAtPosition(3,
                                            new DrawerItem(false, "Change PIN", R.drawable.ic_drawer_pin));
                                }
                                pinChangeSuccess();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(TAG, error.toString());
                                ToastMaker.makeLongToast(R.string.error_occured);
                            }
                        }
                );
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
                                // The stored PIN is updated only after the server succeeds, so the
                                // next change sends this value as the old PIN.
                                AppPreferences.getInstance().setPassword(changePinReqBody.getNewPin());
                                pinChangeSuccess();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(TAG, error.toString());
                                // Nothing changes on failure; the stored PIN and the typed value
                                // both stay, so confirm can be tapped again.
                                ToastMaker.makeLongToast(R.string.error_occured);
                            }
                        }
                );
    }

    /**
     * Chooses the title from isSetPin: "Create PIN" after a set request, otherwise "Change PIN".
     */
    private void pinChangeSuccess() {
        CongratulationsFragment congratulationsFragment = new CongratulationsFragment();
        Bundle bundle = new Bundle();
        if (isSetPin)
            bundle.putString("title", "Create PIN");
        else
            bundle.putString("title", "Change PIN");

        congratulationsFragment.setArguments(bundle);

        // Only PinActivity swaps its pinContainer for the congratulations screen; in HomeActivity
        // nothing more follows the toast or the drawer update.
        if (!(getActivity() instanceof HomeActivity) && getActivity() instanceof PinActivity) {
            ((PinActivity) getActivity()).replaceFragment(R.id.pinContainer, congratulationsFragment);
        }
    }
}
