/*
 * A read-only view of the stored acceptance, returned by MRGSGDPR.getAcceptedAgreement and inside
 * show results.
 */
package games.my.mrgs.gdpr

/**
 * The agreement the user accepted last, with the advertising choice made on the page.
 */
interface MRGSGDPRAcceptedAgreement {
    val version: Int
    val date: Long
    val isAdvertisingAccepted: Boolean
    val publisher: String
    val GDPRHash: String
}
