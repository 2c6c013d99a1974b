/*
 * Holds an ExperimentMessage builder and declares no members of its own.
 */
package dalmerel

public class ExperimentDsl(public val builder: ExperimentMessage.Builder)
