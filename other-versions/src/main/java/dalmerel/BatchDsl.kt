/*
 * Wraps a BatchMessage builder: batch reads through an unmodifiable list proxy, while addAllBatch
 * calls copyOnWrite and then appends to the message's own list.
 */
package dalmerel

import com.google.protobuf.AbstractMessageLite
import com.google.protobuf.GeneratedMessageLite

import java.util.Collections

import protocollections.ListProxy

public class BatchDsl(public val builder: BatchMessage.Builder) {
    public val batch: ListProxy<TagsMessage>
        get() = ListProxy(Collections.unmodifiableList(builder.instance.batch))

    public fun ListProxy<TagsMessage>.addAllBatch(values: Iterable<TagsMessage>) {
        builder.copyOnWrite()
        val message = builder.instance
        val batch = message.batch
        // An unmodifiable list is swapped for a mutable copy before addAll appends to it.
        if (!batch.isModifiable()) {
            message.batch = GeneratedMessageLite.mutableCopy(batch)
        }
        AbstractMessageLite.addAll(values, message.batch)
    }

}
