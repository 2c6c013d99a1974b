/*
 * Static helpers with no shared state except the user-defaults preferences file. They give clock
 * values in seconds and local days, MD5 hex and random ids, and an XOR-plus-CRC32 byte wrapping
 * that is used in pairs, encode then decode with the same key. They also build url-encoded forms
 * and do typed reads and writes of preferences, which need MRGService's application context first.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Small helpers of the SDK: time, ids, hashes, the byte cipher of the stored files and the user defaults.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";

    private MRGS() {
    }

    /**
     * Seconds since the epoch.
     */
    public static int timeUnix() {
        // Milliseconds are divided down and truncated to whole seconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Number of the current local day since the epoch.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        // Adding the zone offset moves the day boundary to local midnight: at 23:00 UTC of epoch
        // day 0 (82,800,000 ms) with a +2 h offset the sum is 90,000,000 ms, which divides to day
        // 1.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / (24L * 60 * 60 * 1000));
    }

    @NonNull
    public static String md5(@NonNull String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, and %02x pads it, so -1
                // becomes "ff" and 5 becomes "05"; 16 digest bytes always give 32 lowercase hex
                // chars.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static String generateUniqueId() {
        // Gives 36 chars in the hyphenated UUID form.
        return UUID.randomUUID().toString();
    }

    @NonNull
    public static String generateUniqueIdNew() {
        // The UUID and the nanosecond time are joined and then hashed, giving 32 hex chars with no
        // hyphens.
        return md5(UUID.randomUUID().toString() + System.nanoTime());
    }

    /**
     * XORs the data with the key and appends a CRC32 of the data, so that decode can tell a wrong key or broken data.
     */
    @NonNull
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Output is 4 bytes longer than the input: a 3-byte payload gives 7 bytes, the XORed data
        // followed by the big-endian checksum.
        ByteBuffer out = ByteBuffer.allocate(data.length + 4);
        // The checksum covers the plain data, not the XORed bytes, so decode must XOR first and
        // compare after.
        out.put(xor(data, key)).putInt((int) crc.getValue());
        return out.array();
    }

    /**
     * @return what encode got, or null when the data is not what encode wrote with this key
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key) {
        // Fewer than 4 bytes can't even hold the checksum, so such input yields null, as null
        // does.
        if (data == null || data.length < 4) {
            return null;
        }
        byte[] body = new byte[data.length - 4];
        System.arraycopy(data, 0, body, 0, body.length);
        byte[] plain = xor(body, key);
        CRC32 crc = new CRC32();
        crc.update(plain);
        // Reads the last 4 bytes as the stored checksum; a different key or damaged bytes give a
        // mismatch and null instead of garbage.
        return ByteBuffer.wrap(data, body.length, 4).getInt() == (int) crc.getValue() ? plain : null;
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats cyclically: with a 3-byte key, data index 4 is XORed with key index
            // 1 (4 % 3).
            result[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * The params as an url-encoded form ("a=1&b=2"); nested maps are named prefix[key].
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<String, Object> params, @Nullable String prefix) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Nested names build up: key id inside map u becomes u[id], and each deeper level
            // appends another bracket.
            String name = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            if (form.length() > 0) {
                form.append('&');
            }
            // A nested map is expanded inline into its own name=value pairs instead of being
            // written as one value.
            if (entry.getValue() instanceof Map) {
                //noinspection unchecked
                form.append(formatForHTTP((Map<String, Object>) entry.getValue(), name));
            } else {
                // Name and value are encoded only at the leaf, so brackets come out as %5B and %5D
                // (u%5Bid%5D=5), and a null value is sent as the text null.
                form.append(urlEncode(name)).append('=').append(urlEncode(String.valueOf(entry.getValue())));
            }
        }
        return form.toString();
    }

    private static String urlEncode(String value) {
        try {
            // Every Java platform supports UTF-8, so the catch below only converts the checked
            // exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android trusts the ISRG root (Let's Encrypt) from 7.1.1 on.
     */
    public static boolean isISRGSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    private static SharedPreferences userDefaults() {
        Context context = MRGService.getAppContext();
        // Preferences can't be opened until MRGService has stored its application context, so
        // every get and set below throws IllegalStateException before that.
        if (context == null) {
            throw new IllegalStateException("MRGService has no context yet");
        }
        return context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException, as
     * SharedPreferences does, so keep one type per key.
     */
    public static String getUserDefaults(@NonNull String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    public static int getUserDefaults(@NonNull String key, int defaultValue) {
        return userDefaults().getInt(key, defaultValue);
    }

    public static boolean getUserDefaults(@NonNull String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(@NonNull String key, String value) {
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        userDefaults().edit().putString(key, value).apply();
    }

    public static void setUserDefaults(@NonNull String key, int value) {
        userDefaults().edit().putInt(key, value).apply();
    }

    public static void setUserDefaults(@NonNull String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }
}
