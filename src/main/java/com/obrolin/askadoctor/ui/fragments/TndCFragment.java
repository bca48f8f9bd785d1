/*
 * Shows a dialog that lists four numbered consultation terms and lets the user accept them.
 * onCreateView refills the shared static term list, binds it to a ListView, and wires the accept
 * button. Accepting records the choice in AppPreferences, logs an analytics event and dismisses
 * the dialog. Unless the static flag is "add_doc", it then opens ChatActivity with the fields of
 * the static ConnectedUser. Callers create the dialog through one of the newInstance overloads so
 * that flag and connectedUser are set before the dialog is shown.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.adapter.TandCAdapter;
import com.obrolin.askadoctor.ui.elements.TandC;
import com.obrolin.askadoctor.ui.views.MDTextView;
import com.obrolin.askadoctor.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class TndCFragment extends DialogFragment {

    public static final String TAG = TndCFragment.class.getSimpleName();

    TandCAdapter adapter;
    ListView tndc;
    MDTextView tclink;
    Intent intent;
    MDTextView acceptBtn;

    /**
     * These statics are written by newInstance, not passed as arguments. Every call to either
     * overload therefore changes them for all instances. The tag overload leaves connectedUser as
     * it was; the user overload clears the flag, so its dialog opens the chat.
     */
    static String flag = "";
    /**
     * Instance field that is reused on every accept click; each click overwrites the same keys
     * before it is attached to the intent.
     */
    Bundle bundle = new Bundle();
    static ConnectedUser connectedUser;
    static List<TandC> tandCs = new ArrayList<>();

    public TndCFragment() {

    }

    public static TndCFragment newInstance(String tag) {

        TndCFragment fragment = new TndCFragment();
        flag = tag;

        return fragment;
    }

    public static TndCFragment newInstance(ConnectedUser user) {

        TndCFragment fragment = new TndCFragment();
        connectedUser = user;
        flag = "";

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a normal dialog style with a light, minimum-width, no-action-bar device theme, so
        // the dialog gets a standard width and no title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_t_nd_c, container, false);

        // Removing the list's own contents empties the list. Without this, each new view creation
        // would add the four terms again: a second creation would show eight rows.
        tandCs.removeAll(getTandCs());
        tandCs.add(new TandC("1.", "The doctor can only advise you based on what you've described. So please ensure you share accurate & complete information."));
        tandCs.add(new TandC("2.","The doctor may charge you at any time during  a consultation."));
        tandCs.add(new TandC("3.","This is not a substitute for an in-person consultation. If the doctor believes your condition needs a clinic visit, he may recommend it."));
        tandCs.add(new TandC("4.","This is not an emergency medical service. In case you are facing an emergency, please visit your nearest hospital."));

        acceptBtn = (MDTextView) view.findViewById(R.id.acceptBtn);
        tclink = (MDTextView) view.findViewById(R.id.tclinks);

        // Html.fromHtml turns the two anchors into clickable spans inside one line of text.
        tclink.setText(Html.fromHtml("Read the full <a href='http://links.example/privacy'>Privacy Policy</a> & <a href='http://links.example/terms'>Terms of Service</a>"));
        // Without LinkMovementMethod the anchor spans would render but would not respond to taps.
        tclink.setMovementMethod(LinkMovementMethod.getInstance());

        // getTandCs() returns the same static list that was just filled, so the adapter shows
        // those four entries.
        adapter = new TandCAdapter(getActivity(), R.layout.view_tndc_tile, getTandCs());
        tndc = (ListView) view.findViewById(R.id.tndc);
        tndc.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // The user can close the dialog without accepting; in that case no preference is written
        // and no chat is started.
        setCancelable(true);

        acceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The acceptance is stored before the dialog is dismissed and before any
                // navigation.
                AppPreferences.getInstance().setTndC(true);
                MixPanelUtils.getInstance().trackEvent("accepted_terms", null);

                popFragment();

                // With flag "add_doc" the click only records acceptance and closes the dialog. Any
                // other flag value, including the empty string set by the user overload, builds
                // the chat intent from connectedUser.
                if(!flag.equals("add_doc")) {

                    intent = new Intent(getActivity(), ChatActivity.class);

                    bundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
                    bundle.putString("Device_id", connectedUser.getDevice_id());
                    bundle.putString("Age", connectedUser.getAge());
                    bundle.putString("Gender", connectedUser.getGender());
                    bundle.putString("Notes", connectedUser.getNotes());
                    bundle.putString("PublicChannel", connectedUser.getPublicChannel());
                    bundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
                    bundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
                    bundle.putString("Name", connectedUser.getName());
                    bundle.putString("PhoneNumber", connectedUser.getPhoneNumber());

                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });

        return view;
    }

    public void popFragment() {
        getDialog().dismiss();
    }

    /**
     * Returns the live static list itself, not a copy, so callers and the adapter share it with
     * onCreateView.
     */
    public static List<TandC> getTandCs() {
        return tandCs;
    }
}
