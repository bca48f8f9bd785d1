/*
 * First step of creating or changing a PIN, hosted by either HomeActivity or PinActivity. The
 * typed value goes through Checks.pinSetCheck; if it passes, it is handed under the key "new_pin"
 * to a ConfirmPINFragment, which is shown in the way the current host supports. In PinActivity a
 * skip link stores the marker "cancelled" as the password and moves to HomeActivity, passing on
 * any notification extras. A remove button, shown only in HomeActivity when a real PIN is stored,
 * opens RemovePINFragment as a dialog. onCreateView calls init first, because every listener it
 * attaches uses fields that init assigns.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.SetPin;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.PinActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreatePINFragment extends AbstractFragment {
    private static final String TAG = CreatePINFragment.class.getSimpleName();
    /**
     * The field whose text becomes the new PIN when confirm is pressed.
     */
    EditText pinContainer1;
    Button confirm;

    Button remove;
    /**
     * Created once per view in init; each confirm click overwrites its PIN before the check.
     */
    SetPin setPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_pin_1, container, false);
        init(view);
        // PinActivity has no PIN to remove, so the button is hidden there.
        if (getActivity() instanceof PinActivity){
            remove.setVisibility(View.GONE);
        }
        // The button is also hidden when the stored password is the skip marker "cancelled" (set
        // at 248) or empty; in both cases there is no PIN to remove.
        if (AppPreferences.getInstance().getPASSWORD().equals("cancelled") || AppPreferences.getInstance().getPASSWORD().equals("")){
            remove.setVisibility(View.GONE);
        }
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveDialog();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is copied into setPin on every click, so a failed check just leaves the
                // screen as it is for another attempt.
                setPin.setPin(pinContainer1.getText().toString());
                if (Checks.pinSetCheck(setPin, true)) {
                    MixPanelUtils.getInstance().trackEvent("set_pin", null);
                    Utils.hideKeyboard(getActivity());
                    // The PIN travels to the next step only through this argument bundle.
                    // HomeActivity swaps in the fragment with displayFragment, while PinActivity
                    // adds it into pinContainer with a back-stack entry so Back returns here. Any
                    // other host shows nothing.
                    ConfirmPINFragment confirmPINFragment = new ConfirmPINFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("new_pin", setPin.getPin());
                    confirmPINFragment.setArguments(bundle);

                    // launched from HomeActivity or PinActivity
                    if (getActivity() instanceof HomeActivity){
                        ((HomeActivity)getActivity()).displayFragment(confirmPINFragment);
                    } else if(getActivity() instanceof PinActivity){
                        ((PinActivity)getActivity()).addFragmentWithBackStack(R.id.pinContainer, confirmPINFragment);
                    }
                }
            }
        });
        // The skip link exists only on the PinActivity entry path.
        if (getActivity() instanceof PinActivity) {
                TextView textView = (TextView) view.findViewById(R.id.skip);
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the same "cancelled" marker that onCreateView checks to hide the
                        // remove button.
                        AppPreferences.getInstance().setPassword("cancelled");

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        // The notification flag, and the bundle when the flag is true, are copied
                        // onto the new intent so HomeActivity still receives what the notification
                        // launch carried.
                        boolean bIsFromNotification = getActivity().getIntent().getBooleanExtra(
                                "intent_from_notification", false);
                        intent.putExtra("intent_from_notification", bIsFromNotification);
                        if (bIsFromNotification) {
                            intent.putExtra("bundle_from_notification",
                                    getActivity().getIntent().getBundleExtra("bundle_from_notification"));
                        }
                        startActivity(intent);
                        // Finishing PinActivity means Back from HomeActivity does not return to
                        // the PIN screen.
                        getActivity().finish();
                    }
                });

        }
        return view;
    }

    /**
     * Finds the views and creates a new SetPin, then adjusts the toolbar for the host: it is
     * hidden inside PinActivity and made visible with a cleared menu in HomeActivity.
     */
    public void init(View view) {

        confirm =(Button)view.findViewById(R.id.confirm);
        pinContainer1 =(EditText)view.findViewById(R.id.pinContainer_1);
        remove =(Button)view.findViewById(R.id.remove);
        setPin = new SetPin();
        // launched from HomeActivity
        if(getActivity() instanceof HomeActivity){
            HomeActivity.getToolbar().setVisibility(View.VISIBLE);
            HomeActivity.getToolbar().setTitle("Create PIN");
            HomeActivity.getToolbar().getMenu().clear();
        }
        // launched from PinActivity
        else if(getActivity() instanceof PinActivity){
            ((PinActivity)getActivity()).getToolbar().setVisibility(View.GONE);
        }
        if (getActivity() instanceof HomeActivity) {
            HomeActivity.getToolbar().setVisibility(View.VISIBLE);
            HomeActivity.getToolbar().setTitle("Change PIN");
            HomeActivity.getToolbar().getMenu().clear();
        }

    }

    private void sendPIN() {
        RestAPI.getBsAppService().setpin(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(setPin), new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        AppPreferences.getInstance().setPassword(setPin.getPin());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ToastMaker.throwGenericToast();
                    }
                });
    }


    /**
     * Any dialog already showing under the same tag is removed in the same transaction, so only
     * one RemovePINFragment is ever on screen.
     */
    public void showRemoveDialog(){

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag("RemovePINFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        // The transaction is put on the back stack so that Back dismisses the dialog by popping
        // it.
        ft.addToBackStack(null);

        RemovePINFragment removePINFragment = RemovePINFragment.newInstance();
        removePINFragment.show(ft, "RemovePINFragment");


    }

}
