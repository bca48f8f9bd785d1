package com.obrolin.askadoctor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.utils.AppPreferences;

/**
 * Drawer screen "CONTACT US": shows the feedback address and opens a mail to it. The class name
 * must stay as it is, because HomeActivity picks the toolbar title by it.
 */
public class ContactUsFragment extends Fragment {

    private static final String FEEDBACK_EMAIL = "feedback@mail.example";

    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        return fragment;
    }

    public ContactUsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        TextView txtEmail = (TextView) rootView.findViewById(R.id.txt_contact_email);
        txtEmail.setText(FEEDBACK_EMAIL);

        View btnWriteToUs = rootView.findViewById(R.id.btn_write_to_us);
        btnWriteToUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same mail as the forgot-PIN help: the device id lets the request be matched to
                // this install.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_contact_us));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "My User ID is : " + AppPreferences.getInstance().getDeviceId());
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        return rootView;
    }
}
