/*
 * Wraps a compliance JSON object and reads each field once, at construction, into typed
 * properties. It keeps the source object so that it can be stored and parsed again later.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ComplianceInfo(val originalJson: JSONObject) {

    /**
     * optString yields an empty string, not null, when the key is absent.
     */
    val country: String = originalJson.optString("country")
    val city: String = originalJson.optString("city")

    /**
     * Each flag is true only for a positive integer. A missing key, 0 or a negative value reads as
     * false.
     */
    val isUnderGDPR: Boolean = originalJson.optInt("showGDPR", 0) > 0
    val isUnderPIPA: Boolean = originalJson.optInt("showPIPA", 0) > 0
    val isUnderCCPA: Boolean = originalJson.optInt("showCCPA", 0) > 0
    val isUnderCOPPA: Boolean = originalJson.optInt("showCOPPA", 0) > 0

    /**
     * Defaults to 1 when the version is missing, matching the default VersionHandler uses for the
     * stored server version.
     */
    val agreementVersion: Int = originalJson.optInt("gdprVersion", 1)
    val agreementTime: Long = originalJson.optLong("gdprDate", 0)
    val publisher: String = originalJson.optString("newPublisher")

    val publisherAgreementVersion: Int = originalJson.optInt("changingGdprVersion", 0)

    override fun toString(): String {
        return "ComplianceInfo(" +
                "country=$country, " +
                "city=$city, " +
                "isUnderGDPR=$isUnderGDPR, " +
                "isUnderPIPA=$isUnderPIPA, " +
                "isUnderCCPA=$isUnderCCPA, " +
                "isUnderCOPPA=$isUnderCOPPA, " +
                "agreementVersion=$agreementVersion, " +
                "agreementTime=$agreementTime, " +
                "publisher='$publisher', " +
                "publisherAgreementVersion=$publisherAgreementVersion)"
    }
}
