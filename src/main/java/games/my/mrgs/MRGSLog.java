/*
 * Thin static wrappers over android.util.Log that write every level under one tag and turn null
 * messages into the text "null".
 */
package games.my.mrgs;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * The SDK's log, under the tag "MRGService".
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(@Nullable String message) {
        // String.valueOf means Log never receives a null message.
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(@Nullable String message) {
        Log.v(TAG, String.valueOf(message));
    }

    /**
     * Verbose messages that may hold private data.
     */
    public static void vp(@Nullable String message) {
        // Writes exactly as v does, at the same level.
        Log.v(TAG, String.valueOf(message));
    }

    public static void warning(@Nullable String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(@Nullable String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(@Nullable Throwable throwable) {
        // Uses the throwable's toString as the message and also prints its stack trace.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(@Nullable String message, @Nullable Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The frame at index 3 is logged only when the stack has more than 3 entries, so a shallow
        // stack logs nothing.
        if (stack.length > 3) {
            Log.v(TAG, stack[3].getClassName() + "." + stack[3].getMethodName());
        }
    }
}
