/*
 * Shows the device's phone contacts in an indexed, searchable list with an invite button on each
 * row, and sends an invitation for the chosen number. Building the view first fetches the user's
 * linked doctors from the server. Only when that succeeds is the contacts loader started, so
 * doctorList is filled before any row is bound. The row binder hides the invite button for numbers
 * already found in doctorList. A successful invite records analytics, adds the number to
 * doctorList and returns to HomeActivity. Typed search text filters the list through a direct
 * content-resolver query.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.Doctor;
import com.obrolin.askadoctor.network.network_elements.InviteDoctor;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.adapter.MyContactsAdapter;
import com.obrolin.askadoctor.ui.views.IndexableListView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.IndexScroller;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteDocFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    private static final String TAG = InviteDocFragment.class.getSimpleName();
    private static final int CONTACTS_CURSOR_LOADER = 0;
    private static final int CONTACTS_SEARCH_CURSOR_LOADER = 1;
    /**
     * These indexes are positions in PROJECTION: 0 id, 1 lookup key, 2 display name, 3 phone
     * number.
     */
    private static final int CONTACT_ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 1;
    public static final int CONTACT_NAME_INDEX = 2;
    public static final int CONTACT_NUMBER_INDEX = 3;

    /**
     * Paired by position with TO_IDS: the name goes to txt_contact_name and the number to
     * txt_contact_number.
     */
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS = {
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    private static final int[] TO_IDS = {
            R.id.txt_contact_name,
            R.id.txt_contact_number
    };
    /**
     * The column order fixes the index constants above; the search query uses this same
     * projection, so those indexes also hold for filtered cursors.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER

            };

    private SearchView searchPhonebook;
    private LinearLayout dummyFocusView;
    private IndexableListView lstContacts;

    private Activity mActivity;
    private MyContactsAdapter myContactsAdapter;
    /**
     * Numbers treated as already linked; filled from the server and extended after each successful
     * invite, and read by the row binder.
     */
    private List<Doctor> doctorList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_doc, container, false);
        // Resize mode lets the window shrink above the soft keyboard rather than the keyboard
        // covering the list.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mActivity = getActivity();
        init(view);
        // Focus is put on the empty layout so the search field does not take it; this is repeated
        // in init and onResume.
        dummyFocusView.requestFocus();
        // Looks up the platform search plate by resource name at run time; if no view has that id,
        // findViewById returns null and the background is left as is.
        final int searchPlateId = searchPhonebook.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        final View searchPlateView = searchPhonebook.findViewById(searchPlateId);
        if (searchPlateView != null) {
            searchPlateView.setBackgroundColor(Color.TRANSPARENT);
        }
        searchPhonebook.setOnQueryTextListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        dummyFocusView.requestFocus();
    }

    private void init(View view) {
        lstContacts = (IndexableListView) view.findViewById(R.id.lst_contacts);
        searchPhonebook=(SearchView) view.findViewById(R.id.search_phonebook);
        dummyFocusView=(LinearLayout)view.findViewById(R.id.view_dummy_focus);
        dummyFocusView.requestFocus();

        // Starts with no cursor and flags 0; the loader supplies the cursor in onLoadFinished.
        myContactsAdapter=new MyContactsAdapter(getActivity(),R.layout.view_phonebook_tile,null,FROM_COLUMNS,TO_IDS,0);
        lstContacts.setAdapter(myContactsAdapter);
        lstContacts.setFastScrollEnabled(true);
        lstContacts.setIndexTouchListener(new IndexScroller.OnIndexTouchListener() {
            @Override
            public void onIndexTouch() {
                // Hide the input method.
                Utils.hideKeyboard(getActivity());

            }
        });
        doctorList=new ArrayList<>();
        // Runs on every view creation, so each new view fetches the linked doctors again.
        getConnectedUsers();
    }

    private void getConnectedUsers() {
        RestAPI.getBsAppService().getMyDoctor(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                new Callback<LinkedUser>() {
                    @Override
                    public void success(LinkedUser linkedUser, Response response) {
                        // Clears first so a repeated fetch does not duplicate entries, then merges
                        // the three lists; for example 2 connections, 1 invite for me and 0 from
                        // me give 3 entries.
                        if(!doctorList.isEmpty())
                        {
                            doctorList.clear();
                        }
                        doctorList.addAll(linkedUser.getConnections());
                        doctorList.addAll(linkedUser.getPendingInvitesForMe());
                        doctorList.addAll(linkedUser.getPendingInvitesFromMe());
                        Log.d(TAG, "connections: " + String.valueOf(linkedUser.getConnections().size()));
                        Log.d(TAG, "for me: " + linkedUser.getPendingInvitesForMe().size());
                        Log.d(TAG, "from me: " + linkedUser.getPendingInvitesFromMe().size());
                        // The loader is started on the activity's framework LoaderManager with
                        // this fragment as callbacks; if the fetch fails this never runs and the
                        // list stays empty.
                        mActivity.getLoaderManager().initLoader(CONTACTS_CURSOR_LOADER, null, InviteDocFragment.this);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "Error in fetching invitations: " + error);
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries phone rows, so a contact with two numbers gives two rows; WhatsApp account rows
        // and contacts without a number are excluded, sorted by display name.
        return new CursorLoader(getActivity(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                "account_type != \"com.whatsapp\" AND has_phone_number > 0",
                null,
                "display_name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        myContactsAdapter.swapCursor(data);
        // Returning false lets the adapter still do its own text binding for every column; this
        // binder only adds the invite-button handling on the number column.
        myContactsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if(columnIndex==CONTACT_NUMBER_INDEX)
                {
                    final String phoneNumber=cursor.getString(CONTACT_NUMBER_INDEX);
                    final String name=cursor.getString(CONTACT_NAME_INDEX);
                    boolean invited=false;
                    for(Doctor doctor:doctorList)
                    {
                        // A match is a substring test: a stored doctor number "+628123" contains a
                        // contact number "8123", so that contact counts as invited.
                        if(doctor.getPhoneNumber().contains(phoneNumber))
                        {
                            invited=true;
                            break;
                        }
                    }
                    // The button is found through the number view's parent, so the tile layout
                    // must keep it as a sibling of txt_contact_number.
                    final ImageView inviteButton=(ImageView) ( (View) view.getParent() ).findViewById(R.id.btn_invite_contact);
                    if(invited)
                    {
                        // List rows are recycled, so visibility is set in both branches and the
                        // click listener is replaced on each bind.
                        inviteButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        inviteButton.setVisibility(View.VISIBLE);
                        inviteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InviteDoctor doc=new InviteDoctor(phoneNumber,name,MDContract.UserEntry.INVITE_TYPE_PATIENT_INVITED_DOCTOR);
                                inviteDoctor(doc,inviteButton);
                            }
                        });
                    }
                }
                return false;
            }
        });
        myContactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence str) {
                // Wraps the text in SQL wildcards, e.g. "ali" becomes "%ali%", matched against the
                // display name or DATA1, which holds the number for phone rows; this query has
                // only that condition, not the loader's account and number filters.
                String pattern = "%" + str + "%";
                return getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        PROJECTION,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                                +ContactsContract.Data.DATA1+" LIKE ? " ,
                        new String[]{pattern, pattern}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                + " ASC");
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader's cursor when the loader is reset.
        myContactsAdapter.swapCursor(null);
    }

    /**
     * Posts the invite as raw JSON with the stored device id and auth key; the button is passed in
     * so it can be hidden on success.
     */
    public void inviteDoctor(final InviteDoctor doc, final ImageView inviteButton) {
        Log.d(TAG, "device id:  " + AppPreferences.getInstance().getDeviceId());
        RestAPI.getBsAppService().

                inviteDoctor(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(doc), new Callback<InviteDoctorResponse>() {
                    @Override
                    public void success(final InviteDoctorResponse inviteDoctorResponse, Response response) {
                        // The analytics event and counter are sent on every success callback,
                        // whatever the response code.
                        final List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                        mixpanelProperties.add(new MixpanelProperty("invite_code", inviteDoctorResponse.getInviteId(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("invite_method", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("during_signup", false, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("invite_method", "contact", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("mobile_number", doc.getPhoneNumber(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        MixPanelUtils.getInstance().trackEvent("invite_sent", mixpanelProperties);
                        mixpanelProperties.clear();
                        mixpanelProperties.add(new MixpanelProperty("invite_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                        MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);
                        // Response code 0 is the success path; the number is added to doctorList
                        // so later binds keep this row's button hidden.
                        if (inviteDoctorResponse.getResponseCode() == 0) {
                            ToastMaker.makeLongToast(R.string.success_doc_invited);
                            inviteButton.setVisibility(View.GONE);
                            doctorList.add(new Doctor(doc.getName(), doc.getPhoneNumber()));
                            myContactsAdapter.notifyDataSetChanged();
                            // Home is opened only while this screen is still shown.
                            if (isAdded()) {
                                Intent intent=new Intent(getActivity(), HomeActivity.class);
                                // CLEAR_TOP brings an existing HomeActivity forward and removes
                                // activities above it; the doctor's name goes along as "dr_name".
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("dr_name",doc.getName());
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                        // The server's message is toasted for every response code, including after
                        // the success toast.
                        ToastMaker.makeLongToast(inviteDoctorResponse.getResponseMessage());



                    }

                    // A failed request shows nothing and leaves the button visible.
                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Hide the index while searching and filter the contacts by the typed text.
        lstContacts.hideIndex(!TextUtils.isEmpty(newText));
        // The adapter's filter runs the provider query above with this text and swaps in the
        // resulting cursor; returning true marks the change as handled.
        myContactsAdapter.getFilter().filter(newText);
        return true;
    }
}
