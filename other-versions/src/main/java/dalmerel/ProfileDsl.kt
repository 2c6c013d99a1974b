/*
 * Holds a ProfileMessage builder and declares no members of its own.
 */
package dalmerel

public class ProfileDsl(public val builder: ProfileMessage.Builder)
