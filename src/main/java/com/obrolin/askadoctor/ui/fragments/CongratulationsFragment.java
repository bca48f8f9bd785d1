/*
 * Inflates the congratulations layout, fills in the title and message from the arguments and wires
 * the single button that hands control to HomeActivity.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.activities.HomeActivity;

/**
 * Last screen of the PIN flow. The "title" argument ("Create PIN" or "Change PIN") picks the
 * message; Continue opens HomeActivity and finishes the host.
 */
public class CongratulationsFragment extends Fragment {

    public CongratulationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congratulations, container, false);
        // Arguments must be set before the view is built. Any title other than exactly "Create
        // PIN" gets the changed-PIN message.
        String title = getArguments().getString("title");
        ((TextView) view.findViewById(R.id.txt_title)).setText(title);
        ((TextView) view.findViewById(R.id.txt_message)).setText("Create PIN".equals(title)
                ? R.string.success_pin_set : R.string.success_pin_changed);
        Button btnContinue = (Button) view.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                // Forwards the notification extras of the host, as the PIN screens' skip does.
                boolean isFromNotification = getActivity().getIntent().getBooleanExtra("intent_from_notification", false);
                intent.putExtra("intent_from_notification", isFromNotification);
                // The bundle is copied only when the flag is true, so a normal launch passes no
                // bundle extra.
                if (isFromNotification) {
                    intent.putExtra("bundle_from_notification",
                            getActivity().getIntent().getBundleExtra("bundle_from_notification"));
                }
                startActivity(intent);
                // The host is finished here, so it is no longer on the back stack beneath
                // HomeActivity.
                getActivity().finish();
            }
        });
        return view;
    }
}
