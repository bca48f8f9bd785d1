/*
 * Camera screen that reads a QR code, takes the inviteCode query parameter from the scanned URI
 * and sends it to the server as a doctor invitation. The camera runs only between onResume and
 * onPause. The acceptingScans flag drops new reads while one code is being handled. Only a server
 * response code of 0 leaves the scanner for HomeActivity; every other result lets the next scan
 * through. The cancel button simply finishes the host activity.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.InviteCodeReqBody;
import com.obrolin.askadoctor.network.network_elements.InviteDoctorResponse;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QRScannerFragment extends Fragment implements QRCodeReaderView.OnQRCodeReadListener {

    QRCodeReaderView qrCodeReaderView;
    Button cancel;
    // Guards against handling further scans while one is being processed
    boolean acceptingScans = true;
    /**
     * A new request body is built for every accepted scan.
     */
    InviteCodeReqBody inviteCodeReqBody;

    public QRScannerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrscanner, container, false);
        init(view);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    public void init(View view) {
        cancel = (Button) view.findViewById(R.id.cancelAction);
        qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrdecoderview);
        // This fragment receives every decoded QR result through onQRCodeRead.
        qrCodeReaderView.setOnQRCodeReadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the camera in onResume and stopping it in onPause ties scanning to the time the
        // fragment is in the foreground.
        qrCodeReaderView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        qrCodeReaderView.stopCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // acceptingScans is reset on a code without inviteCode, an encoding error, a failed
        // invite request or a nonzero response code, so the next scan is read. After response
        // code 0 further scans are ignored.
        if (acceptingScans) {
            acceptingScans = false;
            try {
                inviteCodeReqBody = new InviteCodeReqBody();
                // The scanned text is parsed as a URI, and its query is split into parameter
                // names, each mapped to a list of values. A null map or a missing inviteCode key
                // is treated as an invalid code.
                Map<String, List<String>> data = Utils.splitQuery(Uri.parse(text));
                if (data == null || !data.containsKey("inviteCode")) {
                    ToastMaker.makeShortToast(R.string.error_invalid_qr_code);
                    acceptingScans = true;
                } else {
                    List<String> inviteCodeList = data.get("inviteCode");
                    // Only the first inviteCode value is sent. A null value list sends an empty
                    // string instead.
                    inviteCodeReqBody.setInviteCode(inviteCodeList != null ? inviteCodeList.get(0) : "");
                    inviteDoctor(inviteCodeReqBody);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure while splitting the query is reported as not scanning from a
                // card.
                ToastMaker.makeLongToast(R.string.error_not_scanning_from_card);
                acceptingScans = true;
            }

        }
    }


    public void cameraNotFound() {
    }

    public void QRCodeNotFoundOnCamImage() {
    }

    /**
     * Sends the invite code with the stored device ID and auth key. On success it records
     * analytics, shows the server message and, for response code 0, opens HomeActivity. On failure
     * it shows an error toast and accepts scans again.
     */
    public void inviteDoctor(InviteCodeReqBody inviteCodeReqBody) {
        RestAPI.getBsAppService().sendInviteDoctorUsingCode(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                JSONConverter.getRawJson(inviteCodeReqBody),
                new Callback<InviteDoctorResponse>() {
                    @Override
                    public void success(InviteDoctorResponse inviteDoctorResponse, Response response) {
                        // The "invite_sent" event carries the returned invite ID, the invite
                        // method and during_signup set to false. The list is then cleared and
                        // reused to add 1 to invite_sent_to_doctor_count on the profile.
                        List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
                        mixpanelProperties.add(new MixpanelProperty("invite_code", Integer.valueOf(inviteDoctorResponse.getInviteId()), MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("invite_method", "patient_to_doctor", MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("during_signup", false, MixpanelProperty.DATATYPE_BOOLEAN,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("invite_method", "qr", MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        MixPanelUtils.getInstance().trackEvent("invite_sent", mixpanelProperties);
                        mixpanelProperties.clear();
                        mixpanelProperties.add(new MixpanelProperty("invite_sent_to_doctor_count", 1, MixpanelProperty.DATATYPE_INTEGER,
                                MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                        MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);
                        // Only response code 0 leaves the scanner, if it is still shown; another
                        // code lets the next scan be read. NEW_TASK with CLEAR_TOP brings
                        // HomeActivity forward and clears activities above it. The server message
                        // is toasted in every case.
                        if (inviteDoctorResponse.getResponseCode() != 0) {
                            acceptingScans = true;
                        } else if (isAdded()) {
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }

                        ToastMaker.makeLongToast(inviteDoctorResponse.getResponseMessage() + "");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ToastMaker.makeLongToast(R.string.error_doc_invitaion_failed);
                        // Resetting the flag lets the user scan again after a failed request.
                        acceptingScans = true;
                    }
                });
    }
}
