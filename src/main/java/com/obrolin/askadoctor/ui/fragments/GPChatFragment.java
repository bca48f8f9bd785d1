/*
 * Lets a user pick a general practitioner from a spinner, type a medical query and pay that
 * doctor's consult fee through Razorpay Checkout. onCreateView takes the doctor list from
 * AppPreferences. When that cache is empty, it fetches the list with getGPDoctors and stores the
 * result. setupSpinner then binds gpList to GPAdapter and keeps selectedGPChatDoctor and the fee
 * message in step with the user's choice. The proceed button builds saveMedicalQueryAsReqBody and
 * opens checkout, while stored payments that were never synced switch the screen into a retry
 * mode. gpList, selectedGPChatDoctor and saveMedicalQueryAsReqBody are shared by the click
 * listeners, the network callback and the adapter.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.Doctor;
import com.obrolin.askadoctor.network.network_elements.GPChatDoctorResponseBody;
import com.obrolin.askadoctor.network.network_elements.SaveMedicalQueryAsReqBody;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.razorpay.Checkout;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GPChatFragment extends Fragment {


    private static final String TAG = GPChatFragment.class.getSimpleName();
    private ChatActivity mActivityContext;
    private Toolbar toolbar;
    private CustomButton btnProceedToPayment;
    private TextInputLayout txtInputLayoutMQ;
    private EditText edtMQ;
    /**
     * The doctor that the payment and the retry text refer to; it is null until the spinner
     * selects one or a pending payment matches, and the proceed button checks this before
     * charging.
     */
    GPChatDoctorResponseBody selectedGPChatDoctor;
    private Spinner spinnerDoctors;
    private RelativeLayout rltProgress;
    private CustomTextView txtPaymentMessage;
    private CustomTextView txtMQGreeting;
    /**
     * Request built from the chosen doctor's device id and the query; it is kept in this public
     * field so it outlives the click, and the retry button resends this same object.
     */
    public SaveMedicalQueryAsReqBody saveMedicalQueryAsReqBody;
    /**
     * Doctors shown in the spinner, read from AppPreferences and replaced by the network result
     * when that cache was empty.
     */
    private List<GPChatDoctorResponseBody> gpList;
    /**
     * Static, so newInstance can set it before the instance exists, and every instance of this
     * class shares it.
     */
    static ConnectedUser connectedUser;
    private CustomTextView txtMQSubtext;

    /**
     * The cast works only when the given Doctor is also a ConnectedUser; otherwise it throws
     * ClassCastException.
     */
    public static GPChatFragment newInstance(Doctor doctor) {
        connectedUser = (ConnectedUser) doctor;
        return new GPChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast ties this fragment to ChatActivity, whose action bar and saveMedicalQuery it
        // uses.
        mActivityContext = (ChatActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_gp_chat, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        btnProceedToPayment = (CustomButton) rootView.findViewById(R.id.btn_proceed_payment);
        txtInputLayoutMQ = (TextInputLayout) rootView.findViewById(R.id.txt_input_layout_medical_query);
        edtMQ = (EditText) rootView.findViewById(R.id.edt_medical_query);
        spinnerDoctors = (Spinner) rootView.findViewById(R.id.spinner_doctors);
        rltProgress = (RelativeLayout) rootView.findViewById(R.id.rlt_progress);
        txtPaymentMessage = (CustomTextView) rootView.findViewById(R.id.txt_payment_msg);
        txtMQGreeting = (CustomTextView) rootView.findViewById(R.id.txt_medical_query_greeting);
        txtMQSubtext = (CustomTextView) rootView.findViewById(R.id.txt_mq_subtext);
        // Shows a fee of 0 until a doctor list can supply the real fee.
        txtPaymentMessage.setText(getPaymentMessage(0));

        //check whether list of GP is stored in shared pref
        gpList = AppPreferences.getInstance().getGPChatDoctors();
        // An empty cache starts a network fetch under a progress overlay, and the spinner has no
        // adapter until that fetch succeeds.
        if (gpList.isEmpty()) {
            rltProgress.setVisibility(View.VISIBLE);
            RestAPI.getBsAppService().getGPDoctors(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), new Callback<List<GPChatDoctorResponseBody>>() {
                @Override
                public void success(List<GPChatDoctorResponseBody> gpChatDoctorResponse, Response response) {
                    rltProgress.setVisibility(View.GONE);
                    AppPreferences.getInstance().storeGPChatDoctors(gpChatDoctorResponse);
                    gpList = gpChatDoctorResponse;
                    // The spinner can only be built once gpList holds the fetched doctors, and only
                    // while this fragment is still added, since the message needs its resources.
                    if (isAdded()) {
                        setupSpinner();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    rltProgress.setVisibility(View.GONE);
                    // After a failure the spinner stays empty and selectedGPChatDoctor stays null,
                    // so the proceed button only shows the generic toast.
                    Log.e(TAG, error.getMessage());
                }
            });

        } else {
            setupSpinner();
        }
        toolbar.setTitle("");

        mActivityContext.setSupportActionBar(toolbar);


        Drawable upArrow;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            upArrow = ContextCompat.getDrawable(mActivityContext, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        } else {
            upArrow = ContextCompat.getDrawable(mActivityContext, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }

        // SRC_ATOP keeps the arrow's shape and replaces its colour with white.
        upArrow.setColorFilter(ContextCompat.getColor(mActivityContext, R.color.white), PorterDuff.Mode.SRC_ATOP);

        mActivityContext.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mActivityContext.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnProceedToPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String medicalQuery = edtMQ.getText().toString().trim();
                if (selectedGPChatDoctor == null) {
                    // No doctor to pay: the doctor list failed to load or has not arrived.
                    ToastMaker.throwGenericToast();
                } else if (!TextUtils.isEmpty(medicalQuery) && medicalQuery.length() >= 30) {
                    // Only a query of at least 30 characters after trimming gets here; for
                    // example, 29 letters padded with spaces falls to the error branch.
                    saveMedicalQueryAsReqBody = new SaveMedicalQueryAsReqBody();
                    saveMedicalQueryAsReqBody.setDoctorDeviceId(selectedGPChatDoctor.getDeviceId());
                    saveMedicalQueryAsReqBody.setMedicalQuery(medicalQuery);
                    // The fee is a whole number of rupees and is passed as text; startPayment
                    // parses it back and multiplies it by 100.
                    long amount = selectedGPChatDoctor.getConsultFee();
                    startPayment(String.valueOf(amount));

                } else {
                    // The same message covers both an empty query and one shorter than 30
                    // characters.
                    txtInputLayoutMQ.setError("please enter a valid medical query");
                }

            }
        });


        // Payments that succeeded but whose query was not saved, keyed by doctor device id, as the
        // comparison with getDeviceId below shows.
        final HashMap<String, SaveMedicalQueryAsReqBody> hashmap = AppPreferences.getInstance().getAllNonSyncedPaymentSuccess();
        if (hashmap.entrySet().isEmpty()) {
            // With nothing pending the screen starts in normal mode; while the fetch is still
            // pending, gpList is empty and the message keeps its fee of 0.
            setPaymentSuccessNotSyncedToServer(false);
        } else {
            // For a pending entry whose doctor is in gpList, retry mode below rewires the button
            // to resend the saved query instead of charging again. If several entries match, the
            // last one wins.
            for (final Map.Entry<String, SaveMedicalQueryAsReqBody> hashMapEntry : hashmap.entrySet()) {
                // While the fetch started above is pending, gpList is still the empty cache and
                // nothing can match here.
                for (GPChatDoctorResponseBody gpChatDoctor : gpList) {
                    if (gpChatDoctor.getDeviceId().equals(hashMapEntry.getKey())) {
                        selectedGPChatDoctor = gpChatDoctor;
                        saveMedicalQueryAsReqBody = hashMapEntry.getValue();
                        // Stops at the first matching doctor for this entry; later entries can
                        // still overwrite the choice.
                        break;
                    }
                }

            }
            // Retry mode needs the matched doctor's fee; when no doctor in gpList matched, the
            // screen stays in normal mode.
            setPaymentSuccessNotSyncedToServer(selectedGPChatDoctor != null);

        }
        return rootView;
    }

    /**
     * true puts the screen in retry mode: the button reads TRY AGAIN, input is disabled and the
     * paid fee is shown. This needs selectedGPChatDoctor to be set. When this screen holds a paid
     * query (a stored pending one, or its own after a failed save), the button resends it unchanged,
     * through the same save as after a payment, instead of charging again. false restores normal
     * mode and shows the first doctor's fee.
     */
    public void setPaymentSuccessNotSyncedToServer(boolean notSynced) {
        if (notSynced) {
            // Without a stored request the button keeps its payment listener, and only the text
            // and layout change.
            if (saveMedicalQueryAsReqBody != null) {
                btnProceedToPayment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivityContext.saveMedicalQuery(saveMedicalQueryAsReqBody);
                    }
                });
            }
            btnProceedToPayment.setText("TRY AGAIN");
            txtMQSubtext.setVisibility(View.VISIBLE);
            txtPaymentMessage.setText(getPaymentSucceededMessage(selectedGPChatDoctor.getConsultFee()));
            txtInputLayoutMQ.setEnabled(false);

        } else {
            btnProceedToPayment.setText("PROCEED TO PAYMENT");
            // Guarded because gpList is empty while the fetch is pending or after it fails.
            if (!gpList.isEmpty()) {
                txtPaymentMessage.setText(getPaymentMessage(gpList.get(0).getConsultFee()));
            }

            txtInputLayoutMQ.setEnabled(true);
            txtMQSubtext.setVisibility(View.GONE);
        }
    }

    /**
     * Opens Razorpay Checkout for an amount given in rupees. The options are a fixed JSON text
     * plus amount, name and a prefill that holds the stored mobile number. The amount is
     * multiplied by 100, so "250" becomes 25000.0, the value in paise. Any exception, such as a
     * non-numeric amount or invalid JSON, is shown as a long toast and printed instead of being
     * thrown.
     */
    public void startPayment(String amount) {
        final Checkout co = new Checkout();
        co.setPublicKey("YOUR_RAZORPAY_KEY_ID");
        try {
            JSONObject options = new JSONObject("{description: 'Consult Charge'," +
                    "image: 'https://rzp-mobile.s3.amazonaws.com/images/rzp.png'," +
                    "currency: 'INR'}");
            options.put("amount", Float.parseFloat(amount) * 100);
            options.put("name", "ClinicApp");

            JSONObject prefill = new JSONObject("{email: '', " +
                    "contact: '" + AppPreferences.getInstance().getMobile() + "'}");

            options.put("prefill", prefill);
            co.open(getActivity(), options);

        } catch (Exception e) {
            ToastMaker.makeLongToast(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Call this only once gpList holds its final list, because both the adapter and the selection
     * listener read that field by position on every call.
     */
    private void setupSpinner() {

        spinnerDoctors.setAdapter(new GPAdapter());
        spinnerDoctors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes gpList directly, which matches because GPAdapter serves the
                // same list in the same order; the message and selectedGPChatDoctor are updated
                // together.
                txtPaymentMessage.setText(getPaymentMessage(gpList.get(i).getConsultFee()));
                selectedGPChatDoctor = gpList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // After the adapter is set, the first doctor is selected, so the message is filled without
        // waiting for the selection callback. With an empty list nothing is selected, and the
        // message keeps its fee of 0.
        if (!gpList.isEmpty()) {
            txtPaymentMessage.setText(getPaymentMessage(((GPChatDoctorResponseBody) spinnerDoctors.getSelectedItem()).getConsultFee()));
        }
    }

    /**
     * Wraps the fee in bold between two string resources; for example, a fee of 500 gives "<b>INR
     * 500</b>" between the two texts. getString needs the fragment to be attached.
     */
    private Spanned getPaymentMessage(long consultFee) {
        return Html.fromHtml(getString(R.string.txt_payment_message_1) + " <b>INR " + consultFee + "</b> " +
                getString(R.string.txt_payment_message_2));
    }

    /**
     * Same shape as getPaymentMessage, but it uses the payment-successful strings and puts a full
     * stop inside the bold amount.
     */
    private Spanned getPaymentSucceededMessage(long consultFee) {
        return Html.fromHtml(getString(R.string.txt_payment_successful_message_1) + " <b>INR " + consultFee + ".</b> " +
                getString(R.string.txt_payment_successful_message_2));
    }


    /**
     * Reads gpList on every call, so if the field is replaced without a new adapter the spinner
     * falls out of step; this is why the success callback calls setupSpinner again.
     */
    private class GPAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return gpList.size();
        }

        @Override
        public GPChatDoctorResponseBody getItem(int i) {
            return gpList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id because the rows carry no separate key here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GPViewHolder gpViewHolder;
            // Reuses a recycled row and its holder, so the findViewById lookups run once for each
            // inflated row.
            if (view == null) {
                view = LayoutInflater.from(mActivityContext).inflate(R.layout.dropdown_item_doctor, viewGroup, false);
                gpViewHolder = new GPViewHolder(view);
                view.setTag(gpViewHolder);

            } else {
                gpViewHolder = (GPViewHolder) view.getTag();
            }
            GPChatDoctorResponseBody gpChatDoctor = gpList.get(i);
            // The placeholder shows while the image loads, and the image is resized to 100 by 100
            // pixels and center-cropped.
            Picasso.with(MDApplication.mContext)
                    .load(gpChatDoctor.getProfileImageUrl())
                    .placeholder(R.drawable.doc_profile)
                    .resize(100, 100)
                    .centerCrop()
                    .into(gpViewHolder.imgDoctor);

            gpViewHolder.txtDoctorName.setText(gpChatDoctor.getName());
            // Every row shows the same fixed qualification text rather than a value from the
            // doctor record.
            gpViewHolder.txtSpeciality.setText("MBBS");

            return view;
        }

        /**
         * Caches the row's views and is stored as the row's tag.
         */
        private class GPViewHolder {
            private final CircleImageView imgDoctor;
            private final CustomTextView txtDoctorName;
            private final CustomTextView txtSpeciality;

            GPViewHolder(View view) {

                imgDoctor = (CircleImageView) view.findViewById(R.id.img_doctor);
                txtDoctorName = (CustomTextView) view.findViewById(R.id.txt_doctor_name);
                txtSpeciality = (CustomTextView) view.findViewById(R.id.txt_speciality);
            }
        }
    }


}
