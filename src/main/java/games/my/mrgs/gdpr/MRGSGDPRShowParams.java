/*
 * A mutable settings holder passed to showAgreementIfNeed. It holds the page file overrides for
 * each case, the advertising flag, the background color, link handling and a list of
 * localizations. Nothing is checked when a value is set.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * How the agreement is shown. A page file left empty falls back to the bundled asset for its case
 * (mrgsgdpr.html, mrgsgdpr_advertising.html, mrgsgdpr_update.html,
 * mrgsgdpr_update_advertising.html, mrgsgdpr_publisher_update.html, mrgspipa_advertising.html).
 */
public final class MRGSGDPRShowParams {
    @Nullable
    private String initialAgreementFile;
    @Nullable
    private String updateAgreementFile;
    @Nullable
    private String publisherUpdateFile;
    @Nullable
    private String pipaInitialAgreementFile;
    private boolean withAdvertising;
    @ColorInt
    private int backgroundColor = Color.WHITE;
    /**
     * False by default, so links go to the browser unless this is enabled.
     */
    private boolean externalLinksInWebViewAllowed;
    /**
     * Final, but getLocalizations exposes it as is. Adding two entries for the same language keeps
     * both.
     */
    @NonNull
    private final List<MRGSGDPRLocalization> localizations = new ArrayList<>();

    @Nullable
    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(@Nullable String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    @Nullable
    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(@Nullable String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    @Nullable
    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(@Nullable String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    @Nullable
    public String getPipaInitialAgreementFile() {
        return pipaInitialAgreementFile;
    }

    public void setPipaInitialAgreementFile(@Nullable String pipaInitialAgreementFile) {
        this.pipaInitialAgreementFile = pipaInitialAgreementFile;
    }

    /**
     * Whether the page also asks for the advertising (contact) consent.
     */
    public boolean withAdvertising() {
        return withAdvertising;
    }

    public void setWithAdvertising(boolean withAdvertising) {
        this.withAdvertising = withAdvertising;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Links on the page open in the SDK's own web view instead of the browser.
     */
    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    public void setExternalLinksInWebViewAllowed(boolean externalLinksInWebViewAllowed) {
        this.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
    }

    /**
     * The page takes the localization of the device's language (language-country, then language,
     * then "en"); with none, the page keeps its own texts.
     */
    public void addLocalization(@NonNull MRGSGDPRLocalization localization) {
        // Entries are neither deduplicated nor checked, and the order of addition is kept.
        localizations.add(localization);
    }

    @NonNull
    public List<MRGSGDPRLocalization> getLocalizations() {
        // Returns the live list, not a copy, so changes through it change these params.
        return localizations;
    }
}
