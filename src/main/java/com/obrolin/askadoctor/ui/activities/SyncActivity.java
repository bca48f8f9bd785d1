/*
 * Downloads the user's reports and linked doctors into the local content provider, then shows
 * progress while each doctor's chat history is fetched, opening HomeActivity at 100%. onCreate
 * either resumes an interrupted sync, starts a new one, or closes when offline. A new sync chains
 * getAllReports, a bulk insert into the media table, getMyDoctor, and a background store of the
 * doctors. Progress arrives through the shared "fetched_history_position" preference, which this
 * activity only reads and listens for while resumed. totalDoctors is shared between the network
 * callbacks and the listener, and "fetched_history_status" is set to "fetched" once loading
 * finishes.
 */
package com.obrolin.askadoctor.ui.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.GetAllDocumentsResponseBody;
import com.obrolin.askadoctor.network.network_elements.LinkedUser;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.elements.NumberProgressBar;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SyncActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String TAG = SyncActivity.class.getSimpleName();
    private Context mAppContext;
    private NumberProgressBar numberProgressBar;
    private SharedPreferences sharedPrefs;
    /**
     * Count of doctors whose history is being loaded; while it is 0 the preference listener
     * ignores every change.
     */
    private int totalDoctors;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        mAppContext = getApplicationContext();
        numberProgressBar = (NumberProgressBar)findViewById(R.id.sync_progress_bar);
        sharedPrefs = getSharedPreferences((String) null, Context.MODE_PRIVATE);
        // "in_progress" marks a sync that was started earlier. If it had stored doctors, only their
        // history fetch restarts, and totalDoctors counts them for the listener; reports and
        // doctors are not requested again. The status is written before any network call, so
        // SplashActivity routes back here until it becomes "fetched".
        if(sharedPrefs.getString("fetched_history_status", "").equals("in_progress")
                && (totalDoctors = storedUserCount()) > 0){
            DBUtils.getInstance().fetchAllUsersHistory();
        } else if(Checks.allKeysPresent() && NetworkUtils.isConnectedToInternet(this)) {
            sharedPrefs.edit().putString("fetched_history_status", "in_progress").apply();
            PubnubManager.getInstance().updateDropdownItemSet(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID);
            // Reports are requested first, and doctors are requested only after the reports have
            // been inserted.
            RestAPI.getBsAppService().getAllReports(AppPreferences.getInstance().getDeviceId(), AppPreferences
                    .getInstance().getAuthKey(), new Callback<List<GetAllDocumentsResponseBody>>() {
                @Override
                public void success(List<GetAllDocumentsResponseBody> getAllDocumentsResponseBodies, Response response) {
                    List<ContentValues> contentValuesReports = new ArrayList<>();
                    // Each document becomes one media row flagged is_report=1, with both download
                    // states set to not started. Files are not downloaded here, only recorded.
                    for(GetAllDocumentsResponseBody document : getAllDocumentsResponseBodies) {
                        ContentValues cvReport = new ContentValues();
                        cvReport.put("is_report", 1);
                        cvReport.put("media_uuid", document.getFileName());
                        cvReport.put("media_name", document.getHumanisedFileName());
                        cvReport.put("media_type", document.getMimeType());
                        cvReport.put("media_size", document.getSize());
                        cvReport.put("media_description", document.getNotes());
                        cvReport.put("report_type", document.getCategory());
                        cvReport.put("report_date",
                                Utils.timestamp(document.getRecordDate(), "yyyy-MM-dd'T'HH:mm:ss"));
                        cvReport.put("media_thumb_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);
                        cvReport.put("media_main_download_state", MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED);
                        cvReport.put("media_sync_status", MDContract.MediaEntry.MEDIA_SYNC_STATUS_ADDED_TO_REPORT);
                        contentValuesReports.add(cvReport);
                    }
                    // The array is sized to the list, so toArray fills it in place; an empty
                    // response inserts zero rows and still moves on to the doctors request.
                    ContentValues[] contentValues = new ContentValues[contentValuesReports.size()];
                    mAppContext.getContentResolver().bulkInsert(MDContract.MediaEntry.CONTENT_URI,
                            contentValuesReports.toArray(contentValues));
                    RestAPI.getBsAppService().getMyDoctor(AppPreferences.getInstance().getDeviceId(), AppPreferences
                            .getInstance().getAuthKey(), new Callback<LinkedUser>() {
                        @Override
                        public void success(LinkedUser linkedUser, Response response) {
                            // With no connections totalDoctors stays 0, so the listener never
                            // computes progress. The status is marked fetched and home opened here
                            // instead.
                            if (linkedUser.getConnections() != null && !linkedUser.getConnections().isEmpty()) {
                                totalDoctors = linkedUser.getConnections().size();
                            } else {
                                sharedPrefs.edit().putString("fetched_history_status",
                                        "fetched").apply();
                                startActivity(new Intent(SyncActivity.this, HomeActivity.class));
                                finish();
                            }
                            // Doctors are stored off the main thread. This also runs in the
                            // no-connections case, after the activity has already finished.
                            new AsyncTask<LinkedUser, Void, Void>(){

                                @Override
                                protected Void doInBackground(LinkedUser... linkedUsers) {
                                    DBUtils.getInstance().storePatientsOrDoctors(linkedUsers[0],
                                            MDContract.UserEntry.USER_TYPE_DOCTOR, false);
                                    return null;
                                }
                            }.execute(linkedUser);

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On either failure the status stays "in_progress" and the screen
                            // closes, so the next launch comes back here and, with no doctors
                            // stored, requests reports and doctors again.
                            Log.e(TAG, String.valueOf(error.getMessage()));
                            ToastMaker.throwGenericToast();
                            finish();
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, String.valueOf(error.getMessage()));
                    ToastMaker.throwGenericToast();
                    finish();
                }
            });
        } else {
            // Offline, or without a full session, nothing can be fetched: the screen closes instead
            // of waiting forever.
            ToastMaker.makeShortToast(R.string.error_message_no_network);
            finish();
        }
    }

    /**
     * Counts doctor or patient rows marked is_connected=1. A null cursor counts as 0, which sends
     * onCreate down the full-sync path instead of resuming.
     */
    private int storedUserCount() {
        Cursor users = getContentResolver().query(MDContract.UserEntry.CONTENT_URI, null, "is_connected=1", null, null);
        int count = users == null ? 0 : users.getCount();
        if (users != null) users.close();
        return count;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // The listener sees only changes made while it is registered, so the current value is
        // replayed at once to catch progress written while the screen was paused.
        onSharedPreferenceChanged(sharedPrefs, "fetched_history_position");
    }

    @Override
    protected void onPause() {
        super.onPause();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: " );
        // Removing the position when the screen is destroyed lets a later sync start from no
        // position rather than a stale one.
        sharedPrefs.edit().remove("fetched_history_position").apply();
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The stored position is the 0-based index of the last doctor whose history was loaded.
        // With 3 doctors, positions 0, 1 and 2 give round(33.3)=33, round(66.7)=67 and 100.
        if(key.equals("fetched_history_position") && totalDoctors > 0){
            int currentPosition = sharedPreferences.getInt("fetched_history_position", -1);
            Log.e(TAG, "onSharedPreferenceChanged: position "+currentPosition+" total "+totalDoctors);
            // The default -1 means no position has been written yet, so the bar is left unchanged.
            if(currentPosition > - 1) {
                int percentChatsLoaded =  Math.round((currentPosition + 1) * 100.0F / totalDoctors);
                numberProgressBar.setProgress(percentChatsLoaded);
                numberProgressBar.calculateDrawRectF();
                // At 100 the position is removed and the status set to "fetched" in one edit, so
                // SplashActivity stops routing back here.
                if(percentChatsLoaded == 100){
                    sharedPreferences.edit().remove("fetched_history_position")
                            .putString("fetched_history_status", "fetched").apply();
                    Intent i = new Intent(this, HomeActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task, if
                    // there is one, instead of stacking a new copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
            }
        }
    }
}
