/*
 * Base for each module's part of the report. The check combines getIntegrationResult and
 * getRecommendations, and adds getSettingsInfo only for subclasses that override hasSettings.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A module's part of the integration report. Subclasses need a no-argument constructor, because
 * MRGSIntegrationCheck.getDiagnosticInfo creates them by reflection.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class DiagnosticInfo {

    /**
     * Lines for the results section; empty adds nothing.
     */
    @NonNull
    public abstract String getIntegrationResult();

    /**
     * Recommendations; any non-empty text makes the check FAILED.
     */
    @NonNull
    public abstract String getRecommendations();

    /**
     * Defaults to no settings section, so a subclass with settings overrides both this and
     * getSettingsInfo.
     */
    public boolean hasSettings() {
        return false;
    }

    /**
     * Read only when hasSettings is true.
     */
    @NonNull
    public String getSettingsInfo() {
        return "";
    }
}
