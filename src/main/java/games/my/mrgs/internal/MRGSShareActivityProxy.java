package games.my.mrgs.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Invisible Activity that opens the system chooser for MRGSApplication.share, hands the chooser's
 * result code to the ResultReceiver and finishes.
 */
public final class MRGSShareActivityProxy extends Activity {

    private static final String EXTRA_OPTIONS = "games.my.mrgs.share.OPTIONS";
    private static final String EXTRA_RECEIVER = "games.my.mrgs.share.RECEIVER";
    private static final int REQUEST_CODE_SHARE = 10013;

    @Nullable
    private ResultReceiver receiver;

    public static void start(@NonNull Context context, @NonNull MRGSShareOptions options, @NonNull ResultReceiver receiver) {
        final Intent intent = new Intent(context, MRGSShareActivityProxy.class)
                .putExtra(EXTRA_OPTIONS, options)
                .putExtra(EXTRA_RECEIVER, receiver);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        // After a re-creation the chooser is already open: only its result is awaited.
        if (savedInstanceState != null) {
            return;
        }
        final MRGSShareOptions options = getIntent().getParcelableExtra(EXTRA_OPTIONS);
        final Intent shareIntent;
        try {
            shareIntent = buildShareIntent(options);
        } catch (IllegalArgumentException e) {
            // FileProvider refuses a file outside its paths.
            MRGSLog.error("MRGSApplication#share failed, cause: " + e.getMessage(), e);
            finishWithResult(RESULT_CANCELED);
            return;
        }
        final Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The chooser fills in EXTRA_CHOSEN_COMPONENT, so the intent must stay mutable.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_SHARE,
                    new Intent(this, MRGSShareBroadcastReceiver.class), flags);
            chooser = Intent.createChooser(shareIntent, options.getTitle(), pendingIntent.getIntentSender());
        } else {
            chooser = Intent.createChooser(shareIntent, options.getTitle());
        }
        startActivityForResult(chooser, REQUEST_CODE_SHARE);
    }

    @NonNull
    private Intent buildShareIntent(@NonNull MRGSShareOptions options) {
        final List<String> files = options.getFiles();
        final Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (MRGSStringUtils.isNotEmpty(options.getText())) {
            intent.putExtra(Intent.EXTRA_TEXT, options.getText());
        }
        if (MRGSStringUtils.isNotEmpty(options.getSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, options.getSubject());
        }
        final List<String> recipients = options.getEmailRecipients();
        if (!recipients.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        }
        if (files.isEmpty()) {
            intent.setType("text/plain");
            return intent;
        }
        final String authority = ShareUtils.getFileProviderAuthority(this);
        final ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (String path : files) {
            uris.add(FileProvider.getUriForFile(this, authority, new File(path)));
            final String fileType = mimeTypeOf(path);
            // Files of different types are shared as any type.
            type = type == null || type.equals(fileType) ? fileType : "*/*";
        }
        intent.setType(type);
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @NonNull
    private static String mimeTypeOf(@NonNull String path) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            finishWithResult(resultCode);
        }
    }

    private void finishWithResult(int resultCode) {
        if (receiver != null) {
            receiver.send(resultCode, null);
            receiver = null;
        }
        finish();
    }
}
