/*
 * Holds a MetricsMessage builder and declares no members of its own.
 */
package dalmerel

public class MetricsDsl(public val builder: MetricsMessage.Builder)
