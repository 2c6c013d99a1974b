/*
 * Orders two values by one of five rules picked by kind: byte arrays, two delegated library
 * comparisons, guarded InstrumentData values, or samples by timestamp. Each branch casts both
 * arguments to its expected type, so a kind paired with the wrong values throws
 * ClassCastException.
 */
package app.compare

import com.applovin.exoplayer2.v_2
import com.facebook.internal.instrument.InstrumentData

import crashguard.CrashGuard

import java.util.Comparator

// Compares two values in one of several ways, chosen by kind.
class ComparatorDispatcher(@JvmField val kind: Int) : Comparator<Any?> {

    @Suppress("unchecked_cast")
    override fun compare(a: Any?, b: Any?): Int {
        when (kind) {
            0 -> {
                a as ByteArray; b as ByteArray
                // Length decides first: sizes 3 and 5 give -2, so the shorter array sorts first
                // whatever its contents.
                if (a.size != b.size) return a.size - b.size
                for (i in a.indices) {
                    // Bytes are signed, so 0x80 (-128) sorts before 0x01. Byte minus Byte yields
                    // an Int, which cannot overflow here.
                    if (a[i] != b[i]) return a[i] - b[i]
                }
                return 0
            }
            1 -> return com.applovin.exoplayer2.g.f.c_2.a_2.b(
                a as com.applovin.exoplayer2.g.f.c_2.a_2,
                b as com.applovin.exoplayer2.g.f.c_2.a_2
            )
            2 -> return com.applovin.exoplayer2.j.b_2.a(a as v_2, b as v_2)
            3 -> {
                a as InstrumentData; b as InstrumentData
                var result = 0
                // Stays 0 while the crash guard has disabled this class
                if (!CrashGuard.isCrashing(reporting.Toggle::class.java)) {
                    try {
                        result = a.a(b)
                    } catch (e: Throwable) {
                        CrashGuard.handle(reporting.Toggle::class.java, e)
                    }
                }
                return result
            }
            else -> {
                a as records.Sample; b as records.Sample
                // A sample without a timestamp sorts first; two such samples compare equal
                val aTimestamp = a.timestamp ?: return if (b.timestamp == null) 0 else -1
                val bTimestamp = b.timestamp ?: return 1
                // Order is descending: with a at 5 and b at 3, b is smaller, so -1 puts a, the
                // later sample, first.
                return when {
                    bTimestamp < aTimestamp -> -1
                    bTimestamp == aTimestamp -> 0
                    else -> 1
                }
            }
        }
    }
}
