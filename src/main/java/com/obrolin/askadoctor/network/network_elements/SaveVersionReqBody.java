/*
 * Wraps the app version as a boxed Float; the no-argument constructor leaves it null, so unboxing
 * the result of getAppVersion in that case throws NullPointerException.
 */
package com.obrolin.askadoctor.network.network_elements;

public class SaveVersionReqBody {

    Float AppVersion;

    public SaveVersionReqBody() {}
    public SaveVersionReqBody(Float appVersion) {
        AppVersion = appVersion;
    }

    public Float getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(Float appVersion) {
        AppVersion = appVersion;
    }
}
