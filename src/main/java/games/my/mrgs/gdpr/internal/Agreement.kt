/*
 * Wraps a ComplianceInfo as the public agreement view, with each getter reading from it on every
 * access. ComplianceCenter.getAgreement builds one and passes an empty-JSON ComplianceInfo when no
 * info is available.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class Agreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    override val version: Int
        get() = compliance.agreementVersion

    override val date: Long
        get() = compliance.agreementTime

    override val publisher: String
        get() = compliance.publisher

    /**
     * PIPA is checked first, so info flagged under both PIPA and GDPR reports PIPA; info with
     * neither flag reports NONE.
     */
    override val regulation: MRGSGDPRRegulation
        get() = when {
            compliance.isUnderPIPA -> MRGSGDPRRegulation.PIPA
            compliance.isUnderGDPR -> MRGSGDPRRegulation.GDPR
            else -> MRGSGDPRRegulation.NONE
        }

    override fun toString(): String {
        return buildString {
            append("Agreement(")
            append("version=").append(compliance.agreementVersion).append(", ")
            append("date=").append(compliance.agreementTime).append(", ")
            append("publisher='").append(compliance.publisher).append("', ")
            append("regulation=").append(regulation)
            append(")")
        }
    }

}
