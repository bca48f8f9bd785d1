/*
 * Lets the user edit their profile. onCreate fills the form from AppPreferences and the cached
 * profile image, builds a birthday date picker, and offers the camera or gallery as photo sources
 * once storage and camera permissions are held. The chosen photo's file Uri is kept in
 * capturedPhotoFilePath and previewed by processCapturedImage; updateUserProfile later decodes and
 * compresses it off the main thread. updateUserProfile checks the names and birthday, builds a
 * SaveProfileReqBody and hands it to syncProfileWithServer, which posts it and, on success, writes
 * the values back to AppPreferences, reports them to Mixpanel and finishes with a result code for
 * ViewProfileFragment. Leaving through the toolbar arrow or the back key asks for confirmation
 * first.
 */
package com.obrolin.askadoctor.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.SaveProfileReqBody;
import com.obrolin.askadoctor.ui.fragments.ViewProfileFragment;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomRadioButton;
import com.obrolin.askadoctor.ui.views.CustomTextInputEditText;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.ImageLoader;
import com.obrolin.askadoctor.utils.JSONConverter;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfileActivity extends AppCompatActivity {

    private CircularImageView profileImage;
    private ImageView imgChangePicture;
    /**
     * The input layouts only display validation errors set by updateUserProfile; the text itself
     * is read from the matching edit fields.
     */
    private TextInputLayout txtInputLayoutFirstName, txtInputLayoutLastName, txtInputLayoutMobileNumber;
    private CustomTextInputEditText edtFirstName, edtLastName, edtMobileNumber;
    private CustomRadioButton radioButtonMale, radioButtonFemale;
    private CustomTextView txtBirthday;
    /**
     * Built once in onCreate and shown again on each tap of the birthday text. Its listener writes
     * the picked date into txtBirthday, which is the only place the chosen date is held until it
     * is saved.
     */
    private DatePickerDialog datePickerDialog;
    private static final String DATEPICKER_TAG = "DATEPICKER_TAG";
    private RelativeLayout rltProgress;
    private CustomButton btnUpdateProfile;

    /**
     * File Uri of the photo to upload. It is set when the camera is launched or when a gallery
     * pick resolves to a local path. While it is null, updateUserProfile sends no image data.
     */
    private Uri capturedPhotoFilePath;
    /**
     * Request codes passed to requestPermissions for the storage and camera prompts started from
     * the change-picture button.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_FROM_ATTACHMENT = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_FROM_ATTACHMENT = 2;

    /**
     * Request codes that let onActivityResult tell a camera capture apart from a gallery pick.
     */
    private static final int CLICK_IMAGE_REQUEST = 11111;
    private static final int PICK_IMAGE_REQUEST = 11112;

    /**
     * Preferences and the request use yyyy-MM-dd while the form shows dd/MM/yyyy, so a stored
     * 1990-03-05 appears as 05/03/1990. These shared instances are used only from UI-thread
     * callbacks in this class.
     */
    private static final SimpleDateFormat STORED_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        profileImage = (CircularImageView) findViewById(R.id.img_profile);
        imgChangePicture = (ImageView) findViewById(R.id.img_change_picture);
        txtInputLayoutFirstName = (TextInputLayout) findViewById(R.id.txt_input_layout_firstname);
        txtInputLayoutLastName = (TextInputLayout) findViewById(R.id.txt_input_layout_lastname);
        txtInputLayoutMobileNumber = (TextInputLayout) findViewById(R.id.txt_input_layout_mobile_number);
        edtFirstName = (CustomTextInputEditText) findViewById(R.id.txt_input_firstname);
        edtLastName = (CustomTextInputEditText) findViewById(R.id.txt_input_lastname);
        edtMobileNumber = (CustomTextInputEditText) findViewById(R.id.txt_input_mobile_number);
        txtBirthday = (CustomTextView) findViewById(R.id.edt_birth_date);
        radioButtonMale = (CustomRadioButton) findViewById(R.id.radio_male);
        radioButtonFemale = (CustomRadioButton) findViewById(R.id.radio_female);
        rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);
        btnUpdateProfile = (CustomButton) findViewById(R.id.btn_update_profile);

        setSupportActionBar(toolbar);
        Drawable upArrow;
        // The back arrow is tinted white with SRC_ATOP, which replaces its colour and keeps its
        // shape, so it shows on the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        } else {
            upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The in-memory bitmap takes precedence over the stored URL. With neither available, the
        // view keeps whatever image the layout gives it.
        if ((MDApplication.getProfileImage() != null)) {
            profileImage.setImageBitmap(MDApplication.getProfileImage());
        } else if (!(AppPreferences.getInstance().getProfileUrl()).equals("")) {
            ImageLoader.getInstance().loadDocProfileImage(
                    AppPreferences.getInstance().getProfileUrl(), profileImage,
                    R.drawable.profile_placeholder);
        }

        edtFirstName.setText(AppPreferences.getInstance().getFirstName());
        edtLastName.setText(AppPreferences.getInstance().getLastName());

        // Places the cursor after the prefilled first name so typing appends to it.
        Selection.setSelection(edtFirstName.getText(), edtFirstName.getText().length());

        // setup birthday
        Date birthdate = null;
        // A stored DoB that does not match yyyy-MM-dd throws here and the field shows "-".
        // updateUserProfile strips that to an empty value and rejects it as an invalid birthday.
        try {
            birthdate = STORED_DATE_FORMAT.parse(AppPreferences.getInstance().getDoB());
            txtBirthday.setText(DISPLAY_DATE_FORMAT.format(birthdate));
        } catch (ParseException e) {
            txtBirthday.setText("-");
            e.printStackTrace();
        }

        // Today's date is the fallback starting point. It is replaced by the stored birthday when
        // one parsed.
        Calendar calendar = Calendar.getInstance();
        if (birthdate != null) {
            calendar.setTimeInMillis(birthdate.getTime());

            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
                                      int day) {
                    // The picker's month is zero-based, so one is added. Days and months are not
                    // zero-padded, for example 5/3/1990, but DISPLAY_DATE_FORMAT still parses this
                    // because its numeric fields are separated by slashes.
                    txtBirthday.setText(day + "/" + (month + 1) + "/" + year);

                }

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // With no usable stored birthday, the picker opens on today's day and month eighteen
            // years back. That year is the latest one the range below allows.
            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
                                      int day) {
                    txtBirthday.setText(day + "/" + (month + 1) + "/" + year);

                }

            }, calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        // Limits selectable years to 1910 through eighteen years before the current year.
        datePickerDialog.setYearRange(1910, Calendar.getInstance().get(Calendar.YEAR) - 18);

        txtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
            }
        });

        // The mobile number is shown after a country-code prefix. updateUserProfile does not read
        // this field, so edits to it are not sent.
        edtMobileNumber.setText(getString(R.string.edt_india_code) + AppPreferences.getInstance().getMobile());

        // Matches the exact strings "Male" and "Female", the same values updateUserProfile writes
        // on save. Any other stored value leaves both buttons unchecked.
        switch (AppPreferences.getInstance().getGender()) {
            case "Male":
                radioButtonMale.setChecked(true);
                break;
            case "Female":
                radioButtonFemale.setChecked(true);
                break;
            default:
                break;
        }

        imgChangePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap requests at most one missing permission, storage first and then camera.
                // The source chooser opens only on a tap made when both are already granted.
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_FROM_ATTACHMENT);

                } else if (ContextCompat.checkSelfPermission(EditProfileActivity.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA_FROM_ATTACHMENT);
                } else {
                    final AlertDialog.Builder selectImageDialog = new AlertDialog.Builder(EditProfileActivity.this);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditProfileActivity.this, android.R.layout
                            .simple_list_item_1, android.R.id.text1,
                            new String[]{
                                    getString(R.string.dialog_option_take_picture),
                                    getString(R.string.dialog_option_select_from_gallery)
                            });

                    selectImageDialog.setTitle(R.string.dialog_add_photo_title);

                    selectImageDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the adapter position: 0 is the take-picture entry and 1 is
                            // the gallery entry.
                            switch (which) {
                                case 0: // Take picture through camera
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // If no app can handle image capture, the tap does nothing.
                                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                        Uri outputFileUri = FileUtils.getOutputMediaFileUri();
                                        // With EXTRA_OUTPUT set, the capture result need not carry
                                        // the photo's Uri. The Uri is kept here so
                                        // onActivityResult and the later upload can find the file.
                                        capturedPhotoFilePath = outputFileUri;
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                        startActivityForResult(takePictureIntent, CLICK_IMAGE_REQUEST);
                                    }
                                    break;
                                case 1:
                                    // Take picture from gallery
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    // The gallery result arrives as a content Uri in the returned
                                    // intent. onActivityResult resolves it to a file path.
                                    intent.setAction(Intent.ACTION_PICK);
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    selectImageDialog.show();
                }
            }
        });

        btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateUserProfile();
            }
        });
    }

    /**
     * Validates the form and, if it passes, builds the request body, attaches the photo if there
     * is one, and passes the body to syncProfileWithServer.
     */
    private void updateUserProfile() {
        // All three checks run even after one fails, so every problem field shows its error at
        // once.
        boolean validDetails = true;
        String firstname = edtFirstName.getText().toString().trim();
        if (TextUtils.isEmpty(firstname)) {
            txtInputLayoutFirstName.setError(getString(R.string.error_first_name_missing));
            validDetails = false;
        }

        String lastname = edtLastName.getText().toString().trim();
        if (TextUtils.isEmpty(lastname)) {
            txtInputLayoutLastName.setError(getString(R.string.error_last_name_missing));
            validDetails = false;
        }

        // A real date here contains slashes, not dashes, so the replace only turns the "-"
        // placeholder into an empty string, which the check below rejects.
        String birthday = txtBirthday.getText().toString().trim().replace("-", "");
        if (TextUtils.isEmpty(birthday)) {
            txtBirthday.setError(getString(R.string.error_invalid_birthday));
            validDetails = false;
        }

        if (validDetails) {
            // The progress overlay stays up until a callback in syncProfileWithServer hides it.
            setProgress(true);
            final SaveProfileReqBody saveProfileReqBody = new SaveProfileReqBody();
            saveProfileReqBody.setFirstName(firstname);
            saveProfileReqBody.setLastName(lastname);
            try {
                // Converts the display form to the stored form, for example 05/03/1990 becomes
                // 1990-03-05. That string is what gets saved to preferences, and its parsed Date
                // goes into the request.
                birthday = STORED_DATE_FORMAT.format(DISPLAY_DATE_FORMAT.parse(birthday));
                saveProfileReqBody.setBirthDay(STORED_DATE_FORMAT.parse(birthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (radioButtonMale.isChecked()) {
                saveProfileReqBody.setGender("Male");
            } else if (radioButtonFemale.isChecked()) {
                saveProfileReqBody.setGender("Female");
            } else {
                // Neither was chosen, so the stored gender is kept as it is.
                saveProfileReqBody.setGender(AppPreferences.getInstance().getGender());
            }

            // The anonymous AsyncTask can capture only a final local, so the converted birthday is
            // copied here.
            final String finalBirthday = birthday;
            // With a photo chosen, the request waits until the image is encoded. Without one, it
            // is sent straight away with no image data.
            if (capturedPhotoFilePath != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Decoding the full file runs in the background. If the file cannot be
                        // decoded, the bitmap is null, no image data is set, and the text fields
                        // are still saved.
                        Bitmap bitmap = BitmapFactory.decodeFile(capturedPhotoFilePath.getPath());
                        if (bitmap != null) {
                            String imageData = MediaUtils.scaleAndCompressImage(bitmap, false);
                            saveProfileReqBody.setImageData(imageData);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread, so the request starts from the
                        // same thread as in the no-photo path.
                        syncProfileWithServer(saveProfileReqBody, finalBirthday);
                    }
                }.execute();
            } else
                syncProfileWithServer(saveProfileReqBody,
                        finalBirthday
                );
        }
    }

    /**
     * Posts the body as raw JSON, using the device id and auth key from preferences. On success,
     * the stored profile takes the body's values, and birthday is the yyyy-MM-dd string to store
     * as DoB.
     */
    private void syncProfileWithServer(final SaveProfileReqBody saveProfileReqBody, final String birthday) {
        RestAPI.getBsAppService().EditUserInfo(
                AppPreferences.getInstance().getDeviceId(),
                AppPreferences.getInstance().getAuthKey(),
                JSONConverter.getRawJson(saveProfileReqBody),
                new retrofit.Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean, Response response) {
                        // Preferences are updated from the body that was sent, not from the form,
                        // so they match what the server accepted.
                        AppPreferences.getInstance().setIsUserInfoCapture(true);
                        AppPreferences.getInstance().setFirstName(saveProfileReqBody.getFirstName());
                        AppPreferences.getInstance().setLastName(saveProfileReqBody.getLastName());
                        AppPreferences.getInstance().setGender(saveProfileReqBody.getGender());
                        AppPreferences.getInstance().setDoB(birthday);
                        // The stored face image and the app-wide bitmap change only when a new
                        // photo was encoded for this request.
                        if (saveProfileReqBody.getImageData() != null) {
                            AppPreferences.getInstance().setAppOwnersFace(saveProfileReqBody.getImageData());
                            MDApplication.setProfileImageBitmap();
                        }

                        // The same five values are sent twice: first as super properties attached
                        // to the profile_filled event, then as profile properties.
                        List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
                        mixpanelPropertyList.add(new MixpanelProperty("first_name",
                                AppPreferences.getInstance().getFirstName(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("last_name",
                                AppPreferences.getInstance().getLastName(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("date_of_birth",
                                AppPreferences.getInstance().getDoB(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("city",
                                AppPreferences.getInstance().getCity(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        mixpanelPropertyList.add(new MixpanelProperty("gender",
                                AppPreferences.getInstance().getGender(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
                        MixPanelUtils.getInstance().trackEvent("profile_filled", mixpanelPropertyList);

                        // The list is emptied and reused so the second batch carries only the
                        // profile-property variants.
                        mixpanelPropertyList.clear();
                        mixpanelPropertyList.add(new MixpanelProperty("first_name",
                                AppPreferences.getInstance().getFirstName(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("last_name",
                                AppPreferences.getInstance().getLastName(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("date_of_birth",
                                AppPreferences.getInstance().getDoB(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("city",
                                AppPreferences.getInstance().getCity(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        mixpanelPropertyList.add(new MixpanelProperty("gender",
                                AppPreferences.getInstance().getGender(),
                                MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
                        MixPanelUtils.getInstance().setProfileProperties(mixpanelPropertyList);

                        ToastMaker.makeShortToast(R.string.toast_profile_updated);
                        setProgress(false);
                        // ViewProfileFragment can check this code to know the profile changed
                        // before the activity closes.
                        setResult(ViewProfileFragment.PROFILE_EDITED_RESPONSE_CODE);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure, the form stays open with its values and the overlay is
                        // hidden, so the user can tap update again.
                        ToastMaker.makeShortToast(R.string.error_try_again);
                        setProgress(false);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldCallSuperClass;
        // The toolbar up arrow goes through the same confirmation as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                shouldCallSuperClass = true;
                break;
            default:
                shouldCallSuperClass = super.onOptionsItemSelected(item);
        }
        // Returning true for home marks the item as handled; other items take the superclass
        // answer.
        return shouldCallSuperClass;
    }

    @Override
    public void onBackPressed() {
        // Any back navigation first shows this prompt, because unsaved edits would otherwise be
        // lost silently.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditProfileActivity.this);
        alertDialog.setMessage(R.string.alert_exit_without_saving);
        alertDialog.setPositiveButton(R.string.dialog_positive_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Calling the superclass directly bypasses this override, so confirming
                        // leaves the screen instead of showing the prompt again.
                        EditProfileActivity.super.onBackPressed();
                    }
                });

        alertDialog.setNegativeButton(R.string.dialog_negative_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // capturedPhotoFilePath was already set when the camera was launched, so only the
            // preview needs refreshing.
            case CLICK_IMAGE_REQUEST:
                if (resultCode == RESULT_OK) {
                    processCapturedImage();
                }
                break;
            case PICK_IMAGE_REQUEST: {
                if (resultCode == RESULT_OK) {
                    // The picked content Uri is looked up for its DATA column to get a file path,
                    // which updateUserProfile can later decode with BitmapFactory.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // Get the cursor
                        Cursor cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        // A single row is expected for one picked item, so only the first row is
                        // read.
                        if (cursor != null) {
                            // Move to first row
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String galleryPicturePath = cursor.getString(columnIndex);

                            // A provider without a local file (e.g. a cloud item) gives no path.
                            if (galleryPicturePath != null) {
                                capturedPhotoFilePath = Uri.fromFile(new File(galleryPicturePath));
                            }
                            cursor.close();
                        }
                        // This runs even when no path was found, so the preview then shows
                        // whatever capturedPhotoFilePath already held.
                        processCapturedImage();
                    }
                }
                break;
            }
        }
    }

    /**
     * Only refreshes the on-screen preview from capturedPhotoFilePath. The upload copy is decoded
     * and compressed separately in updateUserProfile.
     */
    private void processCapturedImage() {
        Picasso.with(this)
                .load(capturedPhotoFilePath)
                .placeholder(R.drawable.profile_placeholder)
                .into(profileImage);
    }

    /**
     * Shows or hides the full-screen progress layout. GONE rather than INVISIBLE removes it from
     * layout, so it stops covering the form.
     */
    public void setProgress(boolean showProgress) {
        if (showProgress)
            rltProgress.setVisibility(View.VISIBLE);
        else
            rltProgress.setVisibility(View.GONE);
    }
}
