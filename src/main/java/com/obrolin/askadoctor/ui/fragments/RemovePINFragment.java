package com.obrolin.askadoctor.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.utils.AppPreferences;

/**
 * Asks before removing the PIN. There is no server call for this: the stored password becomes
 * "cancelled", the same state as skipping the PIN, so the app no longer asks for it.
 */
public class RemovePINFragment extends DialogFragment {

    public static RemovePINFragment newInstance() {
        return new RemovePINFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.remove_pin_confirm_text)
                .setPositiveButton(R.string.remove_pin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.getInstance().setPassword("cancelled");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
