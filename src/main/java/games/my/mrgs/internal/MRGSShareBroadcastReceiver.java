package games.my.mrgs.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;

/**
 * Target of the chooser's IntentSender (API 22+): the system calls it with the component the user picked.
 */
public final class MRGSShareBroadcastReceiver extends BroadcastReceiver {

    /**
     * The callback of the running share dialog, set by MRGSApplicationImpl.share and cleared on its result.
     */
    @Nullable
    public static volatile ShareResultCallback shareResultListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        final ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        MRGSLog.d("MRGSShareBroadcastReceiver chosen component: " + chosen);
        final ShareResultCallback listener = shareResultListener;
        if (listener != null) {
            listener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED,
                    chosen != null ? chosen.getPackageName() : null), null);
        }
    }
}
