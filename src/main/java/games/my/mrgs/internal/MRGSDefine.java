package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSDefine {

    // Placeholder key material, like RequestStorage.ENCRIPT_BUFFER; supply the real key values here.
    public static final int[] ENCRIPT_BUFFER = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final int[] PASTEBOARD_ENCRYPT_USERS = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private MRGSDefine() {
    }

    // Builds the key string by XOR-ing each value with its index plus 39.
    @NonNull
    public static String show_encript_string(int[] s) {
        String result = "";
        for (int i = 0; i < s.length; ++i) {
            result += (char) (s[i] ^ (i + 39));
        }
        return result;
    }
}
