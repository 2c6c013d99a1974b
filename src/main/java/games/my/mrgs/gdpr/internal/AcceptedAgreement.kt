/*
 * Holds a snapshot of an agreement the user accepted. ComplianceCenter.getAcceptedAgreement builds
 * it from stored values, exposes the hash only through GDPRHash, and toString prints every field.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class AcceptedAgreement(
    override val version: Int,
    override val date: Long,
    override val isAdvertisingAccepted: Boolean,
    override val publisher: String,
    private val hash: String
) : MRGSGDPRAcceptedAgreement {

    /**
     * The hash is stored privately and reachable only through this getter, so toString also reads
     * it through GDPRHash.
     */
    override val GDPRHash: String
        get() = hash

    override fun toString(): String = buildString {
        append("AcceptedAgreement(version=")
            .append(version)
            .append(", date=")
            .append(date)
            .append(", isAdvertisingAccepted=")
            .append(isAdvertisingAccepted)
            .append(", publisher='")
            .append(publisher)
            .append("', hash='")
            .append(GDPRHash)
            .append("')")
    }
}
