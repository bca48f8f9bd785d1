/*
 * Shows a dialog where a patient types a doctor's name and mobile number, then sends an invite for
 * that doctor to the server. newInstance saves a prefilled name in a static field, and
 * onCreateView copies it into the name box. Tapping invite fills one shared InviteDoctor object
 * from both boxes, and the request is posted only if Checks.allowToInvite accepts it. On success
 * the callback reports analytics, dismisses the dialog and shows the server's message. On failure
 * it shows a generic toast and logs the error.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.InviteDoctor;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.ui.views.MDTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddDoctorDialogFragment extends DialogFragment{
    public static final String TAG = "AddDoctorDialogFragment";


    MDTextView invite,cancel;
    EditText docName,docMobileNumber;
    /**
     * Static, so it keeps the name from the latest newInstance call for whichever instance next
     * builds its view; it starts empty, which leaves the name box blank.
     */
    static String docNameStr="";
    /**
     * One request object per dialog, reused on every tap: each tap overwrites name, phone and
     * invite type before the check, and the success callback reads its phone number back for
     * analytics.
     */
    InviteDoctor inviteDoctor = new InviteDoctor();
    public static AddDoctorDialogFragment newInstance(String docNam){
        AddDoctorDialogFragment addDoctorDialogFragment = new AddDoctorDialogFragment();
        docNameStr=docNam;
        return addDoctorDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set fragments dialog fragment styling
        setStyle(STYLE_NORMAL,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_adddocwithnumber,container,false);

        docName = (EditText) view.findViewById(R.id.docName);
        docMobileNumber = (EditText) view.findViewById(R.id.docMobileNumber);
        invite = (MDTextView) view.findViewById(R.id.inviteDoctor);
        cancel = (MDTextView) view.findViewById(R.id.cancel);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so leading or trailing spaces never reach the check or
                // the request.
                inviteDoctor.setName(docName.getText().toString().trim());
                inviteDoctor.setPhoneNumber(docMobileNumber.getText().toString().trim());
                inviteDoctor.setInviteType(MDContract.UserEntry.INVITE_TYPE_PATIENT_INVITED_DOCTOR);
                // The second argument, true, is passed straight to Checks.allowToInvite; if the
                // object is rejected, no request is sent and the dialog stays open.
                if (Checks.allowToInvite(inviteDoctor, true)){
                    InviteDoctor(inviteDoctor);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        // This runs after the views are found so the name from newInstance shows up, and the user
        // can still edit it.
        docName.setText(docNameStr);
        setCancelable(true);
        return view;
    }
    public void popFragment(){
        dismiss();
    }
    public void InviteDoctor(InviteDoctor inviteDoctor){
        // The device id and auth key from AppPreferences go with the request, and the filled
        // InviteDoctor object is sent as raw JSON.
        RestAPI.getBsAppService().inviteDoctor(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(), JSONConverter.getRawJson(inviteDoctor), new Callback<InviteDoctorResponse>() {
                    @Override
                    public void success(InviteDoctorResponse inviteDoctorResponse, Response response) {
                        List<MixpanelProperty> list = new ArrayList<>(); // List of keys and values which will be sent to MixPanel
                        // These event properties describe this path: the server's invite id, a
                        // fixed patient-to-doctor type, not during signup, method "search", and
                        // the phone number that was sent.
                        list.add(new MixpanelProperty("invite_code", inviteDoctorResponse.getInviteId(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        list.add(new MixpanelProperty("invite_type", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        list.add(new MixpanelProperty("during_signup", false, MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        list.add(new MixpanelProperty("invite_method", "search", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        list.add(new MixpanelProperty("mobile_number", inviteDoctor.getPhoneNumber(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        MixPanelUtils.getInstance().trackEvent("invite_sent", list);

                        // The same list is reused for the profile update, so it must be cleared
                        // first, or the five event properties would be sent as profile fields too.
                        list.clear(); // clear list
                        // An incremental profile property with value 1 adds one to the doctor
                        // invite counter for each successful invite.
                        list.add(new MixpanelProperty("invite_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                        MixPanelUtils.getInstance().setProfileProperties(list);

                        if (inviteDoctorResponse.getInviteId() == 0) {
                            popFragment();
                        }

                        popFragment();
                        // Concatenating with "" turns a null message into the text "null" rather
                        // than passing null to the toast.
                        ToastMaker.makeLongToast(inviteDoctorResponse.getResponseMessage() + "");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Nothing is reset on failure, so the dialog keeps the typed values and
                        // invite can be tapped again.
                        ToastMaker.throwGenericToast();
                        Log.e(TAG, error.getMessage(), error);
                    }
                });
    }
}
