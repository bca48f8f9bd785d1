/*
 * Binds rows of a doctor cursor into a RecyclerView list. Each row shows a circular photo, a name
 * and a divider, and a tap passes the row's device id to the listener given at construction.
 * Photos follow a download state stored in the database for each row. A stored file is shown from
 * disk. A row with a server path and no download begun is marked started, fetched as a thumbnail,
 * written to a file and marked downloaded with that file's path. Nothing here refreshes the row
 * after a download; the stored photo is used on a later bind that reads the downloaded state.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.siyamed.shapeimageview.CircularImageView;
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

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DoctorListSingleSelectCursorRecyclerAdapter extends RecyclerViewCursorAdapter<DoctorListSingleSelectCursorRecyclerAdapter.DoctorListViewHolder> {
    private static final String TAG = DoctorListSingleSelectCursorRecyclerAdapter.class.getCanonicalName();

    private final LayoutInflater layoutInflater;
    private OnItemClickListener onItemClickListener;
    private Context context;

    /**
     * Passes a null cursor to the base class, so the list starts empty until a cursor is supplied
     * through the base class. The context is kept for the connectivity check and for writing
     * downloaded files.
     */
    public DoctorListSingleSelectCursorRecyclerAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context, null);
        layoutInflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(DoctorListViewHolder viewHolder, Cursor cursor) {
        final int imageDownloadState = cursor.getInt(cursor.getColumnIndex("image_state"));
        final String imageServerPath = cursor.getString(cursor.getColumnIndex("image_server_url"));
        // is_connected decides which key updates this row's image state later: the device id when
        // the value is above zero, the invite id otherwise.
        final boolean isConnected = cursor.getInt(cursor.getColumnIndex("is_connected")) > 0 ? true : false;
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        final String inviteId = cursor.getString(cursor.getColumnIndex("invite_id"));
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // A recycled view drops the previous row's photo, and any load still running into it.
        Picasso.with(MDApplication.mContext).cancelRequest(viewHolder.imgDoctorProfileImage);
        viewHolder.imgDoctorProfileImage.setImageResource(R.drawable.profile_placeholder);
        // Image state: 1 = not downloaded, 2 = downloading, 3 = stored locally
        if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED) {
            // The stored file is scaled to 200 by 200 and center-cropped before it fills the
            // circular view.
            Picasso.with(MDApplication.mContext)
                    .load(new File(cursor.getString(cursor.getColumnIndex("image_local_url"))))
                    .placeholder(R.drawable.profile_placeholder)
                    .resize(200, 200)
                    .centerCrop()
                    .into(viewHolder.imgDoctorProfileImage);
        } else if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED && imageServerPath != null && !imageServerPath.isEmpty()) {
            // A fetch starts only for a row with no download begun and a non-empty server path,
            // and only while the device reports an internet connection. A row already marked
            // started stays on the placeholder.
            if (NetworkUtils.isConnectedToInternet(context.getApplicationContext())) {
                if (isConnected) {
                    // The state is written before the request is sent, so a rebind during the call
                    // sees the started state and does not issue a second request for the same
                    // photo.
                    DBUtils.getInstance().updateUsersImageStateOnDeviceId(deviceId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                } else {
                    DBUtils.getInstance().updateUsersImageStateOnInviteId(inviteId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                }
                // Asks for the thumbnail by appending "_tn" to the server path, so "photos/42" is
                // requested as "photos/42_tn". The call is authenticated with the device id and
                // auth key from preferences, and the image arrives as an encoded string.
                RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), imageServerPath + "_tn", new Callback<String>() {
                    @Override
                    public void success(String encodedImage, Response response) {
                        try {
                            // The callback uses values captured at bind time, not the view, so the
                            // result goes to the row that started the request even if the view has
                            // since been rebound. An error while storing the file or updating the
                            // row is only logged, which leaves the row at started.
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
                        // On a network failure the state is not reset, so the row stays marked
                        // started and later binds do not fetch it again.
                        Log.e(TAG, error.getMessage(), error);
                    }
                });
            }
        }

        viewHolder.txtDoctorName.setText(cursor.getString(cursor.getColumnIndex("name")));
        // The device id rides on the item view's tag, so the click handler reads the id of the row
        // bound at tap time.
        viewHolder.itemView.setTag(deviceId);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strDeviceId = (String) view.getTag();
                onItemClickListener.onItemClicked(strDeviceId);
            }
        });

        // The last row hides its divider so no line sits under the end of the list. Both branches
        // set visibility because a recycled view keeps what the previous row left.
        if(cursor.isLast()){
            viewHolder.divider.setVisibility(View.GONE);
        }
        else{
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DoctorListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.list_item_doctor_list_single_select, viewGroup, false);
        DoctorListViewHolder viewHolder = new DoctorListViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Receives the tapped row's device id, which is null when that row's device_id column is null.
     */
    public interface OnItemClickListener {
        void onItemClicked(String strDeviceId);
    }

    /**
     * Finds the photo, name and divider views once per inflated item, so binding does not search
     * the layout again.
     */
    class DoctorListViewHolder extends RecyclerView.ViewHolder {

        final CircularImageView imgDoctorProfileImage;
        final CustomTextView txtDoctorName;
        final View divider;

        public DoctorListViewHolder(View view) {
            super(view);
            imgDoctorProfileImage = (CircularImageView) view.findViewById(R.id.img_doctor_profile);
            txtDoctorName = (CustomTextView) view.findViewById(R.id.txt_doctor_name);
            divider = view.findViewById(R.id.view_devider);
        }
    }
}
