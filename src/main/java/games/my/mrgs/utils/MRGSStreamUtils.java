/*
 * Stream helpers. copy pumps an input into an output in 8 KB chunks, and streamToString buffers a
 * whole stream in memory through copy and decodes it as UTF-8.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    public static void copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream. Neither stream is closed here, so the caller owns
        // both.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    @NonNull
    public static String streamToString(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
