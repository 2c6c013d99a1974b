/*
 * Keeps the CCPA state for the SDK: a user preference (0 or 1) and an is-under-CCPA flag, both
 * held in the preferences of a CcpaState, plus a PrivacyMediator that is told to block or allow
 * data sharing. start creates one shared instance from the first Activity, and the constructor
 * applies the stored preference to the mediator at once. Each start call with a known app id asks
 * GDPR.checkCompliance until a non-null answer arrives, and onComplianceChanged writes that
 * answer's CCPA flag. reset clears the stored values and applies the mediator again.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ccpa.CcpaState;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSCCPAImpl extends MRGSCCPA {
    /**
     * Null until the first start call; volatile so the unlocked read in start sees an instance
     * fully built inside the lock.
     */
    @Nullable private static volatile MRGSCCPAImpl instance;

    @NonNull private final CcpaState state;
    @NonNull private final PrivacyMediator mediator;

    /**
     * Set only by onComplianceChanged on a non-null result and never cleared in this class, so
     * after one answer fetchComplianceIfNeeded stops asking.
     */
    private volatile boolean isComplianceChecked = false;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        state = new CcpaState(activity);
        mediator = new PrivacyMediator(activity);

        updateMediator(activity);
    }

    @Nullable
    public static MRGSCCPAImpl getInstance() {
        return instance;
    }

    /**
     * Called by the SDK start with its Activity and for each Activity it sees: the first one
     * creates the instance, and the compliance is asked until it has answered.
     */
    public static void start(@NonNull Activity activity) {
        MRGSCCPAImpl ccpa = instance;
        if (ccpa == null) {
            synchronized (MRGSCCPAImpl.class) {
                if (instance == null) {
                    instance = new MRGSCCPAImpl(activity);
                }
                ccpa = instance;
            }
        }
        // Without an app id no compliance request is made, but the instance is still created.
        String appId = MRGSApplication.getInstance().getAppId();
        if (appId != null) {
            ccpa.fetchComplianceIfNeeded(activity.getApplicationContext(), appId);
        }
    }

    @Override
    public void setCCPAUserPreference(int ccpaUserPreference) {
        // Values outside the 0..1 range fall back to the default preference
        if (ccpaUserPreference < 0 || ccpaUserPreference > 1) {
            ccpaUserPreference = 0;
        }

        state.preferences().edit().putInt("ccpa_user_preference", ccpaUserPreference).apply();
    }

    @Override
    public int getCCPAUserPreference() {
        // 0 when nothing is stored, as after reset.
        return state.preferences().getInt("ccpa_user_preference", 0);
    }

    @Override
    public boolean isUnderCCPA() {
        return state.preferences().getBoolean("is_under_ccpa", false);
    }

    public void reset(@NonNull Context context) {
        // The flag is kept through the clear, so updateMediator still allows what preference 1 blocked
        boolean disabled = state.preferences().getBoolean("has_disabled_external_sdks", false);
        state.preferences().edit().clear().putBoolean("has_disabled_external_sdks", disabled).apply();
        updateMediator(context);
    }

    /**
     * A null result is ignored and leaves isComplianceChecked false, so the next
     * fetchComplianceIfNeeded call asks again.
     */
    private void onComplianceChanged(@Nullable ComplianceInfo info) {
        if (info != null) {
            isComplianceChecked = true;

            Log.d("MRGSGDPR", "isUnderCCPA: " + info.isUnderCCPA());
            state.preferences().edit().putBoolean("is_under_ccpa", info.isUnderCCPA()).apply();
        }
    }

    /**
     * Only the constructor and reset call this; setCCPAUserPreference only stores the value.
     * Preference 1 blocks sharing and records that it did; any other value re-allows sharing only
     * if a block was recorded, so a fresh install with preference 0 leaves the mediator untouched.
     */
    private void updateMediator(@NonNull Context context) {
        if (getCCPAUserPreference() == 1) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");

            state.preferences().edit().putBoolean("has_disabled_external_sdks", true).apply();
            mediator.preventShareData(context);

        } else if (state.preferences().getBoolean("has_disabled_external_sdks", false)) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");

            state.preferences().edit().putBoolean("has_disabled_external_sdks", false).apply();
            mediator.allowShareData(context);
        }
    }

    public void fetchComplianceIfNeeded(@NonNull Context context, @NonNull String appId) {
        if (!isComplianceChecked) {
            ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, appId, info -> onComplianceChanged(info));

        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }
}
