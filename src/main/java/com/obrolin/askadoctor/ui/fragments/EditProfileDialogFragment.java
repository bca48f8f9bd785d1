/*
 * Shows a dialog where the user edits their profile: first and last name, gender, city, birthday
 * and photo. init fills the form and a SaveProfileReqBody from AppPreferences, and
 * validateAndGetFormData copies the edited fields back into that body. sendUserInfoToServer then
 * posts the body through RestAPI and, on success, stores the values in AppPreferences, reports
 * them to Mixpanel, broadcasts "reload_drawer" and closes the dialog. A photo comes from the
 * camera or the gallery as a file path that CompressAndStoreImage processes in the background; it
 * calls back onImageProcessing and onImageStored to show progress and set the new picture. The
 * static source field is set by newInstance and restored from saved state, and it decides both the
 * layout and how popFragment closes the dialog.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.SaveProfileReqBody;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.views.MDTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CityName;
import com.obrolin.askadoctor.utils.CompressAndStoreImage;
import com.obrolin.askadoctor.utils.DateTime;
import com.obrolin.askadoctor.utils.ImageLoader;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ScreenUtil;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also acts as the listener for CompressAndStoreImage, so the compressed photo comes back to this
 * fragment through onImageProcessing and onImageStored.
 */
public class EditProfileDialogFragment extends DialogFragment implements CompressAndStoreImage.OnImageStoredListener {

    //region Variables
    public static final String SOURCE_CHAT = "chat";
    /**
     * Values for source: SOURCE_EDIT hides the doctor prompt and relabels Continue as "Save";
     * SOURCE_CHAT also finishes the host activity when the dialog closes before the profile was
     * ever captured; SOURCE_NOT_CHAT only dismisses.
     */
    public static final String SOURCE_NOT_CHAT = "not_chat";
    public static final String SOURCE_EDIT = "edit";
    /**
     * Request codes told apart in onActivityResult: this one for the camera,
     * REQUEST_SELECT_PICTURE for the gallery picker.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final String DATEPICKER_TAG = "DATEPICKER_TAG";
    private static final String INSTANCE_STATE_CAMERA_LAUNCHED = "camera_launched";
    private static final String INSTANCE_STATE_IMAGE_PATH = "instance_State_image_path";
    private static final String INSTANCE_STATE_SETTINGS_ACTIVITY_LAUNCHED = "settings_activity_launched";
    private static final String INSTANCE_STATE_PROFILE_PHOTO_PATH = "profile_photo_path";
    private static final String SAVED_INSTANCE_STATE_SOURCE = "Source";
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_FROM_ATTACHMENT = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_FROM_ATTACHMENT = 2;
    private static final int REQUEST_SELECT_PICTURE = 100;
    /**
     * Static, so every instance shares one value; newInstance writes it before the fragment is
     * attached, and onSaveInstanceState and onCreate carry it across recreation.
     */
    static String source;
    public static final String TAG = EditProfileDialogFragment.class.getSimpleName();
    CircleImageView docImage;
    MDTextView docPromptText;
    RelativeLayout docInfoContainer;
    CircleImageView profileImage;
    MDTextView profileImageHint;
    RelativeLayout rltProgress;
    MDTextView btnCancel, btnContinue, startCamera, startGallery;
    Context mAppContext;
    EditText firstName, lastName, birthday;
    AutoCompleteTextView city;
    RadioButton male, female;
    Calendar calendar;
    DatePickerDialog datePickerDialog;
    /**
     * True when profileImage shows a photo (stored, loaded from URL, or newly picked); only then
     * does validation re-encode the shown image into the request body.
     */
    boolean hasImage = false;
    Bitmap bitmap = null;
    /**
     * Reused across Continue taps and emptied with reset() before each compression, so bytes from
     * an earlier attempt are not sent again.
     */
    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
    /**
     * Pre-filled from stored preferences in init, so any field that validation does not overwrite
     * keeps its stored value when sent.
     */
    SaveProfileReqBody saveProfileReqBody = new SaveProfileReqBody();
    ScreenUtil screenUtil;
    /**
     * Shared by the camera, gallery and broadcast code; each path assigns a fresh Intent before
     * using it.
     */
    Intent intent;
    private ProgressDialog progressDialog;
    /**
     * Path the camera writes into; it is kept in saved state because the fragment may be recreated
     * while the camera app is in front.
     */
    private String photoFilePath;
    //endregion

    // Creates the fragment; the source is kept in a static field.
    public static EditProfileDialogFragment newInstance(String input) {
        EditProfileDialogFragment fragment = new EditProfileDialogFragment();
        // No arguments Bundle is used; the source lives only in the static field until
        // onSaveInstanceState copies it.
        source = input;
        return fragment;
    }

    //region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, for the theme to take effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);

        if (savedInstanceState != null) {
            // After recreation the static field may be gone, so the saved copy wins.
            source = savedInstanceState.getString(SAVED_INSTANCE_STATE_SOURCE);
        }
    }
    //endregion

    //region onCreateView
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // The application context outlives the activity and is used for the network check in the
        // Continue handler.
        mAppContext = getActivity().getApplicationContext();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing image...");
        // The dialog cannot be closed by back or by touching outside; only Cancel or a successful
        // save closes it through popFragment.
        setCancelable(false);
        // Must run before the listeners below, since it assigns the view fields they use.
        init(view);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                    // Disabled to block double submits; it is enabled again on validation failure,
                    // in the request's failure callback, or at the end of popFragment.
                    btnContinue.setEnabled(false);
                    if (validateAndGetFormData()) {
                        sendUserInfoToServer(saveProfileReqBody);
                    } else {
                        btnContinue.setEnabled(true);
                    }
                } else {
                    // When offline nothing is validated and the button stays enabled.
                    ToastMaker.makeShortToast(R.string.error_message_no_network);
                }

            }
        });

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The latest selectable year is 18 years before the current one: in year Y the
                // picker offers 1910 through Y-18, and init opens it on the same date in Y-18.
                datePickerDialog.setYearRange(1910, calendar.get(Calendar.YEAR) - 18);
                datePickerDialog.show(getActivity().getFragmentManager(), DATEPICKER_TAG);
            }
        });

        //Captures an image with the camera.
        startCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no app able to handle the capture intent, the tap does nothing.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    Uri photoUri = getOutputMediaFileUri();
                    // The camera writes the full picture to EXTRA_OUTPUT and returns no data, so
                    // this path is the only way onActivityResult finds the file.
                    photoFilePath = photoUri.getPath();
                    Log.i(TAG, "Absolute path of image " + photoFilePath);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        //Lets the user pick an image from the gallery.
        startGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_SELECT_PICTURE);
            }
        });
        return view;
    }
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera output path so a capture that finished during recreation can
            // still be processed.
            photoFilePath = savedInstanceState.getString(INSTANCE_STATE_IMAGE_PATH);
        }
    }

    //region getOutputMediaFileUri
    public Uri getOutputMediaFileUri() {
        // Returns a file Uri for a path that does not exist yet; the camera app creates the file.
        return Uri.fromFile(getOutputMediaFile());
    }
    //endregion

    //region getOutputMediaFile
    private static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // Names look like IMG_yyyyMMdd_HHmmss.jpg in the public Pictures folder, so two captures
        // within the same second get the same name.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }
    //endregion

    //region setProgress
    private void setProgress(boolean toShowProgress) {
        if (toShowProgress) {
            rltProgress.setVisibility(View.VISIBLE);
        } else {
            rltProgress.setVisibility(View.GONE);
        }
    }
    //endregion

    //region sendUserInfoToServer
    public void sendUserInfoToServer(final SaveProfileReqBody saveProfileReqBody) {
        // The progress overlay stays up until the failure callback or popFragment hides it.
        setProgress(true);
        // The device id and auth key from preferences go with the body, which is serialized to raw
        // JSON.
        RestAPI.getBsAppService().EditUserInfo(
                AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                JSONConverter.getRawJson(saveProfileReqBody), new Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean, Response response) {
                        // Marks the profile as captured; popFragment reads this flag to decide
                        // that a plain dismiss is enough.
                        AppPreferences.getInstance().setIsUserInfoCapture(true);
                        AppPreferences.getInstance().setFirstName(saveProfileReqBody.getFirstName());
                        AppPreferences.getInstance().setLastName(saveProfileReqBody.getLastName());
                        AppPreferences.getInstance().setGender(saveProfileReqBody.getGender());
                        AppPreferences.getInstance().setCity(saveProfileReqBody.getCity());
                        // The birthday is stored as the field's own text (for example "Y-3-5"),
                        // not the parsed value in the request body.
                        AppPreferences.getInstance().setDoB(birthday.getText().toString());
                        AppPreferences.getInstance().setAppOwnersFace(saveProfileReqBody.getImageData());
                        // The same five values are sent twice: first as super properties with the
                        // "profile_filled" event, then, after clearing the list, as normal profile
                        // properties.
                        List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
                        mixpanelPropertyList.add(new MixpanelProperty("first_name",AppPreferences.getInstance().getFirstName(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("last_name",AppPreferences.getInstance().getLastName(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("date_of_birth",AppPreferences.getInstance().getDoB(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("city",AppPreferences.getInstance().getCity(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("gender",AppPreferences.getInstance().getGender(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_SUPER));
                        MixPanelUtils.getInstance().trackEvent("profile_filled",mixpanelPropertyList);
                        // Cleared so the list can be reused for the profile-property pass without
                        // repeating the super properties.
                        mixpanelPropertyList.clear();
                        mixpanelPropertyList.add(new MixpanelProperty("first_name",AppPreferences.getInstance().getFirstName(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("last_name",AppPreferences.getInstance().getLastName(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("date_of_birth",AppPreferences.getInstance().getDoB(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("city",AppPreferences.getInstance().getCity(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("gender",AppPreferences.getInstance().getGender(),MixpanelProperty.DATATYPE_STRING,MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));

                        MixPanelUtils.getInstance().setProfileProperties(mixpanelPropertyList);
                        intent = new Intent();
                        intent.setAction("reload_drawer");
                        // Local broadcast that lets the receiver for "reload_drawer" refresh the
                        // drawer with the new name and photo.
                        LocalBroadcastManager.getInstance(MDApplication.mContext).sendBroadcast(intent);
                        // The success path does not hide the progress view itself; popFragment()
                        // does, unless Cancel already closed the dialog.
                        if (getActivity() != null) {
                            popFragment();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the overlay is hidden and Continue is enabled again so the
                        // user can retry; no message is shown.
                        setProgress(false);
                        btnContinue.setEnabled(true);
                        Log.e("err", error.getMessage());
                    }
                });
    }
    //endregion

    //region init
    public void init(View view) {
        screenUtil = new ScreenUtil(getActivity());
        docImage = (CircleImageView) view.findViewById(R.id.docImage);
        startCamera = (MDTextView) view.findViewById(R.id.startCamera);
        startGallery = (MDTextView) view.findViewById(R.id.startGallery);

        profileImage = (CircleImageView) view.findViewById(R.id.profileImage);
        firstName = (EditText) view.findViewById(R.id.firstName);
        lastName = (EditText) view.findViewById(R.id.lastName);
        male = (RadioButton) view.findViewById(R.id.male);
        female = (RadioButton) view.findViewById(R.id.female);
        birthday = (EditText) view.findViewById(R.id.birthday);
        // Not focusable, so tapping opens the date picker instead of the keyboard; the field is
        // only filled by the picker or from preferences.
        birthday.setFocusable(false);
        calendar = Calendar.getInstance();
        docPromptText = (MDTextView) view.findViewById(R.id.docPromptText);
        // Puts the stored name of the first doctor above the request for details.
        docPromptText.setText(AppPreferences.getInstance().getMyFirstDoctor() + "\n" + getString(R.string.asking_for_details_of_doctor_text));

        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                                            @Override
                                                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                                                // monthOfYear counts from zero, hence +1; parts are
                                                                // not zero-padded, so picking March 5 of year Y
                                                                // gives "Y-3-5".
                                                                birthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                                                            }
                                                        }, calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));


        // Suggests cities from CityName.getCities(), the same list validation checks against.
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.view_simple_dropdown,
                CityName.getCities());

        city = (AutoCompleteTextView) view.findViewById(R.id.city);
        city.setAdapter(cityAdapter);

        btnCancel = (MDTextView) view.findViewById(R.id.btnCancel);
        btnContinue = (MDTextView) view.findViewById(R.id.btnContinue);

        rltProgress = (RelativeLayout) view.findViewById(R.id.rlt_progress);
        // The doctor's face is kept as Base64 text; an empty string skips decoding and leaves the
        // layout's default image.
        if (!AppPreferences.getInstance().getMyFirstDoctorFace().equals("")) {
            byte[] encodeByte = Base64.decode(AppPreferences.getInstance().getMyFirstDoctorFace(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            docImage.setImageBitmap(bitmap);
        }

        // Seeds the body with stored values so untouched or blank optional fields, such as an
        // empty last name, still send what was stored.
        saveProfileReqBody.setFirstName(AppPreferences.getInstance().getFirstName());
        saveProfileReqBody.setLastName(AppPreferences.getInstance().getLastName());
        saveProfileReqBody.setGender(AppPreferences.getInstance().getGender());
        saveProfileReqBody.setCity(AppPreferences.getInstance().getCity());
        saveProfileReqBody.setBirthDay(DateTime.parseDateYMD(AppPreferences.getInstance().getDoB()));
        saveProfileReqBody.setImageData(AppPreferences.getInstance().getAppOwnersFace());

        // Photo order: the stored Base64 face first, otherwise the profile URL loaded through
        // ImageLoader, otherwise no photo and hasImage false.
        if (!AppPreferences.getInstance().getAppOwnersFace().equals("")) {
            byte[] encodeByte = Base64.decode(AppPreferences.getInstance().getAppOwnersFace(),
                    Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            profileImage.setImageBitmap(bitmap);
            hasImage = true;
        } else if (!AppPreferences.getInstance().getProfileUrl().equals("")) {
            ImageLoader.getInstance().loadDocProfileImage(
                    AppPreferences.getInstance().getProfileUrl(), profileImage,
                    R.drawable.ic_profile);
            hasImage = true;
        } else {
            hasImage = false;
        }

        firstName.setText(saveProfileReqBody.getFirstName());
        lastName.setText(saveProfileReqBody.getLastName());
        // Any stored gender other than "Female", including an empty one, checks the male button.
        if (saveProfileReqBody.getGender().equals("Female")) {
            female.setChecked(true);
        } else {
            male.setChecked(true);
        }
        birthday.setText(AppPreferences.getInstance().getDoB());
        city.setText(saveProfileReqBody.getCity());

        docInfoContainer = (RelativeLayout) view.findViewById(R.id.docInfoContainer);
        profileImageHint = (MDTextView) view.findViewById(R.id.profileImageHint);

        // In edit mode the doctor prompt and photo hint are hidden and Continue reads "Save".
        if (source.equals(SOURCE_EDIT)) {
            docInfoContainer.setVisibility(View.GONE);
            profileImageHint.setVisibility(View.GONE);
            btnContinue.setText("Save");
        }

    }
    //endregion

    //region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved so recreation restores the source and the pending camera path.
        outState.putString(SAVED_INSTANCE_STATE_SOURCE, source);
        outState.putString(INSTANCE_STATE_IMAGE_PATH, photoFilePath);
        super.onSaveInstanceState(outState);
    }

    //endregion

    //region validateAndGetFormData
    public boolean validateAndGetFormData() {
        // Checks run in order: first name, gender, city, birthday. The first failure shows a toast
        // and returns false. Fields accepted before that point have already been written into the
        // body, so a later tap starts from partly updated data.
        boolean isValid;
        if ((!firstName.getText().toString().trim().equals(""))) {
            saveProfileReqBody.setFirstName(firstName.getText().toString());
        } else {
            ToastMaker.makeShortToast(R.string.error_first_name_missing);
            return false;
        }
        if ((!lastName.getText().toString().trim().equals(""))) {
            // A blank last name is allowed and simply leaves the body's previous value.
            saveProfileReqBody.setLastName(lastName.getText().toString());
        }
        if (male.isChecked()) {
            saveProfileReqBody.setGender("Male");
        } else if (female.isChecked()) {
            saveProfileReqBody.setGender("Female");
        }
        // If neither radio button is checked, the body keeps its stored gender; this passes only
        // when that value is "Male" or "Female".
        if (!saveProfileReqBody.getGender().equals("Male") && !saveProfileReqBody.getGender().equals("Female")) {
            ToastMaker.makeShortToast(R.string.error_select_gender);
            return false;
        } else {
            if ((!city.getText().toString().trim().equals(""))) {
                // The typed city must exactly equal an entry of CityName.getCities(), so a partial
                // or differently cased name is rejected.
                if (CityName.getCities().contains(city.getText().toString())) {
                    saveProfileReqBody.setCity(city.getText().toString());
                } else {
                    ToastMaker.makeShortToast(getString(R.string.error_city_missing_from_list));
                    return false;
                }
            } else {
                ToastMaker.makeShortToast(getString(R.string.error_city_missing));
                return false;
            }
        }
        if (!birthday.getText().toString().equals("")) {
            saveProfileReqBody.setBirthDay(DateTime.parseDateYMD(birthday.getText().toString()));
        } else {
            ToastMaker.makeShortToast(getString(R.string.enter_dob_text));
            return false;
        }
        if (hasImage) {
            // Re-encodes whatever profileImage currently shows, whether stored, loaded from a URL,
            // or newly picked.
            bitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
            // Drop bytes left over from an earlier attempt.
            imageStream.reset();
            // JPEG quality 10 out of 100 keeps the Base64 text that is sent and stored small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, imageStream);
            byte[] byteArray = imageStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the encoded text; the same string is later
            // stored by setAppOwnersFace and decoded in init.
            saveProfileReqBody.setImageData(Base64.encodeToString(byteArray, Base64.DEFAULT));
            isValid = true;
        } else {
            // Without a photo the body keeps the image data pre-filled from preferences.
            isValid = true;
        }
        return isValid;
    }
    //endregion

    //region popFragment
    public void popFragment() {
        // Cancel is disabled while closing and enabled again at the end, together with Continue,
        // and the progress overlay is hidden.
        btnCancel.setEnabled(false);
        // In edit mode the host is assumed to be HomeActivity; its drawer fragment is reset before
        // the dialog closes.
        if (source.equals(SOURCE_EDIT)) {
            ((HomeActivity) getActivity()).resetDrawerFragment();
            dismiss();
        }
        // Once the profile has been captured (set by a successful save), closing is always a plain
        // dismiss.
        if (AppPreferences.getInstance().getIsUserInfoCapture()) {
            dismiss();
        } else {
            if (source.equals(SOURCE_CHAT)) {
                dismiss();
                // From chat with no captured profile, closing the dialog also finishes the host
                // activity.
                getActivity().finish();
            }
            if (source.equals(SOURCE_NOT_CHAT)) {
                dismiss();
            }
        }
        btnCancel.setEnabled(true);
        btnContinue.setEnabled(true);
        setProgress(false);
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key to default handling; since the dialog is not
                // cancelable, back does not close it.
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the shown photo and hasImage stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    processCapturedImage();
                    // Set at once although compression finishes later in onImageStored; until then
                    // profileImage still shows the previous picture.
                    hasImage = true;
                    break;

                case REQUEST_SELECT_PICTURE:
                    // A missing Intent or an unresolved path leaves hasImage unchanged.
                    if (data != null && processPicSelectedFromGallery(data)) {
                        hasImage = true;
                    }
                    break;

                default:
                    break;
            }


        }
    }

    //region processCapturedImage
    private void processCapturedImage() {
        // Add captured image to gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media scanner broadcast makes the new photo show up in the device gallery.
        Uri contentUri = Uri.fromFile(new File(photoFilePath));
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);


        // Runs in the background; progress starts in onImageProcessing and the picture is set in
        // onImageStored.
        new CompressAndStoreImage(this).execute(photoFilePath);
    }
    //endregion

    //region processPicSelectedFromGallery
    private boolean processPicSelectedFromGallery(Intent data) {
        Uri selectedImage = data.getData();
        // The picked content Uri is turned into a file path through the DATA column, since
        // CompressAndStoreImage is given a path. Returns false when there is no such path.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor == null) {
            // A provider that returns no cursor means no path can be found.
            return false;
        }
        String galleryPicturePath;
        try {
            // Only the first row is read; a content Uri names a single item.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            galleryPicturePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }

        // A provider without a local file (e.g. a cloud item) gives no path to compress.
        if (galleryPicturePath == null) {
            return false;
        }
        new CompressAndStoreImage(this).execute(galleryPicturePath);
        return true;
    }
    //endregion

    //region onImageProcessing
    @Override
    public void onImageProcessing() {
        // Shows the progress dialog only if it is not already showing.
        if ((progressDialog != null) && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    //endregion

    //region onImageStored
    @Override
    public void onImageStored(String compressedImagePath) {


        // A null path leaves the previous picture in place; the progress dialog is still closed.
        if (compressedImagePath != null) {
            profileImage.setImageBitmap(BitmapFactory.decodeFile(compressedImagePath));
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    //endregion

    @Override
    public void dismiss() {
        // Closes the dialog window directly before the fragment's own dismiss.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        super.dismiss();
    }
}
