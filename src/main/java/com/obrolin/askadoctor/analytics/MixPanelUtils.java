/*
 * Singleton that stands in for analytics by writing each event, profile update, identify and alias
 * call to the Android log at debug level.
 */
package com.obrolin.askadoctor.analytics;

import android.util.Log;

import java.util.List;

/**
 * Analytics entry point. The Mixpanel service can't be had here, so events and profile
 * properties go to the Android log.
 */
public class MixPanelUtils {
    private static final String TAG = MixPanelUtils.class.getSimpleName();

    private static MixPanelUtils mixPanelUtils;

    /**
     * Synchronized so two threads calling at once cannot build two instances.
     */
    public static synchronized MixPanelUtils getInstance() {
        if (mixPanelUtils == null) {
            mixPanelUtils = new MixPanelUtils();
        }
        return mixPanelUtils;
    }

    public void trackEvent(String event, List<MixpanelProperty> properties) {
        Log.d(TAG, "event " + event + describe(properties));
    }

    public void setProfileProperties(List<MixpanelProperty> properties) {
        Log.d(TAG, "profile" + describe(properties));
    }

    public void identify() {
        Log.d(TAG, "identify");
    }

    public void createAlias() {
        Log.d(TAG, "alias");
    }

    /**
     * Example: properties a=1 and b=2 give " a=1 b=2", so trackEvent logs "event X a=1 b=2"; a
     * null or empty list gives "".
     */
    private static String describe(List<MixpanelProperty> properties) {
        StringBuilder text = new StringBuilder();
        if (properties != null) {
            for (MixpanelProperty property : properties) {
                text.append(' ').append(property.getName()).append('=').append(property.getValue());
            }
        }
        return text.toString();
    }
}
