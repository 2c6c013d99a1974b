/*
 * Mutable holder of the settings MRGService reads at start: the platform is fixed by the
 * constructor, and every other value is set through a setter, keeping its default when not set.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;

/**
 * Initialization params of MRGService. Values not set here may come from MRGService.xml.
 */
public final class MRGServiceParams {
    @NonNull
    private final MRGSPlatform platform;
    /**
     * debuggable, testDevice and userAnonymizationEnabled all start false.
     */
    private boolean debuggable;
    private boolean testDevice;
    /**
     * Defaults to true, unlike the other flags, so crash reporting stays on unless the game turns
     * it off.
     */
    private boolean crashReportEnabled = true;
    private boolean userAnonymizationEnabled;
    @Nullable
    private MRGSAppsFlyerParams appsFlyerParams;

    /**
     * platform cannot change after construction; there is no setter for it.
     */
    public MRGServiceParams(@NonNull MRGSPlatform platform) {
        this.platform = platform;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    public boolean isUserAnonymizationEnabled() {
        return userAnonymizationEnabled;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        this.userAnonymizationEnabled = userAnonymizationEnabled;
    }

    /**
     * AppsFlyer settings; without them AppsFlyer is not started.
     */
    @Nullable
    public MRGSAppsFlyerParams getAppsFlyerParams() {
        return appsFlyerParams;
    }

    public void setAppsFlyerParams(@Nullable MRGSAppsFlyerParams appsFlyerParams) {
        this.appsFlyerParams = appsFlyerParams;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every flag but leaves out appsFlyerParams, so the AppsFlyer dev key never appears
        // when the params are printed.
        return "MRGServiceParams{platform=" + platform + ", debuggable=" + debuggable + ", testDevice=" + testDevice
                + ", crashReportEnabled=" + crashReportEnabled + ", userAnonymizationEnabled=" + userAnonymizationEnabled + "}";
    }
}
