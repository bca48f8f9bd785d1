/*
 * Fills a ListView from a doctor cursor. Each row shows a photo, a name with a "Dr." prefix, a
 * speciality and a city, and every row but the first has a divider above it. Rows flagged as GP
 * chat show the app icon and a name from string resources instead. Other rows load their photo
 * through a download state kept in the database. A stored file is shown from disk, and a row with
 * a server path but no download begun is marked started, fetched as a thumbnail, written to a file
 * and marked downloaded with the file's path. newView creates the view holder and keeps it on the
 * view's tag, where bindView reads it back.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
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

public class DoctorsAdapter extends CursorAdapter {

    private static final String TAG = DoctorsAdapter.class.getSimpleName();

    /**
     * Holds only the cursor passed at construction; a cursor swapped in later through the base
     * class does not change this field.
     */
    private Cursor cursor;

    public DoctorsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.cursor = c;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflates with no parent, so the layout parameters of the row's root element are not
        // resolved against the list.
        View view = layoutInflater.inflate(R.layout.lst_item_doctors, null);
        // Keeping the holder on the tag lets bindView reuse the looked-up child views each time
        // the row is recycled.
        view.setTag(new DoctorViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        DoctorViewHolder doctorViewHolder = (DoctorViewHolder) view.getTag();

        // The first row hides its divider so no line sits above the top of the list. Both branches
        // set visibility because recycled views keep the earlier state.
        if (cursor.isFirst()) {
            doctorViewHolder.lnrDivider.setVisibility(View.GONE);
        }
        else{
            doctorViewHolder.lnrDivider.setVisibility(View.VISIBLE);
        }

        final int imageDownloadState = cursor.getInt(cursor.getColumnIndex("image_state"));
        final String imageServerPath = cursor.getString(cursor.getColumnIndex("image_server_url"));
        final boolean isConnected = cursor.getInt(cursor.getColumnIndex("is_connected")) > 0 ? true : false;
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        final String inviteId = cursor.getString(cursor.getColumnIndex("invite_id"));
        // GP chat rows skip the download path entirely, so for them the image state and server
        // path are read but not used.
        final boolean isGPChat = cursor.getInt(cursor.getColumnIndex("is_gp_chat")) > 0 ? true : false;

        if (isGPChat) {
            // The GP chat image comes from a bundled drawable, scaled to 200 by 200 and
            // center-cropped.
            Picasso.with(MDApplication.mContext)
                    .load(R.drawable.ic_launcher)
                    .placeholder(R.drawable.ic_image_placeholder)
                    .resize(200, 200)
                    .centerCrop()
                    .into(doctorViewHolder.imgDoctor);
        } else {
            // A recycled view drops the previous row's photo, and any load still running into it.
            Picasso.with(MDApplication.mContext).cancelRequest(doctorViewHolder.imgDoctor);
            doctorViewHolder.imgDoctor.setImageResource(R.drawable.doc_profile);
            // Image state: 1 = not downloaded, 2 = downloading, 3 = stored locally
            if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED) {
                Picasso.with(MDApplication.mContext)
                        .load(new File(cursor.getString(cursor.getColumnIndex("image_local_url"))))
                        .placeholder(R.drawable.doc_profile)
                        .resize(200, 200)
                        .centerCrop()
                        .into(doctorViewHolder.imgDoctor);
            } else if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED && imageServerPath != null && !imageServerPath.isEmpty()) {
                // A fetch starts only for a row with no download begun, a non-empty server path
                // and a live internet connection. A row already marked started keeps the default
                // profile image.
                if (NetworkUtils.isConnectedToInternet(context.getApplicationContext())) {
                    if (isConnected) {
                        // When is_connected is above zero the device id keys the state update,
                        // otherwise the invite id. The same key is used again when the download
                        // finishes, and marking the row started first stops later binds from
                        // requesting it twice.
                        DBUtils.getInstance().updateUsersImageStateOnDeviceId(deviceId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                    } else {
                        DBUtils.getInstance().updateUsersImageStateOnInviteId(inviteId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                    }
                    // Requests the thumbnail by adding "_tn" to the stored server path,
                    // authenticating with the device id and auth key from preferences.
                    RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), imageServerPath + "_tn", new Callback<String>() {
                        @Override
                        public void success(String encodedImage, Response response) {
                            try {
                                // The captured final values tie the result to the row that started
                                // the request, whatever the view shows when the response arrives.
                                // A failure in storing or updating is only logged and leaves the
                                // row at started.
                                String localImagePath = FileUtils.storeImage(context, imageServerPath, encodedImage);
                                if (isConnected) {
                                    DBUtils.getInstance().updateUsersImageStateOnDeviceId(deviceId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED, localImagePath);
                                } else {
                                    DBUtils.getInstance().updateUsersImageStateOnInviteId(inviteId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED, localImagePath);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A network failure leaves the state at started, so later binds do not
                            // retry.
                            Log.e(TAG, error.getMessage(), error);
                        }
                    });
                }
            }
        }

        // Doctor rows get a "Dr. " prefix, so a name column of "X" shows as "Dr. X". GP chat rows
        // use the resource string instead.
        if (!isGPChat) {
            doctorViewHolder.txtDoctorName.setText("Dr. " + cursor.getString(cursor.getColumnIndex("name")));
        } else {
            doctorViewHolder.txtDoctorName.setText(context.getString(R.string.gp_chat_new_name));
        }
        // Speciality and location are shown for every row, GP chat rows included.
        doctorViewHolder.txtSpeciality.setText(cursor.getString(cursor.getColumnIndex("speciality")));
        doctorViewHolder.txtCity.setText(cursor.getString(cursor.getColumnIndex("location")));
    }

    /**
     * Caches the divider, the dotted separator, the photo and the three text views of one inflated
     * row.
     */
    private class DoctorViewHolder {

        private final LinearLayout lnrDivider;

        private final View viewDottedSeparator;
        private final CircleImageView imgDoctor;
        private final CustomTextView txtDoctorName;
        private final CustomTextView txtSpeciality;
        private final CustomTextView txtCity;


        public DoctorViewHolder(View view) {
            lnrDivider = (LinearLayout) view.findViewById(R.id.lnr_divider_2);
            viewDottedSeparator = view.findViewById(R.id.view_dotted_seperator_2);
            imgDoctor = (CircleImageView) view.findViewById(R.id.img_doctor);
            txtDoctorName = (CustomTextView) view.findViewById(R.id.txt_doctor_name);
            txtSpeciality = (CustomTextView) view.findViewById(R.id.txt_speciality);
            txtCity = (CustomTextView) view.findViewById(R.id.txt_city);

            // Dashed shape drawables are commonly drawn as solid lines under hardware
            // acceleration, so this view is rendered in a software layer.
            viewDottedSeparator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
