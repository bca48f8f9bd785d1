/*
 * Shows a doctor's public profile, looked up by the device id passed in the launching Intent.
 * onCreate binds the views and calls getDoctorDetails. When the id is non-empty, that method
 * renders any locally stored ConnectedUser at once, then asks the server for the public profile,
 * writes the reply to the database, re-reads it and renders it again through displayDoctorDetails.
 * The connectedUser field is the state these steps share, and the chat button reads it. The button
 * either opens ChatActivity with the user's fields in a Bundle or, while the terms flag is false,
 * shows the terms dialog.
 */
package com.obrolin.askadoctor.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.network.network_elements.DoctorInfo;
import com.obrolin.askadoctor.ui.fragments.TndCFragment;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DoctorProfileActivity extends AbstractActivity {

  private static final String TAG = DoctorProfileActivity.class.getSimpleName();

  private CircleImageView imgDoctor;
  private CustomTextView txtDoctorName;
  private CustomTextView txtDescripiton;
  private CustomTextView txtCity;
  private View viewDottedSeparator1;
  private CustomTextView txtConnectionLink;
  private View viewDottedSeparator2;
  private CustomTextView txtConsultingAtLabel;
  private CustomTextView txtConsultingAtValue;
  private View viewDottedSeparator3;
  private CustomTextView txtAppointmentNumber;
  private CustomButton btnChatNow;
  private RelativeLayout rltProgress;
  /**
   * Stays null until a database row exists for the device id or the profile request succeeds; the
   * chat button ignores clicks while it is null.
   */
  private ConnectedUser connectedUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doctor_profile);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    viewDottedSeparator1 = findViewById(R.id.view_dotted_seperator_1);
    viewDottedSeparator2 = findViewById(R.id.view_dotted_seperator_2);
    viewDottedSeparator3 = findViewById(R.id.view_dotted_seperator_3);
    rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);
    imgDoctor = (CircleImageView) findViewById(R.id.img_doctor);
    txtDoctorName = (CustomTextView) findViewById(R.id.txt_doctor_name);
    txtDescripiton = (CustomTextView) findViewById(R.id.txt_description);
    txtCity = (CustomTextView) findViewById(R.id.txt_city);
    txtConnectionLink = (CustomTextView) findViewById(R.id.txt_connection_link);
    txtConsultingAtLabel = (CustomTextView) findViewById(R.id.txt_consulting_at_label);
    txtConsultingAtValue = (CustomTextView) findViewById(R.id.txt_consulting_at_value);
    txtAppointmentNumber = (CustomTextView) findViewById(R.id.txt_appointment_number);
    btnChatNow = (CustomButton) findViewById(R.id.btn_chat_now);
    viewDottedSeparator1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    viewDottedSeparator2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    viewDottedSeparator3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    final String deviceId = getIntent().getStringExtra("device_id");
    // Runs after all views are bound because both the cached path and the network callbacks touch
    // rltProgress and the text views.
    getDoctorDetails(deviceId);
    setSupportActionBar(toolbar);
    Drawable nav = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      nav = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    } else {
      nav = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }
    // SRC_ATOP keeps the arrow's own alpha shape but replaces its colour with white.
    nav.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    getSupportActionBar().setHomeAsUpIndicator(nav);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    btnChatNow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (connectedUser != null) {
          // Chat opens only when the stored terms flag is true; otherwise the same user is handed
          // to the terms dialog instead.
          if (AppPreferences.getInstance().getTndC()) {
            Intent intent = new Intent(DoctorProfileActivity.this, ChatActivity.class);
            // The keys mix capitalisation ("Device_id" beside "chatHistoryDownloaded"), so
            // whatever reads this Bundle must use these exact strings.
            Bundle bundle = new Bundle();
            bundle.putString("Device_id", connectedUser.getDevice_id());
            bundle.putString("Age", connectedUser.getAge());
            bundle.putString("Gender", connectedUser.getGender());
            bundle.putString("PublicChannel", connectedUser.getPublicChannel());
            bundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
            bundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
            bundle.putString("Name", connectedUser.getName());
            bundle.putString("PhoneNumber", connectedUser.getPhoneNumber());
            bundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
            bundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
            bundle.putInt("ProfileImageDownloadState", connectedUser.getImageDownloadState());
            bundle.putBoolean("chatHistoryDownloaded", connectedUser.isChatHistoryDownloaded());
            intent.putExtras(bundle);
            startActivity(intent);
          } else {
            showTandCFragment(connectedUser);

          }
        }
      }
    });
  }

  /**
   * A null or empty id skips both the database lookup and the request, leaving every field blank
   * and the chat button inert.
   */
  private void getDoctorDetails(final String deviceId) {
    if (!TextUtils.isEmpty(deviceId)) {
      connectedUser = DBUtils.getInstance().getConnectedUserFromDeviceId(deviceId);
      if (connectedUser != null) {
        if (connectedUser.isProfileFetched()) {
          displayDoctorDetails();
        } else {
          // The overlay appears only when a row exists but its profile was never fetched. With no
          // row at all nothing is drawn or shown until the server replies.
          rltProgress.setVisibility(View.VISIBLE);
        }
      }
      // The request is sent even when a fetched profile was just displayed, so the screen is
      // refreshed from the server each time it opens.
      RestAPI.getBsAppService().getPublicProfile(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(),
          deviceId, new Callback<DoctorInfo>() {
            @Override
            public void success(DoctorInfo doctorInfo, Response response) {
              rltProgress.setVisibility(View.GONE);
              // Writing first and then re-reading makes connectedUser the merged database row
              // rather than the raw DoctorInfo, so local fields such as download state survive.
              DBUtils.getInstance().updateDoctorProfile(doctorInfo, deviceId);
              connectedUser = DBUtils.getInstance().getConnectedUserFromDeviceId(deviceId);
              displayDoctorDetails();
            }

            @Override
            public void failure(RetrofitError error) {
              // On failure whatever was shown from the database stays; if there was no row,
              // connectedUser remains null.
              rltProgress.setVisibility(View.GONE);
              Log.e(TAG, "failure: ", error);
            }
          });
    }
  }

  /**
   * Expects connectedUser to be non-null; both callers reach it only after a row was read.
   */
  private void displayDoctorDetails() {
    // The GP chat account always shows the app icon instead of a downloaded photo.
    if (connectedUser.isGpChatDoctor()) {
      Picasso.with(MDApplication.mContext).load(R.drawable.ic_launcher)
          .placeholder(R.drawable.ic_image_placeholder).resize(200, 200).centerCrop().into(imgDoctor);
    } else {
      final int imageDownloadState = connectedUser.getImageDownloadState();
      final String imageServerPath = connectedUser.getProfileImagePath();
      // In the downloaded state, getProfileImageUrl holds a local file path rather than a URL, so
      // it is wrapped in a File.
      if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED) {
        Picasso.with(MDApplication.mContext).load(new File(connectedUser.getProfileImageUrl()))
            .placeholder(R.drawable.doc_profile).resize(200, 200).centerCrop().into(imgDoctor);
      } else if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED && imageServerPath != null && !imageServerPath.isEmpty() &&
          NetworkUtils.isConnectedToInternet(getApplicationContext())) {
        // Only connected users are marked as started. For others the state stays not-started, so
        // every display issues the request again.
        if (connectedUser.isConnected()) {
          DBUtils.getInstance().updateUsersImageStateOnDeviceId(connectedUser.getDevice_id(),
              MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
        }
        RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(),
            imageServerPath + "_tn", new Callback<String>() {
              @Override
              public void success(String s, Response response) {

                try {
                  // The saved image is not put into imgDoctor now. It appears only when
                  // displayDoctorDetails next runs and finds the downloaded state.
                  String localImagePath = FileUtils.storeImage(getApplicationContext(), imageServerPath, s);
                  if (connectedUser.isConnected()) {
                    DBUtils.getInstance().updateUsersImageStateOnDeviceId(connectedUser.getDevice_id(),
                        MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED, localImagePath);
                  }

                } catch (Exception e) {
                  // A storage failure is only logged, so a connected user's state stays started
                  // and this screen will not retry the download.
                  Log.e(TAG, e.getMessage(), e);
                }
              }

              @Override
              public void failure(RetrofitError error) {
                // A failed request leaves the state as set above: started for connected users,
                // not-started for others.
                Log.e(TAG, error.getMessage(), error);
              }
            });
      }
    }
    if (connectedUser.isGpChatDoctor()) {
      txtDoctorName.setText(getString(R.string.gp_chat_new_name));
    } else {
      // For example, a stored name "Lee" is shown as "Dr. Lee".
      txtDoctorName.setText("Dr. " + connectedUser.getName());
    }
    txtDescripiton.setText(connectedUser.getDescription());
    txtCity.setText(connectedUser.getLocation());
    // Each of the three optional sections hides its dotted separator together with its content, so
    // an empty section leaves no stray divider.
    if (!TextUtils.isEmpty(connectedUser.getInviteLinkForPatient())) {
      viewDottedSeparator1.setVisibility(View.VISIBLE);
      txtConnectionLink.setVisibility(View.VISIBLE);
      txtConnectionLink.setText(
          getString(R.string.txt_connection_link, connectedUser.getInviteLinkForPatient()));
    } else {
      viewDottedSeparator1.setVisibility(View.GONE);
      txtConnectionLink.setVisibility(View.GONE);
    }
    // The label and value are toggled as a pair, so the "consulting at" heading never shows
    // without a workplace.
    if (!TextUtils.isEmpty(connectedUser.getWorkplaces())) {
      viewDottedSeparator2.setVisibility(View.VISIBLE);
      txtConsultingAtLabel.setVisibility(View.VISIBLE);
      txtConsultingAtValue.setVisibility(View.VISIBLE);
      txtConsultingAtValue.setText(connectedUser.getWorkplaces());
    } else {
      viewDottedSeparator2.setVisibility(View.GONE);
      txtConsultingAtLabel.setVisibility(View.GONE);
      txtConsultingAtValue.setVisibility(View.GONE);
    }
    if (!TextUtils.isEmpty(connectedUser.getAppointmentPhoneNumber())) {
      viewDottedSeparator3.setVisibility(View.VISIBLE);
      txtAppointmentNumber.setVisibility(View.VISIBLE);
      // The number is inserted into a string resource template instead of being shown raw.
      txtAppointmentNumber.setText(getString(R.string.txt_appointment_number, connectedUser.getAppointmentPhoneNumber()));
    } else {
      viewDottedSeparator3.setVisibility(View.GONE);
      txtAppointmentNumber.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as handled, so only the home arrow is consumed here; other items go to the
    // superclass.
    boolean handled = true;
    switch (item.getItemId()) {
      // The toolbar's up arrow behaves exactly like the system back button.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;

  }

  /**
   * Any dialog already under this tag is removed in the same transaction, so repeated clicks show
   * one terms dialog, not a stack of them.
   */
  public void showTandCFragment(ConnectedUser user) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("TndCFragment");
    if (prev != null) {
      ft.remove(prev);
    }
    // Putting the transaction on the back stack lets the back button pop it and dismiss the
    // dialog.
    ft.addToBackStack(null);
    TndCFragment newTndCFragment = TndCFragment.newInstance(user);
    newTndCFragment.show(ft, "TndCFragment");
  }
}
