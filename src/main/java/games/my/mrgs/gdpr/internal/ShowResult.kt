/*
 * Implements the show-result interface by pairing the outcome reason with the accepted agreement.
 * The agreement defaults to null when none was accepted.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowResult(
    override val reason: MRGSGDRPShowResult.Reason,
    private val agreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {

    override fun getAcceptedAgreement(): MRGSGDPRAcceptedAgreement? {
        return agreement
    }

    override fun toString(): String {
        return "ShowResult(reason=$reason, agreement=$agreement)"
    }
}
