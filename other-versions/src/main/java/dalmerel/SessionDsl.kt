/*
 * Holds a SessionMessage builder and declares no members of its own.
 */
package dalmerel

public class SessionDsl(public val builder: SessionMessage.Builder)
