/*
 * Ends one share flow: whichever path delivers the result, onResult clears the owner's running
 * flag and the broadcast listener, so a new share can start, then forwards the result and error to
 * the caller's consumer, if one was given.
 */
package games.my.mrgs.internal;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public final class ShareResultCallbackImpl extends ShareResultCallback {

    private final MRGSApplicationImpl owner;
    @Nullable
    private final BiConsumer consumer;

    public ShareResultCallbackImpl(MRGSApplicationImpl owner,
                                   @Nullable BiConsumer consumer) {
        this.owner = owner;
        this.consumer = consumer;
    }

    @MainThread
    @Override
    public final void onResult(@NonNull MRGSShareResult result,
                               @Nullable MRGSError error) {
        // Both resets run before the consumer, so a consumer that starts another share from its
        // callback is not turned away as a dialog already running.
        owner.isShareDialogRunning = false;
        MRGSShareBroadcastReceiver.shareResultListener = null;

        MRGSLog.d("MRGSApplication#share result: result - " + result + ", error: " + error);

        if (consumer != null) {
            consumer.accept(result, error);
        }
    }
}
