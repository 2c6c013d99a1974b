/*
 * Immutable pair of an error code and a text describing an SDK failure.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

public class MRGSError {
    private final int errorCode;
    @NonNull
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        // A null text is stored as "", so getErrorText and toString never show null.
        this.errorText = errorText != null ? errorText : "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    @NonNull
    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{code=" + errorCode + ", text=" + errorText + "}";
    }
}
