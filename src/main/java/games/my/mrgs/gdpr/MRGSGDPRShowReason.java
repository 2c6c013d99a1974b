package games.my.mrgs.gdpr;

/**
 * Why the agreement page is shown; it picks the page file.
 */
public enum MRGSGDPRShowReason {
    /** Nothing was accepted before. */
    INITIAL,
    /** The server has a newer agreement version than the accepted one. */
    VERSION_UPDATE,
    /** The server names a new publisher. */
    PUBLISHER_UPDATE
}
