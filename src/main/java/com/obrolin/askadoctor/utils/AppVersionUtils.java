/*
 * Decides whether the app must or can update by comparing the app version 4.5, written as a
 * literal, against version strings fetched from the server. getUpdatedAppInfo requests the app
 * info, stores the forced and the latest version in a separate preferences file, and then runs the
 * forced-upgrade check. isForceUpgradeRequired and isUpdatedVersionAvailable read those stored
 * strings at any later time. Both return false until a version has been stored, and both use
 * isVersionGraterThanAppVersion for the part-by-part numeric comparison.
 */
package com.obrolin.askadoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.network.network_elements.AppInfo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppVersionUtils {

    private static final String TAG = AppVersionUtils.class.getSimpleName();

    /**
     * Returns true only when the given version is numerically newer than 4.5. For example, "4.10"
     * gives true because 5 < 10, "4.5" gives false because every part ties, and "0" returns false
     * without parsing.
     */
    public static boolean isVersionGraterThanAppVersion(String lastUpdatedForceUpgradeVersion) {
        boolean isModuleRequireUpdate = false;
        if(!lastUpdatedForceUpgradeVersion.equals("0")) {
            String[] versionSplitString = "4.5".split("\\.");
            String[] lastForceUpgradeSplitString = lastUpdatedForceUpgradeVersion.split("\\.");

            int stringLength;
            // The loop covers the longer of the two part lists.
            if(versionSplitString.length < lastForceUpgradeSplitString.length) {
                stringLength = lastForceUpgradeSplitString.length;
            } else {
                stringLength = versionSplitString.length;
            }

            try {
                for(int i = 0; i < stringLength; i++) {
                    // A part that one version lacks counts as 0, so 4.5.1 is newer than 4.5
                    int versionPart = i < versionSplitString.length ? Integer.parseInt(versionSplitString[i]) : 0;
                    int lastForceUpgradePart = i < lastForceUpgradeSplitString.length ? Integer.parseInt(lastForceUpgradeSplitString[i]) : 0;
                    if(versionPart > lastForceUpgradePart) {
                        isModuleRequireUpdate = false;
                        break;
                    } else if(versionPart < lastForceUpgradePart){
                        isModuleRequireUpdate = true;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric part such as "4.x" throws before any assignment, so the method
                // returns false.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return isModuleRequireUpdate;
    }

    public static void getUpdatedAppInfo(final Context context) {
        RestAPI.getBsAppService().getAppInfo(new Callback<AppInfo>() {
            @Override
            public void success(AppInfo appInfo, Response response) {
                try {
                    // The check methods below read this same file name and these same keys, so all
                    // three must stay in step.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("last_updated_force_upgrade_version", appInfo.getForceUpdate()).apply();
                    sharedPreferences.edit().putString("last_updated_available_version", appInfo.getLatestVersion()).apply();

                    // The available-update check runs only when no forced upgrade applies.
                    if(!isForceUpgradeRequired(context)){
                        isUpdatedVersionAvailable(context);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }


    public static boolean isForceUpgradeRequired(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE);
        String lastForceupdateAppVersion = sharedPreferences.getString("last_updated_force_upgrade_version", "");
        // An empty stored value means no successful fetch yet, and gives false without any
        // parsing.
        boolean isForceUpgradeRequired = (!lastForceupdateAppVersion.isEmpty() && isVersionGraterThanAppVersion(lastForceupdateAppVersion));

        return isForceUpgradeRequired;
    }

    public static boolean isUpdatedVersionAvailable(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE);
        String lastUpdateVersion = sharedPreferences.getString("last_updated_available_version", "");
        // An empty value gives false, just as in the forced-upgrade check.
        boolean isUpdateAvailable = (!lastUpdateVersion.isEmpty() && isVersionGraterThanAppVersion(lastUpdateVersion));

        return isUpdateAvailable;
    }
}
