/*
 * Lets the user search doctors by typing, lists the server's matches, and either invites a chosen
 * doctor or opens a dialog to add one from the typed text. Typing runs searchDoctor off the UI
 * thread, and its callback replaces the contents of a static list shared with DocSearchAdapter
 * before notifying the adapter on the UI thread. A tap reads the same list: a placeholder entry
 * opens AddDoctorDialogFragment, while a doctor accepting new patients is invited by device id,
 * which logs analytics and toasts the server's reply. Two buttons open the QR scanner and invite
 * screens, and the profile dialog is shown on creation if user info was not captured.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.InviteDocUsingDeviceIdReqBody;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.InviteDocActivity;
import com.obrolin.askadoctor.ui.activities.QRScannerActivity;
import com.obrolin.askadoctor.ui.adapter.DocSearchAdapter;
import com.obrolin.askadoctor.ui.elements.PseudoConnectedUser;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddDocFragment extends AbstractFragment {

    /**
     * Static, so every instance and the adapter share one list; it holds either search results or
     * a single PseudoConnectedUser entry, and is emptied in init and when the query drops under
     * three characters.
     */
    static List<ConnectedUser> connectedUsers = new ArrayList<>();
    RelativeLayout addDoctor;
    private Activity mActivity;
    DocSearchAdapter docSearchAdapter;
    ListView searchResults;
    EditText search;
    /**
     * Rebuilt from the tapped doctor's device id on each accepted selection.
     */
    InviteDocUsingDeviceIdReqBody inviteDocUsingDeviceIdReqBody;
    private static final String TAG = AddDocFragment.class.getSimpleName();
    RelativeLayout openQRCodeScanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_doc, container, false);
        // init reads mActivity, which onAttach has already set; the assignment below comes after
        // init and only repeats it.
        init(view);

        // Shows the profile dialog on every creation until the preference records that user info
        // was captured.
        if (!AppPreferences.getInstance().getIsUserInfoCapture()) {
            showEditProfileFragment();
        }

        mActivity = getActivity();
        search.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                    int after) {
            }

            @Override public void onTextChanged(final CharSequence s, int start, int before,
                                                int count) {

                // Searches at lengths 3, 6, 9 and so on. Typing six characters sends two requests,
                // after the third and the sixth. Clearing the box sends none.
                if (s.length() > 0 && s.length() % 3 == 0) {
                    // Only starts the request off the UI thread; the list is updated later by the
                    // callback, so whichever response arrives last decides what is shown.
                    new AsyncTask<Void, Void, Void>() {
                        @Override protected Void doInBackground(Void... params) {
                            searchDoctor(s.toString());
                            return null;
                        }
                    }.execute();
                }

                // Under three characters the list empties at once, e.g. deleting "abc" back to
                // "ab" clears the results.
                if (s.length() < 3) {
                    getConnectedUsers().removeAll(getConnectedUsers());
                    docSearchAdapter.notifyDataSetChanged();
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });

        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                                              long id) {

                // Position indexes the shared list the adapter displays, so the tapped row and the
                // list entry match.
                if (getConnectedUsers().get(position) instanceof PseudoConnectedUser) {
                    getConnectedUsers().clear();
                    docSearchAdapter.notifyDataSetChanged();
                    addDocUsingMobileFragment(search.getText().toString().trim());
                } else if (getConnectedUsers().get(position).isAcceptingNewPatients()) {
                    inviteDocUsingDeviceIdReqBody =
                            new InviteDocUsingDeviceIdReqBody(getConnectedUsers().get(position)
                                    .getDevice_id());
                    String userMobileNumber =
                            getConnectedUsers().get(position).getPhoneNumber();
                    InviteDoctor(inviteDocUsingDeviceIdReqBody,userMobileNumber);
                    // The list is emptied as soon as the request is sent, without waiting for its
                    // result.
                    getConnectedUsers().clear();
                    docSearchAdapter.notifyDataSetChanged();
                }
            }
        });

        openQRCodeScanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(mActivity, QRScannerActivity.class));
            }
        });

        addDoctor.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(mActivity, InviteDocActivity.class));
            }
        });

        return view;
    }

    /**
     * onAttach runs before onCreateView, so mActivity is ready for init and
     * showEditProfileFragment.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivity == null) mActivity = getActivity();
    }

    public void init(View view) {

        // The toolbar is reached through HomeActivity's static accessor and is set up only when
        // hosted there.
        if (mActivity instanceof HomeActivity) {
            HomeActivity.getToolbar().setVisibility(View.VISIBLE);
            HomeActivity.getToolbar().setTitle("ADD DOCTOR");
            HomeActivity.getToolbar().getMenu().clear();
        }
        // Clears results left in the static list by a previous instance before the adapter is
        // bound to it.
        getConnectedUsers().removeAll(getConnectedUsers());
        searchResults = (ListView) view.findViewById(R.id.searchResults);
        search = (EditText) view.findViewById(R.id.search);
        // The adapter wraps the same list object, so code changes it through getConnectedUsers and
        // then calls notifyDataSetChanged.
        docSearchAdapter = new DocSearchAdapter(mActivity, R.layout.view_doctor_tile, getConnectedUsers());
        openQRCodeScanner = (RelativeLayout) view.findViewById(R.id.openQRCodeScanner);
        addDoctor = (RelativeLayout) view.findViewById(R.id.addDoctor);
        searchResults.setAdapter(docSearchAdapter);

    }

    /**
     * Sends the stored device id and auth key with the query; results reach the list only through
     * runOnUiThread, and a success is dropped when mActivity is null.
     */
    public void searchDoctor(String searchString) {

        RestAPI.getBsAppService()
                .searchDoctors(AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(), searchString,
                        new Callback<List<ConnectedUser>>() {
                            @Override
                            public void success(final List<ConnectedUser> connectedUsers, Response response) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            docSearchAdapter.notifyDataSetChanged();
                                            // No match: offer adding the doctor by the typed text
                                            if (connectedUsers.size() == 0
                                                    && search.getText().toString().length() !=
                                                    0) {
                                                getConnectedUsers().removeAll(
                                                        getConnectedUsers());
                                                getConnectedUsers().add(new PseudoConnectedUser(1,
                                                        search.getText()
                                                                .toString()));
                                            } else {
                                                // With results, they replace the list; with no
                                                // results and an empty box, the list ends up empty.
                                                getConnectedUsers().removeAll(
                                                        getConnectedUsers());
                                                getConnectedUsers().addAll(connectedUsers);
                                            }
                                            docSearchAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            // Logs the error and shows a placeholder with empty text; tapping it
                            // still opens the add dialog, since the click reads the search box
                            // rather than the entry.
                            @Override public void failure(RetrofitError error) {
                                Log.e(TAG, error.getMessage(), error);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        getConnectedUsers().removeAll(
                                                getConnectedUsers());
                                        getConnectedUsers().add(new PseudoConnectedUser(1,"" ));
                                        docSearchAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
    }

    /**
     * Sends the request body as raw JSON along with the stored device id and auth key.
     */
    public void InviteDoctor(final InviteDocUsingDeviceIdReqBody inviteDocUsingDeviceIdReqBody, final String mobileNumber) {

        RestAPI.getBsAppService()
                .inviteDocUsingDeviceId(AppPreferences.getInstance().getDeviceId(),
                        AppPreferences.getInstance().getAuthKey(),
                        JSONConverter.getRawJson(inviteDocUsingDeviceIdReqBody),
                        new Callback<InviteDoctorResponse>() {
                            @Override
                            public void success(InviteDoctorResponse inviteDoctorResponse, Response response) {
                                //Mixpanel
                                List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                                // Event properties mark this as a patient-to-doctor invite made by
                                // search, not during signup.
                                mixpanelProperties.add(new MixpanelProperty("invite_code", Integer.valueOf(inviteDoctorResponse.getInviteId()), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                                mixpanelProperties.add(new MixpanelProperty("invite_type", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                                mixpanelProperties.add(new MixpanelProperty("during_signup", false, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                                mixpanelProperties.add(new MixpanelProperty("invite_method", "search", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                                mixpanelProperties.add(new MixpanelProperty("mobile_number",mobileNumber, MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                                MixPanelUtils.getInstance().trackEvent("invite_sent", mixpanelProperties);

                                //Mixpanel profile
                                mixpanelProperties.clear();
                                // Profile-incremental property, so each successful invite adds 1
                                // to the user's invite count.
                                mixpanelProperties.add(new MixpanelProperty("invite_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                                MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);

                                // Shows the server's own message rather than a fixed string.
                                ToastMaker.makeLongToast(inviteDoctorResponse.getResponseMessage());

                            }

                            // Any failure gets the same invite-failed toast; the message is logged
                            // under the tag "err".
                            @Override public void failure(RetrofitError error) {

                                ToastMaker.makeLongToast(R.string.error_doc_invitaion_failed);
                                Log.e("err", error.getMessage());

                            }
                        });
    }

    /**
     * Returns the live shared list, which callers change in place.
     */
    public static List<ConnectedUser> getConnectedUsers() {
        return connectedUsers;
    }

    /**
     * Shows the dialog through the activity's framework fragment manager, created with the
     * "not_chat" argument.
     */
    public void showEditProfileFragment() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(EditProfileDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EditProfileDialogFragment editProfileDialogFragment = EditProfileDialogFragment.newInstance("not_chat");
        editProfileDialogFragment.show(mActivity.getFragmentManager(), EditProfileDialogFragment.TAG);
    }

    /**
     * Receives the trimmed search text and shows the add-doctor dialog with it under the tag
     * "AddDoctorDialogFragment".
     */
    public void addDocUsingMobileFragment(String docName) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("AddDoctorDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AddDoctorDialogFragment addDoctorDialogFragment = AddDoctorDialogFragment.newInstance(docName);
        addDoctorDialogFragment.show(mActivity.getFragmentManager(), "AddDoctorDialogFragment");
    }

    /**
     * Shows a PopupFragment with the given text under the tag "PopupFragment", through the
     * activity's framework fragment manager.
     */
    public void showPopUpFragment(String text) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("PopupFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        PopupFragment popupFragment = PopupFragment.newInstance(text);
        popupFragment.show(mActivity.getFragmentManager(), "PopupFragment");
    }

}
