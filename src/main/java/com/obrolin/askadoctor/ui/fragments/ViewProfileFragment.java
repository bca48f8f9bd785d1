/*
 * Displays the signed-in user's profile: photo, full name, birthday, mobile number and gender, all
 * read from AppPreferences and MDApplication by updateUserDetails. The edit button starts
 * EditProfileActivity for a result. When that activity returns PROFILE_EDITED_RESPONSE_CODE under
 * PROFILE_EDITED_REQUEST_CODE, the fields are refreshed and the host HomeActivity resets its
 * drawer fragment. onAttach stores the host activity, which must be an AppCompatActivity.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.activities.EditProfileActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewProfileFragment extends Fragment {

    private static final String TAG = ViewProfileFragment.class.getSimpleName();

    private CircularImageView imgProfile;
    private CustomTextView txtName, txtBirthday, txtMobile, txtGender;
    private AppCompatActivity mActivityContext;

    /**
     * Request code sent with the edit intent; onActivityResult matches against it.
     */
    public static final int PROFILE_EDITED_REQUEST_CODE = 1;
    /**
     * Result code that marks a saved edit. Other result codes leave the screen as it is.
     */
    public static final int PROFILE_EDITED_RESPONSE_CODE = 2;

    public static ViewProfileFragment newInstance() {
        ViewProfileFragment fragment = new ViewProfileFragment();
        return fragment;
    }

    public ViewProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_view_profile, container, false);

        imgProfile = (CircularImageView) rootView.findViewById(R.id.img_profile);
        txtName = (CustomTextView) rootView.findViewById(R.id.txt_name);
        txtBirthday = (CustomTextView) rootView.findViewById(R.id.txt_birthday_value);
        txtMobile = (CustomTextView) rootView.findViewById(R.id.txt_mobile_value);
        txtGender = (CustomTextView) rootView.findViewById(R.id.txt_gender_value);

        Button btnEditProfile = (Button) rootView.findViewById(R.id.btn_edit_profile);

        updateUserDetails();

        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivityContext, EditProfileActivity.class);
                startActivityForResult(intent, PROFILE_EDITED_REQUEST_CODE);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case PROFILE_EDITED_REQUEST_CODE:

                if (resultCode == PROFILE_EDITED_RESPONSE_CODE) {

                    // User details have been updated. Update on UI
                    updateUserDetails();

                    ((HomeActivity) mActivityContext).resetDrawerFragment();
                }

                break;

            default:
                break;
        }
    }

    private void updateUserDetails() {

        // Photo order: the in-memory bitmap from MDApplication first, then the stored profile URL
        // if it is not empty, with a placeholder during loading. If neither is present, the image
        // view is left as the layout set it.
        if (MDApplication.getProfileImage() != null)
            imgProfile.setImageBitmap(MDApplication.getProfileImage());
        else if (!AppPreferences.getInstance().getProfileUrl().equals(""))
            ImageLoader.getInstance().loadDocProfileImage(
                    AppPreferences.getInstance().getProfileUrl(), imgProfile, R.drawable.profile_placeholder);

        // First and last name are joined with a single space, so an empty last name leaves a
        // trailing space.
        txtName.setText(AppPreferences.getInstance().getFirstName() + " " + AppPreferences.getInstance().getLastName());

        // The birthday is stored as year-month-day and shown as day.month.year: "1990-07-15"
        // displays as "15.07.1990".
        SimpleDateFormat receivedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        try {

            Date date = receivedDateFormat.parse(AppPreferences.getInstance().getDoB());
            txtBirthday.setText(displayDateFormat.format(date));

        } catch (ParseException e) {

            // A birthday that cannot be parsed shows "-" instead of leaving the previous text.
            txtBirthday.setText("-");
            e.printStackTrace();
        }

        // The mobile number is shown with the country-code prefix from resources placed directly
        // in front of it.
        txtMobile.setText(getString(R.string.edt_india_code) + AppPreferences.getInstance().getMobile());

        // Both the "Man"/"Woman" and "Male"/"Female" spellings map to the same two labels. Any
        // other stored value, including an empty one, shows "-".
        switch (AppPreferences.getInstance().getGender()) {

            case "Man":
            case "Male":
                txtGender.setText("Man");
                break;

            case "Woman":
            case "Female":
                txtGender.setText("Woman");
                break;

            default:
                txtGender.setText("-");
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivityContext = (AppCompatActivity) context;
    }
}
