/*
 * Dialog that shows one message, with an okay button and a close icon that both dismiss it.
 * newInstance stores the message in a static field rather than in the fragment's arguments. Every
 * instance therefore shows whatever text was passed to the most recent newInstance call.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.views.MDTextView;

public class PopupFragment extends DialogFragment {

    public static final String TAG = "PopupFragment";
    /**
     * Shared by all instances: after newInstance("A") and then newInstance("B"), a dialog created
     * from either call shows "B" once its view is built.
     */
    static String text = "";
    MDTextView textView;
    MDTextView okay;
    ImageView close;

    public PopupFragment() {

    }

    public static PopupFragment newInstance(String text) {
        PopupFragment popupFragment = new PopupFragment();
        PopupFragment.text = text;
        return popupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a light, no-action-bar device-default dialog theme with a minimum width.
        setStyle(android.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup, container, false);
        textView = (MDTextView) view.findViewById(R.id.text);
        close = (ImageView) view.findViewById(R.id.close);
        okay = (MDTextView) view.findViewById(R.id.okay);
        textView.setText(text);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
        // Lets the user cancel the dialog, for example with the back key, as well as with the two
        // buttons.
        setCancelable(true);
        return view;
    }

    public void popFragment() {
        // Both buttons close the dialog through this method.
        getDialog().dismiss();
    }
}
