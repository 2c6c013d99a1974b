/*
 * Wraps a share result consumer so that it reports at most once: accept forwards the first result
 * and error to onResult and drops every later call.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the result of one share dialog. The chooser's broadcast (SHARED with the picked target)
 * and the proxy's ResultReceiver can both report; only the first one reaches {@link #onResult}.
 */
public abstract class ShareResultCallback implements BiConsumer<MRGSShareResult, MRGSError> {

    private final AtomicBoolean reported = new AtomicBoolean();

    public abstract void onResult(@NonNull MRGSShareResult result, @Nullable MRGSError error);

    @Override
    public final void accept(MRGSShareResult result, MRGSError error) {
        // compareAndSet flips the flag atomically, so two reporters racing on different threads
        // still produce exactly one onResult.
        if (reported.compareAndSet(false, true)) {
            onResult(result, error);
        }
    }
}
