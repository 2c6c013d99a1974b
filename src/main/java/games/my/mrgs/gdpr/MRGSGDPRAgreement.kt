/*
 * A read-only view returned by MRGSGDPR.getAgreement, whose regulation tells whether the user is
 * in scope at all.
 */
package games.my.mrgs.gdpr

/**
 * The agreement the server currently offers: its version, date, publisher and the regulation the
 * user is under.
 */
interface MRGSGDPRAgreement {
    val version: Int
    val date: Long
    val publisher: String
    val regulation: MRGSGDPRRegulation
}
