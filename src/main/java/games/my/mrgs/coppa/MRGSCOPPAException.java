package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Holds only error codes and factories for MRGSError. The private constructor blocks instances.
 * Codes run from 0 to 5 and must stay distinct.
 */
public final class MRGSCOPPAException {

    /**
     * Variable indicates that the user's activity has not been found
     */
    public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 1;
    /**
     * Variable indicates that the specified file has not been found
     */
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    /**
     * Variable indicates that the user closed the window
     */
    public static final int ERROR_CODE_USER_CLOSED = 5;
    /**
     * Variable indicates that an unknown error has occurred
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    /**
     * Variable indicating that there is no application key
     */
    public static final int ERROR_CODE_APP_ID_NOT_SET = 3;
    /**
     * The code of the email callbacks' failures.
     */
    public static final int ERROR_CODE_NETWORK = 4;

    @NonNull
    public static MRGSError activityNotFound() {
        return new MRGSError(ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null");
    }

    @NonNull
    public static MRGSError appIdNotSet() {
        return new MRGSError(ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set");
    }

    @NonNull
    public static MRGSError fileNotFound(String file) {
        return new MRGSError(ERROR_CODE_FILE_NOT_FOUND, "Failed to find specified file - " + file);
    }

    @NonNull
    public static MRGSError networkError(@NonNull String message) {
        return new MRGSError(ERROR_CODE_NETWORK, message);
    }

    @NonNull
    public static MRGSError unknownError() {
        return new MRGSError(ERROR_CODE_UNKNOWN, "Unknown error");
    }

    @NonNull
    public static MRGSError userClosed() {
        return new MRGSError(ERROR_CODE_USER_CLOSED, "User closed the COPPA dialog");
    }

    private MRGSCOPPAException() {
    }
}
