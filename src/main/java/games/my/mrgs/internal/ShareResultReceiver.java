/*
 * Turns the share activity's result code into an MRGSShareResult and passes it, with no error, to
 * the callback given by MRGSApplicationImpl.share. It runs on the handler it was built with, the
 * main looper in share.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

class ShareResultReceiver extends ResultReceiver {

    private final BiConsumer consumer;

    public ShareResultReceiver(Handler handler, ShareResultCallbackImpl callback) {
        super(handler);
        consumer = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // On API 22 and above any non-OK code means NOT_SHARED. Below that, only RESULT_OK is
        // trusted and any other code stays UNKNOWN, since the outcome cannot be told apart there.
        MRGSShareResult.Status status = MRGSShareResult.Status.UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            status = resultCode == Activity.RESULT_OK ? MRGSShareResult.Status.SHARED : MRGSShareResult.Status.NOT_SHARED;
        } else {
            status = resultCode == Activity.RESULT_OK ? MRGSShareResult.Status.SHARED : status;
        }

        MRGSShareResult result = new ShareResultImpl(status, null);
        consumer.accept(result, null);
    }
}
