/*
 * Holds the application's label and version together with the device model and OS release. The
 * values are either given to the constructor, as when read from the store, or read from the
 * running system by fill. equals and hashCode cover these four values, so two instances from the
 * same app build on the same device compare equal.
 */
package com.sap.smp.client.usage.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

/**
 * The application and device that the usage data comes from.
 */
public class DeviceInfo {

    private String application;
    private String applicationVersion;
    private String model;
    private String version;

    /**
     * Leaves all four values null until fill is called.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String application, String applicationVersion, String model, String version) {
        this.application = application;
        this.applicationVersion = applicationVersion;
        this.model = model;
        this.version = version;
    }

    /** Reads the values of the running application and device. */
    public void fill(Context context) {
        PackageManager packageManager = context.getPackageManager();
        application = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
        try {
            applicationVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            applicationVersion = null;
        }
        model = Build.MODEL;
        version = Build.VERSION.RELEASE;
    }

    /**
     * Constant and not stored, so it takes no part in equals or hashCode.
     */
    public String getPlatform() {
        return "Android";
    }

    public String getApplication() {
        return application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo that = (DeviceInfo) other;
        // Objects.equals treats two nulls as equal, so two instances made by the no-argument
        // constructor match each other.
        return Objects.equals(application, that.application)
                && Objects.equals(applicationVersion, that.applicationVersion)
                && Objects.equals(model, that.model)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(application, applicationVersion, model, version);
    }
}
