/*
 * Resolves the SDK's folders under Context.getFilesDir and reads or writes whole files as byte
 * arrays. Both folder getters go through folder, which needs MRGService's app context, creates the
 * folder when missing and returns its path with a trailing separator, so callers can append a file
 * name directly. readFile and writeFile take full paths and report failure as null or false after
 * logging.
 */
package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the SDK, in the app's files folder.
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    /**
     * The folder of the app's own files, ending in a separator.
     */
    @NonNull
    public static String getWritableAppPath() {
        return folder(null);
    }

    /**
     * The folder of the SDK's user data, ending in a separator.
     */
    @NonNull
    public static String getPastboardPath() {
        return folder("mrgs_pastboard");
    }

    private static String folder(@Nullable String name) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            // Throws instead of returning a path, so a call made before the service has a context
            // fails at once.
            throw new IllegalStateException("MRGService has no context yet");
        }
        File folder = name == null ? context.getFilesDir() : new File(context.getFilesDir(), name);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    @Nullable
    public static byte[] readFile(@NonNull String path) {
        File file = new File(path);
        // A missing path or a folder gives null without logging.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from file.length(), and the loop below fills it because one read
            // may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // Stops when the array is full or at end of stream, adding each read's count to
            // offset; e.g. reads of 4096 then 1000 bytes fill a 5096-byte file.
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't read " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean writeFile(@Nullable byte[] data, @NonNull String path) {
        // A null array writes nothing and leaves any existing file as it was.
        if (data == null) {
            return false;
        }
        // FileOutputStream truncates an existing file, so the write replaces its whole content.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't write " + path + ": " + e.getMessage());
            return false;
        }
    }
}
