/*
 * Turns the remote configuration JSON into one immutable object. Scalar fields are read with
 * defaults when their keys are missing, and the showcase, ironsource and ironsource-adapter
 * objects are handed to their own parsers when present. The whole source is also kept as a string
 * so it can be written out and logged. Instances are made only through from(), and nothing changes
 * after construction.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class MRGSConfig {

    /**
     * Defaults used when gdprDate or gdprVersion is missing or not numeric; billingVersion falls
     * back to DEFAULT_BILLING_CODE_BASE, which is not 2, so new billing stays off by default.
     */
    public static final long DEFAULT_GDPR_DATE = 1591736400L;
    public static final int DEFAULT_GDPR_VERSION = 1591736400;
    public static final int DEFAULT_BILLING_CODE_BASE = 1;

    private final static String J_BUNDLE_ID = "bundleId";
    private final static String J_EXTERN_ID = "externId";
    private final static String J_GDPR_DATE = "gdprDate";
    private final static String J_GDPR_VERSION = "gdprVersion";
    private final static String J_MY_GAMES_LOCALE = "mygamesLocale";
    private final static String J_PLATFORM_NUM = "platformNum";
    private final static String J_PLATFORM_TITLE = "platformTitle";
    private final static String J_TEST_PROJECT = "testProject";
    private static final String J_BILLING_VERSION = "billingVersion";
    private final static String J_AF_AD_REVENUE_REPORTING_ENABLED = "afAdRevenueReportingEnabled";
    private final static String J_SHOWCASE = "showcase";
    private final static String J_IRON_SOURCE = "ironsource";
    private static final String J_IRON_SOURCE_ADAPTER = "ironsource-adapter";
    private static final String J_DISABLE_AUTO_TRACKING = "disableAutotracking";

    private final String bundleId;
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;
    @Nullable
    private final ShowcaseConfig showcaseConfig;
    @Nullable
    private final IronSourceConfig ironSourceConfig;
    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;
    private final boolean autotrackingDisabled;
    /**
     * Serialized form of the whole source object, nested sections included.
     */
    private final String originalJson;

    private MRGSConfig(@NonNull JSONObject src) {
        // A missing bundleId, externId or platformTitle becomes an empty string rather than null.
        bundleId = src.optString(J_BUNDLE_ID);
        externId = src.optString(J_EXTERN_ID);
        gdprDate = src.optLong(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = src.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Integer flags follow different rules: mygamesLocale is on only for exactly 1, while
        // disableAutotracking below is on for any non-zero value, so 2 or -1 disable tracking but
        // would not enable the locale.
        shouldUseLocaleForMyGames = src.optInt(J_MY_GAMES_LOCALE) == 1;
        platformNum = src.optInt(J_PLATFORM_NUM);
        platformTitle = src.optString(J_PLATFORM_TITLE);
        // Boolean keys accept true or the string "true"; anything else, including the integer 1,
        // gives false.
        isTestProject = src.optBoolean(J_TEST_PROJECT);
        // Only billingVersion 2 turns new billing on; a missing key reads as 1, and a value of 3
        // also leaves it off.
        isNewBillingAvailable = src.optInt(J_BILLING_VERSION, DEFAULT_BILLING_CODE_BASE) == 2;
        isAfAdRevenueReportingEnabled = src.optBoolean(J_AF_AD_REVENUE_REPORTING_ENABLED);

        JSONObject jsonShowcase = src.optJSONObject(J_SHOWCASE);
        // Each nested section is parsed only when its key holds a JSON object; otherwise the field
        // stays null and its getter returns null, so callers must check before use.
        showcaseConfig = jsonShowcase != null ? ShowcaseConfig.from(jsonShowcase) : null;

        JSONObject jsonIronSource = src.optJSONObject(J_IRON_SOURCE);
        ironSourceConfig = jsonIronSource != null ? IronSourceConfig.from(jsonIronSource) : null;

        JSONObject jsonIronSourceAdapter = src.optJSONObject(J_IRON_SOURCE_ADAPTER);
        ironSourceAdapterConfig = (jsonIronSourceAdapter != null) ? IronSourceAdapterConfig.from(jsonIronSourceAdapter) : null;

        autotrackingDisabled = src.optInt(J_DISABLE_AUTO_TRACKING) != 0;

        // Captured from the unmodified source, so it holds the input exactly as received,
        // including keys this class does not read.
        originalJson = src.toString();
    }

    @NonNull
    public static MRGSConfig from(@NonNull JSONObject src) {
        return new MRGSConfig(src);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public long getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    @Nullable
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    /**
     * RemoteConfigImpl encodes this string and writes it to disk, and also logs it after an
     * update.
     */
    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return isAfAdRevenueReportingEnabled;
    }

    public boolean isAutoTrackingDisabled() {
        return autotrackingDisabled;
    }

    public boolean isNewBillingAvailable() {
        return isNewBillingAvailable;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes originalJson, so the output shows every value once as a field and again inside
        // the raw JSON.
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled +
                ", originalJson='" + originalJson + '\'' +
                ", showcaseConfig=" + showcaseConfig +
                ", ironSourceConfig=" + ironSourceConfig +
                ", ironSourceAdapterConfig=" + ironSourceAdapterConfig +
                ", autotrackingDisabled=" + autotrackingDisabled +
                '}';
    }
}
