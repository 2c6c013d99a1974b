/*
 * Tests MRGSApplication.share against a host activity. The first test registers a FileProvider and
 * shares two files: the SDK starts its proxy activity, which opens a chooser wrapping an
 * ACTION_SEND_MULTIPLE intent; a second share while that is open is refused with -1, and the
 * target picked through the chooser's IntentSender plus the proxy's activity result produce one
 * SHARED result naming the picked package. The second test checks that empty options give -2 and
 * files without a provider give -3. The callback appends to results and errors together, so equal
 * indexes belong to the same share call.
 */
package games.my.mrgs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.internal.MRGSShareActivityProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final List<MRGSShareResult> results = new ArrayList<>();
    private final List<MRGSError> errors = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling the main looper lets posted work and any immediate callback finish before the test
     * inspects results or started activities.
     */
    private void share(MRGSShareOptions options) {
        MRGSApplication.getInstance().share(activity, options, (result, error) -> {
            results.add(result);
            errors.add(error);
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(File dir, String name) throws Exception {
        // One byte is written so the file exists and is not empty.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void sharesFilesThroughTheChooserAndReportsThePickedTargetOnce() throws Exception {
        // the game's FileProvider, over the SDK's paths resource
        ProviderInfo provider = new ProviderInfo();
        provider.name = FileProvider.class.getName();
        provider.authority = "games.my.mrgs.fileprovider";
        provider.packageName = activity.getPackageName();
        provider.metaData = new Bundle();
        // Points the provider at the SDK's share paths resource, which the URIs below show mapping
        // the files and cache directories.
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.mrgs_share_paths);
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        File a = file(activity.getFilesDir(), "a.png");
        File b = file(activity.getCacheDir(), "b.png");

        share(MRGSShareOptions.newBuilder().setTitle("Share").setText("hi")
                .setFiles(Arrays.asList(a.getPath(), b.getPath())).build());
        // The share starts the proxy activity; building it from that intent runs its creation,
        // which opens the chooser.
        Intent started = shadowOf(activity).getNextStartedActivity();
        MRGSShareActivityProxy proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, started).setup().get();

        // a second share while the chooser is open is refused
        share(MRGSShareOptions.newBuilder().setText("again").build());
        // Index 0 is the second share's refusal, because the first share has not reported yet.
        assertEquals(-1, errors.get(0).getErrorCode());

        Intent chooser = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Both files are .png, so the shared type is image/png rather than a wider one.
        assertEquals("image/png", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files under the files directory map to mrgs_files and those under the cache directory to
        // mrgs_cache under the registered authority.
        assertEquals(Arrays.asList(Uri.parse("content://games.my.mrgs.fileprovider/mrgs_files/a.png"),
                Uri.parse("content://games.my.mrgs.fileprovider/mrgs_cache/b.png")), uris);

        // the user picks a target: the chooser tells the receiver, then the proxy gets the chooser's result
        // (API 35 keeps the chooser's IntentSender under this name)
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chosen component through the chooser's sender reports the pick to the SDK's
        // receiver.
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy gets RESULT_CANCELED, yet the status is SHARED below, so the outcome comes
        // from the reported pick, not the result code.
        shadowOf(proxy).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // One entry from the refusal and one from this share, so the share reported once.
        assertEquals(2, results.size());
        assertEquals(MRGSShareResult.Status.SHARED, results.get(1).getStatus());
        assertEquals("com.example.mail", results.get(1).getChosenTarget());
        assertNull(errors.get(1));
        // The proxy finishes itself after reporting.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void refusesEmptyOptionsAndFilesWithoutFileProvider() {
        // Neither text nor files: refused with -2.
        share(MRGSShareOptions.newBuilder().build());
        // A file with no FileProvider registered: refused with -3 and NOT_SHARED.
        share(MRGSShareOptions.newBuilder().setFiles(Collections.singletonList("/data/x.png")).build());

        assertEquals(-2, errors.get(0).getErrorCode());
        assertEquals(-3, errors.get(1).getErrorCode());
        assertEquals(MRGSShareResult.Status.NOT_SHARED, results.get(1).getStatus());
        // Neither refused share started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
