/*
 * Serializes a small tree of values into a tagged binary form and parses it back. An instance
 * holds either an object to encode or bytes to decode, depending on which factory made it.
 * encodeObject and decodeObject walk the value recursively through write and read. Only null,
 * String, Integer and Map are supported, and maps come back as MRGSMap with String keys.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Turns the stored maps, strings and integers into bytes and back. Each value is a one-byte tag and its data.
 */
public final class MRGSArchive {
    /**
     * The tag values are written into the data, so changing one makes earlier stored archives
     * unreadable.
     */
    private static final byte NULL = 0, STRING = 1, INTEGER = 2, MAP = 6;

    @Nullable
    private final Object object;
    @Nullable
    private final byte[] data;

    private MRGSArchive(@Nullable Object object, @Nullable byte[] data) {
        this.object = object;
        this.data = data;
    }

    @NonNull
    public static MRGSArchive archiveWithObject(@Nullable Object object) {
        return new MRGSArchive(object, null);
    }

    @NonNull
    public static MRGSArchive archiveWithData(@Nullable byte[] data) {
        return new MRGSArchive(null, data);
    }

    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        // Equals archiveWithData(data).decodeObject(), so it also yields null for missing or
        // broken data.
        return archiveWithData(data).decodeObject();
    }

    @NonNull
    public byte[] encodeObject() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out, object);
        } catch (IOException e) {
            // The only IOException here is writeUTF rejecting a string longer than 65535 bytes in
            // modified UTF-8; unsupported types throw IllegalArgumentException directly, and that
            // is not caught.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the archived value, or null when the data is missing or broken
     */
    @Nullable
    public Object decodeObject() {
        if (data == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            return read(in);
        } catch (IOException | IllegalArgumentException e) {
            MRGSLog.error("MRGSArchive: broken data: " + e.getMessage());
            return null;
        }
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            // writeUTF puts a 2-byte length first, so "a" is archived as the bytes 01 00 01 61.
            out.writeUTF((String) value);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(MAP);
            // The count is written first so read knows how many key/value pairs follow.
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are stored as text, so a null key is stored as "null" and an Integer key 1
                // comes back as "1".
                out.writeUTF(String.valueOf(entry.getKey()));
                write(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("MRGSArchive can't store " + value.getClass());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return in.readUTF();
            case INTEGER:
                return in.readInt();
            case MAP: {
                int size = in.readInt();
                MRGSMap map = new MRGSMap();
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    // Values are read recursively, so nested maps come back as nested MRGSMap
                    // instances; a repeated key keeps the later value.
                    map.put(key, read(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("unknown tag " + tag);
        }
    }
}
