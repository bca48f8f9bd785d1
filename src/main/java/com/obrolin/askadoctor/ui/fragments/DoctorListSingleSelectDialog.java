/*
 * Full-screen dialog that lets the user share one stored report with a single doctor from the
 * local user table. A loader fills the list from UserEntry, most recent conversation first.
 * Tapping a row stores the report as an outgoing media chat message if the device is online, and
 * the dialog is dismissed either way. Storing a message also inserts the chat row and bumps the
 * user's last_message_at. When the user and report rows are found, it sends message and profile
 * analytics, and when still online it asks PubnubManager to upload unsynced messages. onStop
 * destroys the loader, so each new dialog starts its own.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.adapter.DoctorListSingleSelectCursorRecyclerAdapter;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CursorLoaderConstants;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;

import java.util.ArrayList;
import java.util.List;

public class DoctorListSingleSelectDialog extends Dialog implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag for the error logged when no ContentResolver is available.
     */
    private static final String TAG = DoctorListSingleSelectDialog.class.getSimpleName();

    /**
     * The activity context backs the content resolver, the loader manager and the adapter; the
     * application context is used for connectivity checks and for the MDApplication time lookup.
     */
    private Activity mActivityContext;
    private Context mAppContext;

    // Media Id of the report which has to be shared
    private long mediaId;

    private RecyclerView recDoctorList;
    /**
     * Receives cursors from onLoadFinished and reports the device id of the tapped row.
     */
    private DoctorListSingleSelectCursorRecyclerAdapter cursorRecyclerAdapter;

    /**
     * setContentView has to come before every findViewById below, otherwise those lookups return
     * null.
     */
    public DoctorListSingleSelectDialog(Activity activityContext, long mediaId) {
        // The translucent, title-less theme makes the dialog cover the screen, so the outer layout
        // acts as the backdrop.
        super(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_fragment_doctor_list_single_select);
        mActivityContext = activityContext;
        mAppContext = activityContext.getApplicationContext();
        this.mediaId = mediaId;

        // A tap on the area around the list closes the dialog, the same as the cancel button.
        RelativeLayout outerRelLayout = (RelativeLayout) findViewById(R.id.rel_outer_part);
        outerRelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorListSingleSelectDialog.this.dismiss();
            }
        });

        CustomButton btnCancel = (CustomButton) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorListSingleSelectDialog.this.dismiss();
            }
        });

        recDoctorList = (RecyclerView) findViewById(R.id.rec_doctor_list);
        if (recDoctorList != null) {
            recDoctorList.setHasFixedSize(false);

            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
            recDoctorList.setLayoutManager(layoutManager);
        }

        // The listener gets the tapped doctor's device id. The message is stored only when online,
        // and the dialog closes in both branches.
        cursorRecyclerAdapter = new DoctorListSingleSelectCursorRecyclerAdapter(mActivityContext,
                new DoctorListSingleSelectCursorRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(String doctorDeviceId) {
                        // check for internet connection
                        if (NetworkUtils.isConnectedToInternet(mAppContext)) {
                            // Store and publish user's message
                            storeAndPublishReportAsMediaMessage(mediaId, doctorDeviceId);
                            // Shown once the message is written locally; the upload itself is left
                            // to the Pubnub sync started inside
                            // storeAndPublishReportAsMediaMessage.
                            ToastMaker.makeShortToast(R.string.report_shared_successfully);

                        } else {
                            ToastMaker.makeShortToast(R.string.error_message_no_network);

                        }
                        DoctorListSingleSelectDialog.this.dismiss();
                    }
                });
        // The adapter starts empty. The loader started next delivers the user cursor through
        // onLoadFinished, with this dialog as its callback.
        recDoctorList.setAdapter(cursorRecyclerAdapter);
        // Invoke Loader Manager
        mActivityContext.getLoaderManager().initLoader(CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING, null, this);
    }

    /**
     * Method to store and publish report as a message in database
     */
    private void storeAndPublishReportAsMediaMessage(long mediaId, String toDeviceId) {
        // Everything below depends on the resolver; if it is missing, nothing is inserted, updated
        // or tracked.
        ContentResolver contentResolver = mActivityContext.getContentResolver();
        if (contentResolver == null) {
            Log.e(TAG, "ContentResolver not initialized. Did you forget to call init?");
            return;
        }

        // Insert the chat message into DB
        ContentValues contentValueChat = new ContentValues();
        // put device and from device ID's
        contentValueChat.put("device_id", toDeviceId);
        // 1 marks the row as sent by this user rather than received.
        contentValueChat.put("from_me", 1);
        // put message packet type
        contentValueChat.put("message_type",
                MDContract.ChatEntry.MESSAGE_TYPE_MEDIA);
        // Insert timestamp of message
        long timestamp = ((MDApplication) mAppContext).getCurrentTimeWithDiff();
        // One timestamp is used for both message times, for the first-of-the-day check and for
        // last_message_at, so all of them agree.
        contentValueChat.put("actual_timestamp", timestamp);
        contentValueChat.put("received_at_timestamp", timestamp);
        // Marked not synced on both channels, so the later syncNonSyncedMsgsWithServer call picks
        // this row up.
        contentValueChat.put("message_sync_status",
                MDContract.ChatEntry.MESSAGE_SYNC_STATUS_NOT_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL);
        // Check if this is the first entry of the day from the specified handle
        contentValueChat.put(
                "first_message_of_the_day",
                DBUtils.getInstance().isFirstChatEntryOfTheDayForDeviceId(timestamp,
                        toDeviceId)
                        ? 1
                        : 0);

        // The media id links the chat row to the shared report. The first-of-the-day flag just
        // above is computed before this row is inserted.
        contentValueChat.put("media_id", mediaId);

        contentResolver.insert(MDContract.ChatEntry.CONTENT_URI, contentValueChat);

        // Update "last message at" timestamp of this user in database UserEntry
        String whereUser = "device_id=?";
        // The same device_id selection is used both for the last_message_at update and for the
        // user lookup below.
        String[] selectionArgs = new String[]{
                toDeviceId
        };
        // Raising last_message_at moves this doctor to the top of the list, because the loader
        // orders rows by that column, newest first.
        ContentValues contentValuesPeople = new ContentValues();
        contentValuesPeople.put("last_message_at", timestamp);
        contentResolver.update(MDContract.UserEntry.CONTENT_URI, contentValuesPeople, whereUser,
                selectionArgs);

        /* Upload MixPanel event */
        String[] projectionUserTable = {
                "name",
                "phone_no"
        };

        // Get user details for the given toDeviceId
        Cursor cursorUser = contentResolver.query(MDContract.UserEntry.CONTENT_URI, projectionUserTable, whereUser, new String[]{
                        toDeviceId
                }, null
        );

        // msg_sent is tracked only when both the user row and a report row with this media id and
        // is_report = 1 are found. In every other case the message is still stored, but no
        // analytics are sent.
        if (cursorUser != null) {
            if (cursorUser.moveToNext()) {

                // Reads the report's type, name, description and set item value, restricted to
                // report media with exactly this id.
                Cursor cursorMedia = contentResolver.query(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI,
                        new String[]{
                                "media_type",
                                "media_name",
                                "media_description",
                                "set_item_value"
                        },
                        "is_report = 1 AND medias._id = ?",
                        new String[]{
                                String.valueOf(mediaId)
                        }, null
                );

                if (cursorMedia != null) {
                    if (cursorMedia.moveToNext()) {
                        List<MixpanelProperty> mixpanelProperties = new ArrayList<>();

                        // Receiver name and number come from the first matching user row.
                        String receiverName = cursorUser.getString(cursorUser.getColumnIndex("name"));
                        String receiverNumber = cursorUser.getString(cursorUser.getColumnIndex("phone_no"));

                        // Message properties
                        mixpanelProperties.add(new MixpanelProperty("msg_medium",
                                "app",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("msg_flow",
                                "patient_to_doctor",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        // msg_type is always "image", while the actual MIME type is sent
                        // separately in mime_type.
                        mixpanelProperties.add(new MixpanelProperty("msg_type",
                                "image",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("mime_type",
                                cursorMedia.getString(cursorMedia.getColumnIndex("media_type")),
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                        // Patient properties
                        mixpanelProperties.add(new MixpanelProperty("sender_name",
                                AppPreferences.getInstance().getFirstName() + " " + AppPreferences
                                        .getInstance().getLastName(),
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("sender_number",
                                AppPreferences.getInstance().getMobile(),
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                        // Receiver properties
                        mixpanelProperties.add(new MixpanelProperty("receiver_name",
                                receiverName,
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("receiver_number",
                                receiverNumber,
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                        // Report Properties
                        mixpanelProperties.add(new MixpanelProperty("is_report",
                                true,
                                MixpanelProperty.DATATYPE_BOOLEAN,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("report_shared_from",
                                "add_reports",
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("report_name",
                                cursorMedia.getString(cursorMedia.getColumnIndex("media_name")),
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        mixpanelProperties.add(new MixpanelProperty("report_type",
                                cursorMedia.getString(cursorMedia.getColumnIndex("set_item_value")),
                                MixpanelProperty.DATATYPE_STRING,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));
                        // Only whether a description exists is sent, never its text: null or ""
                        // gives false, and "blood test" gives true.
                        String reportDescription = cursorMedia.getString(cursorMedia.getColumnIndex("media_description"));
                        mixpanelProperties.add(new MixpanelProperty("report_description",
                                (reportDescription != null && !reportDescription.isEmpty() ? true : false),
                                MixpanelProperty.DATATYPE_BOOLEAN,
                                MixpanelProperty.PROPERTY_TYPE_NORMAL));

                        // Track the event
                        MixPanelUtils.getInstance().trackEvent("msg_sent", mixpanelProperties);

                        // Increment user's report share count
                        List<MixpanelProperty> mixpanelPropertiesUser = new ArrayList<>();
                        // Property to increase number of messages by 1 (every time the user sends a message)
                        mixpanelPropertiesUser.add(new MixpanelProperty("msg_sent_to_doctor_count",
                                1,
                                MixpanelProperty.DATATYPE_INTEGER,
                                MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));

                        // Property to increase report share count by 1
                        mixpanelPropertiesUser.add(new MixpanelProperty("report_share_count",
                                1,
                                MixpanelProperty.DATATYPE_INTEGER,
                                MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));

                        // Both profile counters are incremented by 1 for each share that reaches
                        // this point.
                        MixPanelUtils.getInstance().setProfileProperties(mixpanelPropertiesUser);

                    }
                    // Closed inside its null check, whether or not a row was found.
                    cursorMedia.close();
                }
            }
            // Once this cursor is closed, the upload runs only when online; otherwise the row
            // stays marked not synced.
            cursorUser.close();
        }

        // Upload the message only when connected to the internet
        if (NetworkUtils.isConnectedToInternet(mAppContext)) {
            // Trigger PubnubManager to upload all non synced messages
            PubnubManager.getInstance().syncNonSyncedMsgsWithServer();
        }
    }

    /**
     * Loader callbacks to fetch the user list in background
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the sharing loader id gets a CursorLoader. It has no projection or selection, so it
        // returns every UserEntry row and column, ordered by last_message_at newest first. Any
        // other id gets null.
        switch (id) {
            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING:
                return new CursorLoader(
                        mActivityContext,
                        MDContract.UserEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        "last_message_at DESC"
                );
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new cursor replaces the adapter's current one. The adapter is attached again only
        // if the list lost it, since the constructor already attached it.
        switch (loader.getId()) {
            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING:
                cursorRecyclerAdapter.swapCursor(data);
                // Set Adapter for Recycler view
                if (recDoctorList.getAdapter() == null) {
                    recDoctorList.setAdapter(cursorRecyclerAdapter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each share builds a new dialog, so the loader it started ends when it is dismissed.
        mActivityContext.getLoaderManager().destroyLoader(CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor before the loader releases it, so the list never reads from
        // a closed cursor.
        switch (loader.getId()) {
            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER_FOR_REPORT_SHARING:
                cursorRecyclerAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }
}
