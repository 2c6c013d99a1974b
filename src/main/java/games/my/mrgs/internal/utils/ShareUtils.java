/*
 * Helpers for sharing. One tells whether MRGSShareOptions hold anything to send. The other finds a
 * FileProvider authority in the app's own manifest, which FileProvider needs to hand out content
 * URIs.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * @return true when the options hold nothing to share: no title, subject, text, files or recipients.
     */
    public static boolean isShareConfigEmpty(@NonNull MRGSShareOptions options) {
        return MRGSStringUtils.isEmpty(options.getTitle())
                && MRGSStringUtils.isEmpty(options.getSubject())
                && MRGSStringUtils.isEmpty(options.getText())
                && options.getFiles().isEmpty()
                && options.getEmailRecipients().isEmpty();
    }

    /**
     * @return the authority of the first FileProvider (or subclass) declared in this app's manifest, or null.
     */
    @Nullable
    public static String getFileProviderAuthority(@NonNull Context context) {
        final PackageInfo info;
        try {
            // GET_PROVIDERS makes the package manager fill info.providers with the app's declared
            // content providers; without the flag that array is not filled.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("ShareUtils: package not found", e);
            return null;
        }
        // An app that declares no providers gets a null array, so this returns null before the
        // loop.
        if (info.providers == null) {
            return null;
        }
        for (ProviderInfo provider : info.providers) {
            try {
                // initialize=false loads the class without running its static initializers, and
                // isAssignableFrom also accepts subclasses of FileProvider.
                if (FileProvider.class.isAssignableFrom(Class.forName(provider.name, false, context.getClassLoader()))) {
                    // A provider may list several authorities separated by ';'; any of them works.
                    return provider.authority.split(";")[0];
                }
            } catch (ClassNotFoundException e) {
                // A provider whose class can't be loaded is skipped, and the search goes on with
                // the next one.
                MRGSLog.d("ShareUtils: provider class not found: " + provider.name);
            }
        }
        return null;
    }
}
