/*
 * Shows a doctor's profile for one chat message. onCreateView reads the message id from the
 * arguments, looks the row up through DBUtils and fills the name, consult count, last review,
 * rating and image from its columns. When no row is found, the views keep their layout defaults
 * and a generic toast appears. The close icon asks ChatActivity to pop this fragment.
 * getDoctorInfo is a second path that fills the name, image and patient count from the public
 * profile API.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.DoctorInfo;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.ImageLoader;
import com.obrolin.askadoctor.utils.ToastMaker;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GPDoctorFragment extends AbstractFragment {

    /**
     * View references set by init; they must be assigned before onCreateView or getDoctorInfo
     * write to them.
     */
    ImageView closeProfile;
    TextView docName;
    TextView qualifications;
    TextView docRegId;
    TextView consultCount;
    TextView docGeneralInfo;
    RatingBar docRating;
    CircleImageView profileImage;
    /**
     * Copied from the arguments each time onCreateView runs.
     */
    long chatMessageId;

    /**
     * The message id is kept in the arguments, so a fragment recreated by the system has it too, and
     * it is the only input onCreateView uses to find the doctor's details.
     */
    public static GPDoctorFragment newInstance(long chatMsgId) {
        GPDoctorFragment gpDoctorFragment = new GPDoctorFragment();
        gpDoctorFragment.setArguments(new Bundle());
        gpDoctorFragment.getArguments().putLong("chat_message_id", chatMsgId);
        return gpDoctorFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gp_doc_profile, container, false);

        // Initialize all the views
        init(view);


        // The cast assumes that the host activity is ChatActivity.
        closeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) getActivity()).popFragment();
            }
        });

        chatMessageId = getArguments().getLong("chat_message_id");
        // A null cursor and an empty cursor both go to the not-found branch, which closes any
        // cursor it received.
        Cursor cursor = DBUtils.getInstance().getChatMessageFromId(chatMessageId);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Found chat message
            docName.setText(cursor.getString(cursor.getColumnIndex("doctor_name")));
            // Concatenating with an empty string turns the int into text; passing the bare int
            // would be read as a string resource id.
            consultCount.setText("" + cursor.getInt(cursor.getColumnIndex("doctor_consult_count")));
            docGeneralInfo.setText(cursor.getString(cursor.getColumnIndex("doctor_last_review")));
            docRating.setRating(cursor.getFloat(cursor.getColumnIndex("doctor_rating")));
            String docImageUrl = cursor.getString(cursor.getColumnIndex("doctor_image_url"));
            // Closed after the last column is read and before the image load starts.
            cursor.close();

            ImageLoader.getInstance().loadDocProfileImage(docImageUrl, profileImage, R.drawable.doc_profile);

        } else {
            // Not found chat message

            if (cursor != null) {
                cursor.close();
            }

            // Show toast for internal error
            ToastMaker.throwGenericToast();
        }

        return view;
    }

    // Initialize all views
    public void init(View view) {
        closeProfile = (ImageView) view.findViewById(R.id.closeProfile);
        docName = (TextView) view.findViewById(R.id.docName);
        qualifications = (TextView) view.findViewById(R.id.qualifications);
        docRegId = (TextView) view.findViewById(R.id.docRegId);
        consultCount = (TextView) view.findViewById(R.id.consultCount);
        docGeneralInfo = (TextView) view.findViewById(R.id.docGeneralInfo);
        docRating = (RatingBar) view.findViewById(R.id.docRating);
        profileImage = (CircleImageView) view.findViewById(R.id.profileImage);
    }

    //call Doctor Public Profile API
    public void getDoctorInfo(String publicChannelId) {
        // The callback writes straight into the views, so onCreateView must already have created
        // them.
        RestAPI.getBsAppService().getPublicProfile(AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                publicChannelId,
                new Callback<DoctorInfo>() {
                    @Override
                    public void success(DoctorInfo doctorInfo, Response response) {
                        docName.setText(doctorInfo.getName());
                        // An empty image string leaves the current image in place; otherwise the
                        // Base64 text is decoded into a bitmap.
                        if (!(doctorInfo.getImageData().equals(""))) {
                            byte[] imageBytes = Base64.decode(doctorInfo.getImageData(), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            profileImage.setImageBitmap(bitmap);
                        }
                        // Counts below 50 show as the band "0 - 50", so "12" displays "0 - 50"
                        // while "73" displays "73"; a non-numeric count makes parseInt throw
                        // NumberFormatException.
                        if (Integer.parseInt(doctorInfo.getPatientCount()) < 50) {
                            consultCount.setText("0 - 50" + "\n Patients Added");
                        } else {
                            consultCount.setText(doctorInfo.getPatientCount() + "\n Patients Added");
                        }
                    }

                    // A failure changes nothing, so the views keep whatever they already show.
                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }
}
