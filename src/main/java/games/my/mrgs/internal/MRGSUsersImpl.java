/*
 * Keeps the current user's record (userId, loginTime, registerTime) in memory and in an encoded
 * file, and queues login, email, custom JSON and cheater reports for the server. The record is
 * loaded from the file on first read, using a double-checked lock on a volatile field. setUserId
 * either refreshes the stored record or replaces it, saves it, and only then queues a userLogin
 * request. An email given before any user id exists is held and sent after the next successful
 * setUserId. logoutCurrentUser clears both the memory copy and the file.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User authentication and registration.
 *
 * <p>If a user already has an account in the game, its identifier must be set using the
 * setUserId() method.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * Suffix of the user file, so the full path is the pasteboard path plus "mrgsuser.properties".
     */
    private static final String _extension = ".properties";

    /**
     * Empty means not yet loaded or logged out, and getCurrentUserInfoOptional then tries the file
     * again. Volatile so its unlocked first check sees records written under the lock.
     */
    private volatile Optional<MRGSMap> currentUserInfo = Optional.empty();
    /**
     * Email waiting for a user id. It is read and written only under this instance's lock, in
     * setEmail and setUserId.
     */
    private String currentEmail = null;

    /**
     * Create map with uid and time stamp for registration
     *
     * @param uid - user id
     */
    @NonNull
    private MRGSMap createUserEntry(String uid) {
        MRGSLog.function();
        // registerTime is set only here, so a repeat login with the same id keeps it and only
        // loginTime is refreshed.
        MRGSMap params = new MRGSMap();
        params.addObject("userId", uid);
        params.addObject("loginTime", MRGS.timeUnix());
        params.addObject("registerTime", MRGS.timeUnix());
        return params;
    }

    /**
     * Generate a random unique user identifier
     *
     * @return - md5 hash of a random UUID
     */
    @Override
    public String generateUserIdentifier() {
        // Each call hashes a fresh random UUID, so ids are not repeatable and are not stored by
        // this method.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    /**
     * Get user object
     *
     * @return - MRGSUser
     */
    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        // May trigger a file read if nothing is cached yet.
        final MRGSMap userInfo = getCurrentUserInfoOptional().orElse(null);
        if (userInfo == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MRGSUserImpl.from(userInfo);
    }

    /**
     * Get unique user id, that was registered early {@link #setUserId}
     *
     * @return user id or null
     */
    @Nullable
    @Override
    public String getCurrentUserId() {
        // Returns null, with a log line, when no record or id is available.
        return getCurrentUserIdOptional().orElseGet(new NullUserIdFallback());
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        // Loads the record if needed and reads its "userId" entry.
        return getCurrentUserInfoOptional().map(new UserIdExtractor());
    }

    @VisibleForTesting
    public String getUserInfoPath() {
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }

    /**
     * Reset user info
     *
     * @return - true if success
     */
    private boolean resetUserInfo() {
        final File file = new File(getUserInfoPath());
        // Returns false when the file does not exist; logoutCurrentUser ignores the result.
        return file.delete();
    }

    private void sendEmail(String email) {
        // Null or empty emails are dropped silently.
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }

        MRGSLog.vp("Sending user email");
        // The request is built in the callback once the device UDID is known, so it may be queued
        // after this method returns.
        MRGSDevice.getInstance().getOpenUDID(
                uuid -> sendEmailRequest(email, uuid)
        );
    }

    private void sendEmailRequest(final String email, final String uuid) {
        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("email", email);
            // The user id is read when the request is built, not when the email was given.
            jsonParams.put("userId", getCurrentUserId());
            jsonParams.put("deviceId", uuid);

            // Relies on the service instance being an MRGServiceImpl; any other type fails this
            // cast with a ClassCastException.
            final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost()
                    .makeEndpoint(MRGSApplication.getInstance().getAppId(), "email/add/");
            final HttpRequest request = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonParams.toString()))
                    .build();
            // Only buffered here; delivery is left to TransferManager.
            TransferManager.addRequestToBuffer(request);
        } catch (JSONException e) {
            MRGSLog.d("MRGSUsers can't send email: " + e.getMessage());
        }
    }

    /**
     * Internal function for sending user login info to the server
     */
    private void sendUserInfo(MRGSMap userInfo) {
        MRGSLog.function();

        // The request takes the shape GET = {action: userLogin}, POST = {user: record}.
        MRGSMap params = new MRGSMap();
        // request
        params.addObject("GET", new MRGSMap("action", "userLogin"));
        // post
        MRGSMap postInfo = new MRGSMap();
        postInfo.addObject("user", userInfo);
        params.addObject("POST", postInfo);

        // add to sending buffer
        MRGSTransferManager.addToSendingBuffer(params);

        // Server data is reloaded after each login is queued.
        MRGSServerData.getInstance().loadData();
    }

    /**
     * Send custom user data to the server
     *
     * @param jsonData - user data json
     */
    @Override
    public void sendUserJsonData(String jsonData) {
        if (MRGSStringUtils.isEmpty(jsonData))
            return;
        MRGSMap params = new MRGSMap();
        MRGSMap requestParams = new MRGSMap();
        // Sends an empty string when no user is known rather than skipping the request.
        requestParams.addObject("userId", getCurrentUserIdOptional().orElse(""));
        requestParams.addObject("jsonDada", jsonData);
        params.put("GET", new MRGSMap("action", "userJsonData"));
        params.put("POST", requestParams);
        MRGSTransferManager.addToSendingBuffer(params);
    }

    /**
     * Set unique user id
     *
     * <p>userId - userId of user in game account, this value will replace the stored value.
     */
    @Override
    public void setUserId(@Nullable String userId) {
        // Holding the lock keeps setEmail from storing a pending email between the save and the
        // email flush below.
        synchronized (this) {
            if (setUserIdInternal(userId)) {
                // currentUserInfo is present here, because setUserIdInternal only returns true
                // after saving a present record.
                sendUserInfo(currentUserInfo.get());

                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();

                // A pending email is sent at most once, then cleared.
                sendEmail(currentEmail);
                currentEmail = null;
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @VisibleForTesting
    public boolean setUserIdInternal(@Nullable String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);

        // Null or empty ids change nothing and trigger no server traffic.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // Dispatched before the comparison, so this also runs when the same id is set again.
        MRGSMobTrackingDispatcher.dispatchUserId(userId);

        ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);

        // Reads through the file if memory is empty, so an id saved in an earlier session counts
        // as stored.
        String storedUserId = getCurrentUserIdOptional().orElse("");

        // Example: with "abc" stored, setUserId("abc") updates only loginTime, while
        // setUserId("xyz") builds a new record with both times set to now.
        if (storedUserId.equals(userId)) {
            currentUserInfo.ifPresent(new LoginTimeUpdater());
        } else {
            currentUserInfo = Optional.of(createUserEntry(userId));
        }

        // A failed write makes setUserId skip the login request and email flush, though the
        // in-memory record is already changed.
        return saveUsersInfo(currentUserInfo);
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    @Override
    public void markUserAsCheater(int want, int have, String comment) {
        MRGSMap params = new MRGSMap();

        MRGSMap postParams = new MRGSMap();
        postParams.addObject("want", want);
        postParams.addObject("have", have);
        if (comment != null) {
            postParams.addObject("comment", comment);
        }

        params.put("GET", new MRGSMap("action", "userCheater"));
        // The cheater payload is nested one level deeper, under "params".
        params.put("POST", new MRGSMap("params", postParams));

        MRGSTransferManager.addToSendingBuffer(params);
    }

    @VisibleForTesting
    public synchronized boolean saveUsersInfo(Optional<MRGSMap> usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        boolean result = false;
        try {
            // The record is archived, then encoded with a key obtained from MRGSDefine;
            // loadUserInfo must use the same key to read it back.
            MRGSArchive archiver = MRGSArchive.archiveWithObject(usersInfo.get());
            result = MRGSFileManager.writeFile(MRGS.encode(archiver.encodeObject(),
                    MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()), getUserInfoPath());
        } catch (Exception e) {
            // Any archive, encode or write error yields false.
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
        }

        return result;
    }

    @NonNull
    @VisibleForTesting
    public Optional<MRGSMap> loadUserInfo() {
        try {
            final byte[] fileData = MRGSFileManager.readFile(getUserInfoPath());
            // A missing or unreadable file means no stored user.
            if (fileData == null) {
                return Optional.empty();
            }
            final byte[] decryptedData = MRGS.decode(fileData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            if (decryptedData == null) {
                return Optional.empty();
            }
            // A decoded object that is not an MRGSMap throws ClassCastException, which the catch
            // below turns into empty.
            return Optional.ofNullable((MRGSMap) MRGSArchive.archiveWithData(decryptedData).decodeObject());
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
            return Optional.empty();
        }
    }

    @NonNull
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        // The first check skips the lock once a record is cached; the second stops two threads
        // from both loading the file.
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    // If the file is absent this stays empty, so every later call retries the
                    // read.
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    /**
     * Remove user identifiers from storage
     */
    @Override
    public void logoutCurrentUser() {
        synchronized (this) {
            // Both steps run under the lock, so no reader can reload the old file between clearing
            // memory and deleting it.
            currentUserInfo = Optional.empty();
            resetUserInfo();
        }
    }

    @Override
    public synchronized void setEmail(String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }

        // This check may load the record from the file first.
        if (MRGSStringUtils.isNotEmpty(getCurrentUserId())) {
            sendEmail(email);
        } else {
            MRGSLog.vp("User email saved to send after login");
            // Replaces any earlier pending email, so only the latest one is kept.
            currentEmail = email;
        }
    }
}
