/*
 * Holds a ConfigMessage builder and declares no members of its own.
 */
package dalmerel

public class ConfigDsl(public val builder: ConfigMessage.Builder)
