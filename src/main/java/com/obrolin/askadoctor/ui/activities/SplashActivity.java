/*
 * Shows a full-screen splash, records app-open analytics, clears notifications and zeroes the
 * notification counters, then after two seconds decides where the app goes next. If
 * Checks.allKeysPresent() holds, the route is chosen from stored state: SyncActivity, PinActivity,
 * HomeActivity or ConfirmPinActivity. Otherwise startReg checks Play Services and registers a GCM
 * id in the background if none is stored. goToNextPage then fetches the referring doctor's profile
 * if needed and ends at LandingActivity. Registration can also be started by a "referrel_code"
 * dataset event, which arrives only while the activity is attached to MDApplication between
 * onResume and onPause.
 */
package com.obrolin.askadoctor.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;
import com.obrolin.askadoctor.interfaces.OutdatedResourceSubscriber;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.DoctorInfo;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.syleza.sdk.QG;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends AbstractActivity implements OutdatedResourceSubscriber{

    /**
     * Set by startReg before registerInBackground runs; the background task creates it from the
     * application context only if it is still null.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Application context, cast to MDApplication for attach and dettach and used to start
     * LandingActivity.
     */
    private Context context;
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Request code given to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set only after Play Services are confirmed, so a failed check leaves later calls free to
     * retry.
     */
    private boolean regStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        context = getApplicationContext();

        List<MixpanelProperty> mixpanelProperties = new ArrayList<>();
        // Read before setFirstTimeAppOpened further down, so this event still reports true on the
        // very first open.
        mixpanelProperties.add(new MixpanelProperty("first_time", AppPreferences.getInstance()
                .isFirstTimeAppOpen(), MixpanelProperty.DATATYPE_BOOLEAN, MixpanelProperty.PROPERTY_TYPE_SUPER));
        mixpanelProperties.add(new MixpanelProperty("referrer_code", AppPreferences.getInstance()
                .getInstallReferrer(), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
        mixpanelProperties.add(new MixpanelProperty("app_type", "patient", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_SUPER));
        MixPanelUtils.getInstance().trackEvent("app_opened", mixpanelProperties);

        //Setting persistent mixpanel profile propeties
        mixpanelProperties.clear();
        if (AppPreferences.getInstance().isFirstTimeAppOpen()) {
            // Only the first open records first_open_time, as a UTC timestamp with seconds and no
            // zone suffix.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mixpanelProperties.add(new MixpanelProperty("first_open_time", df.format(new Date()
                    .getTime()), MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
            AppPreferences.getInstance().setFirstTimeAppOpened();
        }
        mixpanelProperties.add(new MixpanelProperty("app_open_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
        mixpanelProperties.add(new MixpanelProperty("user_type", "patient", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_PROFILE_NORMAL));
        MixPanelUtils.getInstance().setProfileProperties(mixpanelProperties);

        NotificationUtils.getInstance().dismissNotifications();

        // The null-named private preferences file is the same one SyncActivity opens, so the
        // "fetched_history_status" it writes is read here.
        final SharedPreferences sharedPreferences = getSharedPreferences((String) null, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("invite_accepted_notification", 0).putInt("invite_notification_count", 0)
                .putInt("payment_cancelled_count", 0).putInt("payment_notification_count", 0).apply();

        Handler handler = new Handler();
        // Runs on this thread's Handler two seconds after onCreate; the route is chosen only then,
        // not at creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back, or a route already taken, finished the splash: nothing more opens.
                if (isFinishing()) return;
                Log.i(TAG, "Handler finished for splash");
                // An unfinished sync is checked first, so a device whose history fetch was
                // interrupted returns to SyncActivity before any PIN screen.
                if (Checks.allKeysPresent()) {
                    if(sharedPreferences.getString("fetched_history_status", "")
                            .equals("in_progress")){
                        Intent i = new Intent(SplashActivity.this, SyncActivity.class);
                        startActivity(i);
                    } else if(AppPreferences.getInstance().getPASSWORD().isEmpty()){
                        Intent i = new Intent(SplashActivity.this, PinActivity.class);
                        startActivity(i);
                    } else if(AppPreferences.getInstance().getPASSWORD()
                            .equals("cancelled")){
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        // The notification flag and bundle are forwarded only on the Home and
                        // ConfirmPin routes, and the bundle is copied only when the flag is true.
                        boolean isFromNotification = getIntent().getBooleanExtra("intent_from_notification",false);
                        intent.putExtra("intent_from_notification", isFromNotification);
                        if(isFromNotification){
                            intent.putExtra("bundle_from_notification",
                                    getIntent().getBundleExtra("bundle_from_notification"));
                        }
                        startActivity(intent);
                    } else{
                        Intent i = new Intent(SplashActivity.this, ConfirmPinActivity.class);
                        boolean isFromNotification = getIntent().getBooleanExtra("intent_from_notification",false);
                        i.putExtra("intent_from_notification",isFromNotification);
                        if(isFromNotification){
                            i.putExtra("bundle_from_notification",
                                    getIntent().getBundleExtra("bundle_from_notification"));
                        }
                        startActivity(i);
                    }
                    // The fade is applied right after startActivity, and the splash finishes only
                    // on this branch; on the registration path it stays open until goToNextPage or
                    // fetchDocInfo finishes it.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    startReg();
                }
            }
        }, 2000);
        Log.i(TAG, "Handler started for splash");
    }

    @Override
    protected void onResume() {
        // The boolean is ignored here, but a failed check still shows the recovery dialog or
        // finishes an unsupported device each time the screen resumes.
        checkPlayServices();
        ((MDApplication) context).attach(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MDApplication) context).dettach(this);
    }

    private void startReg() {
        // The two-second handler and a referral event can both get here: registration runs once.
        if (regStarted) return;
        // If Play Services are missing, nothing navigates onward; a later call, such as a referral
        // event, can retry.
        if (checkPlayServices()) {
            regStarted = true;
            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty stored GCM id triggers registration; a stored one skips straight to
            // navigation.
            if (AppPreferences.getInstance().getGcmId().equals("")) {
                registerInBackground();
            } else {
                goToNextPage();
            }
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Both the recoverable case, which shows a dialog, and the unrecoverable case, which
        // finishes the activity, return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerInBackground() {
        // register is a blocking network call, so it runs in doInBackground. On IOException no id
        // is saved, but onPostExecute still calls goToNextPage. Navigation continues with an empty
        // id, and the next launch tries to register again.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    String gcmId = gcm.register("YOUR_GCM_SENDER_ID");
                    AppPreferences.getInstance().setGcmId(gcmId);
                } catch (IOException e) {
                    Log.e("Exception", String.valueOf(e.getMessage()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                goToNextPage();
            }
        };
        task.execute();
    }

    /**
     * A referrer other than "organic" whose doctor info has not been fetched leads to
     * fetchDocInfo; every other case opens LandingActivity at once.
     */
    public void goToNextPage() {
        Log.e("gcm_id", AppPreferences.getInstance().getGcmId());
        if (!AppPreferences.getInstance().isReferrerDocInfoFetched() && !AppPreferences
                .getInstance().getInstallReferrer().equals("organic")) {
            fetchDocInfo();
        } else {
            startActivity(new Intent(context, LandingActivity.class));
            finish();
        }
    }


    public void fetchDocInfo() {
        Log.e(TAG, "Referrer code is " + AppPreferences.getInstance().getInstallReferrer());
        // On success the name, location and speciality are always stored, but the fetched flag is
        // set only when image data is non-empty. A profile without an image is therefore requested
        // again the next time goToNextPage runs. On failure the referrer is overwritten with
        // "organic", which stops further fetches. Both paths end at LandingActivity.
        RestAPI.getBsAppService().getDoctorPublicProfile(AppPreferences.getInstance()
                .getInstallReferrer(), new Callback<DoctorInfo>() {
            @Override
            public void success(DoctorInfo doctorInfo, Response response) {
                AppPreferences.getInstance().setMyFirstDoctorName(doctorInfo.getName());
                AppPreferences.getInstance().setMyFirstDoctorCity(doctorInfo.getLocation());
                AppPreferences.getInstance().setMyFirstDoctorSpeciality(doctorInfo.getSpeciality());
                if (doctorInfo.getImageData() != null && !doctorInfo.getImageData().equals("")) {
                    AppPreferences.getInstance().setMyFirstDoctorFace(doctorInfo.getImageData());
                    AppPreferences.getInstance().setReferrerDocInfoFetched(true);
                } else {
                    Log.e(TAG, "Doctor image data is " + doctorInfo.getImageData() + " for referrel code "
                            + AppPreferences.getInstance().getInstallReferrer() + " and doctor name "
                            + doctorInfo.getName());
                    AppPreferences.getInstance().setMyFirstDoctorFace("");
                }
                startActivity(new Intent(context, LandingActivity.class));
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                AppPreferences.getInstance().saveReferrer("organic");
                startActivity(new Intent(context, LandingActivity.class));
                finish();
            }
        });
    }


    @Override
    public void onDatasetChanged(String resource) {
        // Only the "referrel_code" resource matters. The call is posted to the UI thread because
        // startReg may show a dialog and start an AsyncTask.
        if(resource.equals("referrel_code")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Notifying UI about referral code received event");
                    startReg();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        QG qg = QG.getInstance();
        qg.onStart(getApplicationContext(), "YOUR_QG_APP_ID", "YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onStop() {
        super.onStop();
        QG qg = QG.getInstance();
        qg.onStop();
    }
}
