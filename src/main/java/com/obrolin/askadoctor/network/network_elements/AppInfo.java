/*
 * Holds the latest version and a force-update value as public String fields, so callers can bypass
 * the accessors; ForceUpdate is text, not a boolean, and any yes/no reading of it is left to the
 * caller.
 */
package com.obrolin.askadoctor.network.network_elements;

public class AppInfo {

    public String LatestVersion;
    public String ForceUpdate;

    public String getLatestVersion() {
        return LatestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        LatestVersion = latestVersion;
    }

    public String getForceUpdate() {
        return ForceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        ForceUpdate = forceUpdate;
    }
}
