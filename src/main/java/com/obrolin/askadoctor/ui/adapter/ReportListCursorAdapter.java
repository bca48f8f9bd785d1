/*
 * Shows each row of a media cursor as a report list item with its name, type, formatted date and
 * thumbnail, and picks the row's icons, progress views and click handlers from its sync and
 * download state columns. Binding also starts work: a thumbnail that was never downloaded is
 * marked started and requested from the server when online, and a row not yet uploaded gets a
 * click that asks PubnubManager to sync it. Taps on ready rows and on their share button go to the
 * OnItemClickListener given to the constructor, which gets the media id stored as the view's tag.
 * The fromChat flag hides the status/share button on every row.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapts a {@link android.database.Cursor} of report media to a
 * {@link android.support.v7.widget.RecyclerView}.
 */
public class ReportListCursorAdapter extends RecyclerViewCursorAdapter<ReportListCursorAdapter.ReportListViewHolder> {

    private static final String TAG = ReportListCursorAdapter.class.getSimpleName();
    private OnItemClickListener onItemClickListener;
    private Context context;
    private LayoutInflater layoutInflater;
    private SimpleDateFormat simpleDateFormat;
    /**
     * When true, the sync-status/share button is hidden on every row and never gets a click
     * handler.
     */
    private boolean fromChat = false;
    /**
     * Media id to open automatically when its row is bound in the ready state; binding resets it
     * to 0 before calling onItemClicked, so the open happens once.
     */
    private long mediaIdNeedToBeOpenedInDetailView;

    public ReportListCursorAdapter(Context context, boolean fromChat, OnItemClickListener onItemClickListener) {
        super(context, null);
        layoutInflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        this.context = context;
        this.fromChat = fromChat;
        // Built once and reused for every row: day, full month name and year in the device's
        // default locale.
        simpleDateFormat = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault());
    }

    @Override
    public ReportListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself; parent is
        // passed only for its layout params.
        final View view = layoutInflater.inflate(R.layout.list_item_report, parent, false);
        return new ReportListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ReportListViewHolder holder, final Cursor mediaCursor) {

        // Both branches are set because holders are recycled, so only the row at the last cursor
        // position shows the bottom view.
        if (mediaCursor.isLast()) {
            holder.bottomView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomView.setVisibility(View.GONE);
        }

        holder.txtReportName.setText(mediaCursor.getString(mediaCursor.getColumnIndex("media_name")));
        holder.txtReportType.setText(mediaCursor.getString(mediaCursor.getColumnIndex("set_item_value")));

        // report_date is read as epoch milliseconds, since it goes straight into Date(long).
        String date = simpleDateFormat.format(new Date(mediaCursor.getLong(mediaCursor.getColumnIndex("report_date"))));
        holder.txtReportDate.setText(date);

        final String thumbFilePath = mediaCursor.getString(mediaCursor.getColumnIndex("thumb_media_local_path"));

        int syncStatus = mediaCursor.getInt(mediaCursor.getColumnIndex("media_sync_status"));
        // The id is read from the first column rather than by name, so the query must put the
        // media id first.
        final long mediaId = mediaCursor.getLong(0);
        final String mediaUuid = mediaCursor.getString(mediaCursor.getColumnIndex("media_uuid"));

        int mainImageDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex("media_main_download_state"));
        int thumbImageDownloadState = mediaCursor.getInt(mediaCursor.getColumnIndex("media_thumb_download_state"));

        // Sets the tag and an open-item click, but the click listener is cleared again below and
        // put back only in the ready state, so in the uploading and downloading states a tap does
        // nothing.
        holder.bind(mediaId, onItemClickListener);
        // The placeholder goes in first, and the previous row's pending load is cancelled, so a
        // recycled holder never keeps the previous row's thumbnail. It stays while the thumbnail
        // is not downloaded or the path is null.
        Picasso.with(context).cancelRequest(holder.imgReport);
        holder.imgReport.setImageResource(R.drawable.ic_image_placeholder);
        // Thumbnail not downloaded yet: start the download when online
        if (thumbImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED) {
            if (NetworkUtils.isConnectedToInternet(context)) {
                // The state is saved as STARTED before the download is requested, so rebinding
                // while it runs takes the else branch and does not request it again. When offline
                // the state stays NOT_STARTED and a later bind tries again.
                DBUtils.getInstance().setMediaDownloadState(mediaId, true, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED, null);
                MediaUtils.getInstance().downloadMediaFromServer(mediaId, mediaUuid, true);
            }
        } else {
            // A null path leaves the placeholder; otherwise the image is scaled and center-cropped
            // to fill a 200 by 200 square.
            if (thumbFilePath != null)
                Picasso.with(context)
                        .load(new File(thumbFilePath))
                        .resize(200, 200)
                        .centerCrop()
                        .into(holder.imgReport);
        }

        if (fromChat) {
            //..for chat view..//
            holder.imgServerSyncStatusOrShare.setVisibility(View.GONE);
        } else {
            //..for Report view..//
            holder.imgServerSyncStatusOrShare.setVisibility(View.VISIBLE);

            // Only ADDED_TO_REPORT shows the share icon; every other status shows the history
            // icon, though taps reach onItemShareClicked only in the ready state below.
            if (syncStatus == MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT) {
                holder.imgServerSyncStatusOrShare.setImageResource(R.drawable.ic_share_black);
            } else {
                holder.imgServerSyncStatusOrShare.setImageResource(R.drawable.ic_history_black_18dp);
            }
        }

        // Every state view and both listeners are reset before a branch is chosen, so a recycled
        // holder shows only what the current row's state turns on.
        holder.rltProgress.setVisibility(View.GONE);
        holder.relImageFromMeAction.setVisibility(View.GONE);
        holder.circleProgress.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);
        holder.imgServerSyncStatusOrShare.setOnClickListener(null);

        // The branches are tested in order, so the upload status wins: a row not uploaded or still
        // uploading shows that even if its main download has started.
        if (syncStatus == MDContract.MediaEntry.MEDIA_SYNC_STATUS_MEDIA_NOT_UPLOADED_YET) {

            holder.relImageFromMeAction.setVisibility(View.VISIBLE);
            holder.imgFromMeAction.setImageResource(R.drawable.ic_file_upload_white);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isConnectedToInternet(context)) {
                        PubnubManager.getInstance().syncNonSyncedMediaWithServer(mediaId);
                    } else {
                        ToastMaker.makeShortToast(R.string.error_message_no_network);
                    }
                }
            });

        } else if (syncStatus == MDContract.MediaEntry.MEDIA_SYNC_STATUS_UPLOADING_MEDIA) {

            // Read only in this branch; setting the progress on each rebind lets the ring advance
            // as the cursor is refreshed with new percentages.
            int imageUploadPercentage = mediaCursor.getInt(mediaCursor.getColumnIndex("media_upload_percentage"));
            holder.circleProgress.setVisibility(View.VISIBLE);
            holder.circleProgress.setProgress(imageUploadPercentage);

        } else if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED) {

            // Main file download in progress: the overlay shows and the row has no click handler
            // until the state changes.
            holder.rltProgress.setVisibility(View.VISIBLE);

        } else {

            // Ready state: the row opens the item, with the id taken from the tag so the listener
            // does not hold a stale value.
            holder.itemView.setTag(mediaId);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long mediaId = (long) v.getTag();
                    onItemClickListener.onItemClicked(mediaId);
                }
            });

            // The field is cleared before the callback so that any rebind the callback causes does
            // not open the same item again.
            if (mediaId == mediaIdNeedToBeOpenedInDetailView) {
                mediaIdNeedToBeOpenedInDetailView = 0;
                onItemClickListener.onItemClicked(mediaId);
            }

            // Tapping the button reports the id whichever icon it shows; when fromChat is true the
            // button is hidden.
            holder.imgServerSyncStatusOrShare.setTag(mediaId);
            holder.imgServerSyncStatusOrShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    long mediaId = (long) v.getTag();
                    onItemClickListener.onItemShareClicked(mediaId);

                }
            });
        }

    }

    /**
     * Both callbacks receive the id read from the cursor's first column.
     */
    public interface OnItemClickListener {
        void onItemClicked(long mediaId);

        void onItemShareClicked(long mediaId);
    }

    /**
     * Looks up each child view once at creation so binding only sets values on cached references.
     */
    public static class ReportListViewHolder extends RecyclerView.ViewHolder {
        TextView txtReportType;
        TextView txtReportDate;
        TextView txtReportName;
        CircularImageView imgReport;
        ImageButton imgServerSyncStatusOrShare;
        RelativeLayout relImageFromMeAction;
        ImageView imgFromMeAction;
        CircleProgress circleProgress;
        RelativeLayout rltProgress;
        View bottomView;

        public ReportListViewHolder(View itemView) {
            super(itemView);
            imgServerSyncStatusOrShare = (ImageButton) itemView.findViewById(R.id.image_sync_status_or_share);
            txtReportName = (TextView) itemView.findViewById(R.id.txt_report_title_value);
            txtReportType = (TextView) itemView.findViewById(R.id.txt_type_value);
            txtReportDate = (TextView) itemView.findViewById(R.id.txt_test_date_value);
            imgReport = (CircularImageView) itemView.findViewById(R.id.img_report);
            relImageFromMeAction = (RelativeLayout) itemView.findViewById(R.id.rel_image_action_from_me);
            imgFromMeAction = (ImageView) itemView.findViewById(R.id.img_action_from_me);
            circleProgress = (CircleProgress) itemView.findViewById(R.id.circle_progress);
            rltProgress = (RelativeLayout) itemView.findViewById(R.id.rlt_progress);
            bottomView = itemView.findViewById(R.id.view_bottom);
        }

        /**
         * Stores the id as the tag so the shared click listener reads the id of the row the view
         * currently holds.
         */
        public void bind(final long mediaId, final OnItemClickListener listener) {
            itemView.setTag(mediaId);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long mediaId = (long) v.getTag();
                    listener.onItemClicked(mediaId);
                }
            });
        }
    }
}
