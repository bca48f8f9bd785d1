/*
 * First step of the newer set-PIN flow inside HomeActivity: it takes a PIN and checks only that it
 * is exactly four characters long. A PIN that passes is handed to
 * ConfirmPinNewFragment.getInstance, which stores it as the value the next screen compares
 * against, and that screen is then displayed. One shared instance is kept in a static field and
 * cleared in onDestroy.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.activities.HomeActivity;

public class CreatePinNewFragment extends AbstractFragment {
    private static final String TAG = CreatePinNewFragment.class.getSimpleName();
    /**
     * Set by getInstance and set back to null in onDestroy, so a destroyed fragment is never
     * returned again.
     */
    private static CreatePinNewFragment createPinNewFragment;
    private Button btnSetPin;
    private EditText edtPin;
    private RelativeLayout rltProgress;

    /**
     * Lazily creates one shared instance and reuses it until it is destroyed.
     */
    public static CreatePinNewFragment getInstance() {
        if (createPinNewFragment == null) {
            createPinNewFragment = new CreatePinNewFragment();
        }
        return createPinNewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_pin, container, false);
        init(view);
        return view;
    }

    /**
     * Finds the views and attaches the click handler. It must run before any click, because
     * showProgress and isValid use these fields.
     */
    public void init(View view) {
        btnSetPin = (Button) view.findViewById(R.id.btn_done);
        edtPin = (EditText) view.findViewById(R.id.edt_pin);
        rltProgress = (RelativeLayout) view.findViewById(R.id.rlt_progress);
        btnSetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs synchronously, so the overlay is shown and hidden within the
                // same click and the button ends up enabled on both paths.
                showProgress(true);
                if (isValid()) {
                    // The typed text becomes the PIN the confirm screen checks against. The cast
                    // requires the host to be a HomeActivity.
                    showProgress(false);
                    ((HomeActivity)getActivity()).displayFragment(ConfirmPinNewFragment.getInstance(edtPin.getText().toString()));
                } else {
                    showProgress(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped with its host, so the shared instance keeps no destroyed activity alive.
        createPinNewFragment = null;
    }

    /**
     * Same progress toggle as the confirm screen: true disables the button and shows a clickable
     * overlay that swallows taps, false reverses both.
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
     * Only the length is checked here, with no comparison. For example, "12" sets the four-digit
     * error and returns false, while "1234" clears the error and returns true.
     */
    private boolean isValid() {
        boolean isValid = true;
        String newPin = edtPin.getText().toString();
        if (!TextUtils.isEmpty(newPin) && newPin.length() == 4) {
            edtPin.setError(null);
        } else {
            edtPin.setError(getResources().getString(R.string.error_pin_must_be_4_digit));
            isValid = false;
        }
        return isValid;
    }
}
