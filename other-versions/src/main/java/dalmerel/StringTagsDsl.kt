/*
 * Wraps a TagsMessage builder: stringTags reads through an unmodifiable map proxy, and
 * putStringTag calls copyOnWrite, then puts into the message's map.
 */
package dalmerel

import java.util.Collections

import protocollections.MapProxy

public class StringTagsDsl(public val builder: TagsMessage.Builder) {
    public val stringTags: MapProxy<String, String, Any>
        get() = MapProxy(Collections.unmodifiableMap(builder.instance.stringTags))

    public fun MapProxy<String, String, Any>.putStringTag(key: String, value: String) {
        builder.copyOnWrite()
        val message = builder.instance
        // An immutable map is swapped for a mutable copy before put.
        if (!message.stringTags.isMutable()) {
            message.stringTags = message.stringTags.mutableCopy()
        }
        message.stringTags.put(key, value)
    }
}
