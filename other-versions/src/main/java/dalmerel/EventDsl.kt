/*
 * Holds an EventMessage builder and declares no members of its own.
 */
package dalmerel

public class EventDsl(public val builder: EventMessage.Builder)
