package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.data.MediaModel;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one report: its image, name, type, date and notes. The main file is shown when it is
 * stored locally, otherwise the thumbnail. In that case the main image is requested from the
 * server, and it replaces the thumbnail when a "media" change arrives while the dialog is showing.
 */
public class ReportDetailsDialog extends Dialog implements OutdatedResourceSubscriber {

    private Activity mActivityContext;
    private Context mAppContext;
    private MediaModel mediaModel;

    private ImageView imgReport;

    public ReportDetailsDialog(Activity activityContext, MediaModel mediaModel) {
        super(activityContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_details);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mActivityContext = activityContext;
        mAppContext = activityContext.getApplicationContext();
        this.mediaModel = mediaModel;

        imgReport = (ImageView) findViewById(R.id.img_report);
        TextView txtReportName = (TextView) findViewById(R.id.txt_report_name);
        TextView txtReportType = (TextView) findViewById(R.id.txt_report_type);
        TextView txtReportDate = (TextView) findViewById(R.id.txt_report_date);
        TextView txtReportNotes = (TextView) findViewById(R.id.txt_report_notes);

        txtReportName.setText(mediaModel.reportName);

        // reportType stays null when the type key has no dropdown item; the line is then hidden.
        if (mediaModel.reportType != null) {
            txtReportType.setText(activityContext.getString(R.string.report_details_type, mediaModel.reportType));
        } else {
            txtReportType.setVisibility(View.GONE);
        }

        // Same format as the report list. 0 means no date was stored.
        if (mediaModel.reportDate > 0) {
            String date = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault()).format(new Date(mediaModel.reportDate));
            txtReportDate.setText(activityContext.getString(R.string.report_details_date, date));
        } else {
            txtReportDate.setVisibility(View.GONE);
        }

        if (mediaModel.reportDescription != null && !mediaModel.reportDescription.trim().isEmpty()) {
            txtReportNotes.setText(mediaModel.reportDescription);
        } else {
            txtReportNotes.setVisibility(View.GONE);
        }

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDetailsDialog.this.dismiss();
            }
        });

        if (mediaModel.isMainMediaDownloaded && mediaModel.mediaMainPath != null) {
            showImage(mediaModel.mediaMainPath, false);
        } else {
            showImage(mediaModel.mediaThumbPath, false);
            // MediaUtils stores every download as a decoded bitmap, so only images are requested.
            if (mediaModel.mediaUUID != null && !mediaModel.mediaUUID.isEmpty()
                    && mediaModel.mimeType != null && mediaModel.mimeType.startsWith("image/")
                    && NetworkUtils.isConnectedToInternet(mAppContext)) {
                MediaUtils.getInstance().downloadMediaFromServer(mediaModel.mediaId, mediaModel.mediaUUID, false);
            }
        }
    }

    /**
     * A null path leaves the placeholder. keepCurrentImage keeps the thumbnail on screen while the
     * main image loads.
     */
    private void showImage(String path, boolean keepCurrentImage) {
        if (path == null) {
            return;
        }
        if (keepCurrentImage) {
            Picasso.with(mActivityContext)
                    .load(new File(path))
                    .noPlaceholder()
                    .fit()
                    .centerInside()
                    .into(imgReport);
        } else {
            Picasso.with(mActivityContext)
                    .load(new File(path))
                    .placeholder(R.drawable.ic_image_placeholder)
                    .fit()
                    .centerInside()
                    .into(imgReport);
        }
    }

    /**
     * Dataset notifications are received only while the dialog is showing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((MDApplication) mAppContext).attach(this);
    }

    @Override
    protected void onStop() {
        ((MDApplication) mAppContext).dettach(this);
        super.onStop();
    }

    /**
     * On a "media" change, the row is read again; once the main file is stored (state 3) it
     * replaces the thumbnail.
     */
    @Override
    public void onDatasetChanged(String resourceType) {
        if (!"media".equals(resourceType) || mediaModel.isMainMediaDownloaded) {
            return;
        }
        mActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cursor mediaCursor = DBUtils.getInstance().getMediaFromMediaId(mediaModel.mediaId);
                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()
                            && mediaCursor.getInt(mediaCursor.getColumnIndex("media_main_download_state")) == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                        mediaModel.mediaMainPath = mediaCursor.getString(mediaCursor.getColumnIndex("main_media_local_path"));
                        mediaModel.isMainMediaDownloaded = true;
                        showImage(mediaModel.mediaMainPath, true);
                    }
                    mediaCursor.close();
                }
            }
        });
    }
}
