/*
 * NONE leads to the OUTSIDE_SCOPE result, with no page shown.
 */
package games.my.mrgs.gdpr;

/**
 * The privacy regulation the server says the user is under.
 */
public enum MRGSGDPRRegulation {
    NONE,
    GDPR,
    PIPA
}
