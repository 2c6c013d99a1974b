/*
 * Collects integration state in one singleton and renders it as a diagnostic report. Elsewhere,
 * marker methods flip flags here, and per-module DiagnosticInfo objects register through
 * getDiagnosticInfo. checkIntegration needs debuggable params. Until a check request has
 * succeeded, each call queues a request, and a transfer delegate builds the report when the reply
 * or failure arrives. After a success, reports are built at once from the current flags. The
 * report status comes from getRecommendations: PASSED only when it produced no advice.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSIntegrationCheck {

    /**
     * volatile lets the unlocked first read in getInstance see a fully built instance.
     */
    private static volatile MRGSIntegrationCheck instance;
    @NonNull
    private final Map<Class<?>, DiagnosticInfo> diagnostics = new ConcurrentHashMap<>();

    private boolean mrgsStartedInitialization;
    private boolean mrgsInitialized;
    private boolean onStartCalled;
    private boolean onStopCalled;
    private boolean initializationMethodCalledMoreThanOnce;
    private boolean networkRequestCompletedSuccessfully;
    private boolean atLeastOneNetworkRequestCompleted;
    /**
     * Set only when a reply arrives. It decides whether checkIntegration reuses stored data or
     * sends a new request, so after a failure the next call sends again.
     */
    private boolean integrationCheckNetworkRequestCompleted;
    @Nullable
    private String networkRequestFailReason = "";
    private boolean userAuthorizationSuccessful;
    /**
     * Starts true and can only be cleared, by setSomeSdkWasNotInitialized.
     */
    private boolean allExternalSdkInitialized = true;
    private String applicationId = "";
    @Nullable
    private CheckIntegrationResult integrationResult;
    /**
     * Filled by addProblems and printed only when allExternalSdkInitialized is false.
     */
    private final List<String> initialisationProblems = new ArrayList<>();

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        // Check, lock, recheck: concurrent first callers end up with the same instance.
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the diagnostic instance for the given class, creating it on first use.
     *
     * @param key diagnostic class
     * @param <T> type of diagnostic class
     * @return current state of diagnostic class
     */
    @NonNull
    public static <T> T getDiagnosticInfo(@NonNull Class<T> key) {
        // Same check-lock-recheck pattern as getInstance, so two threads asking for a new key
        // share one diagnostic. The key's class must be a DiagnosticInfo that reflection can
        // build. Once created, the object is kept and appears in every later report.
        MRGSIntegrationCheck integrationCheck = getInstance();
        DiagnosticInfo diagnostic = integrationCheck.diagnostics.get(key);
        if(diagnostic == null) {
            synchronized (MRGSIntegrationCheck.class) {
                diagnostic = integrationCheck.diagnostics.get(key);
                if(diagnostic == null) {
                    diagnostic = (DiagnosticInfo) MRGSReflection.createDeclaredInstance(key.getName())
                            .getOriginalInstance();
                    integrationCheck.diagnostics.put(key, diagnostic);
                }
            }
        }
        return (T) diagnostic;
    }

    public void checkIntegration(@NonNull MRGServiceParams params, @NonNull MRGSModulesManager modulesManager,
                                 @Nullable Consumer<MRGSIntegrationCheckResult> callback) {
        // Without debug mode no request is sent, and the callback receives DISABLED with the
        // message.
        if (!params.isDebuggable()) {
            String message = "checkIntegration failed. Please enable debug mode";
            Log.d("MRGService", message);
            if (callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, message));
            }
            return;
        }
        // On this path the server result is the stored one, but every local flag is read as it
        // stands now.
        if (integrationCheckNetworkRequestCompleted) {
            MRGSIntegrationCheckResult result = getCheckIntegrationResult(params);
            MRGSLog.d(result.getCheckResult());
            if (callback != null) {
                callback.accept(result);
            }
        } else {
            // The callback is invoked later, from the delegate, not before this method returns.
            loadIntegrationData(params, modulesManager, callback);
        }
    }

    @NonNull
    private MRGSIntegrationCheckResult getCheckIntegrationResult(@NonNull MRGServiceParams params) {
        // Recommendations are computed first because their status becomes the status of the
        // returned result.
        Pair<MRGSIntegrationCheckResult.Status, String> recommendations = getRecommendations();
        StringBuilder result = new StringBuilder().append("checkIntegration").append("\n")
                .append("---------------------------------------------------------------------------\n")
                .append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n")
                .append("---------------------------------------------------------------------------\n");
        result.append("MRGS integration check results: ").append("\n");
        result.append(getIntegrationCheck()).append("\n")
                .append("\n").append("---------------------------------------------------------------------------\n");
        result.append("MRGS integration recommendations:").append("\n");
        result.append(recommendations.second).append("---------------------------------------------------------------------------\n")
                .append("\n").append("MRGS settings: ").append("\n").append("\t")
                .append(params).append("\n").append("\n");
        result.append("MRGS external SDK settings: [").append("\n").append("\t")
                .append(getModulesParams()).append("\n]").append("\n").append("---------------------------------------------------------------------------\n");
        result.append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n")
                .append("---------------------------------------------------------------------------\n");
        // The status depends only on the recommendations; the flag listing above does not affect
        // it.
        return IntegrationCheckResult.newInstance(recommendations.first, result.toString());
    }

    /**
     * These markers only ever set a flag to true, and nothing here resets them. A report therefore
     * shows whether each event happened at any time since the singleton was created.
     */
    public void atLeastOneNetworkRequestCompleted() {
        this.atLeastOneNetworkRequestCompleted = true;
    }

    public void networkRequestCompletedSuccessfully() {
        this.networkRequestCompletedSuccessfully = true;
    }

    public void onStartCalled() {
        this.onStartCalled = true;
    }

    public void onStopCalled() {
        this.onStopCalled = true;
    }

    public void mrgsStartedInitialization() {
        this.mrgsStartedInitialization = true;
    }

    public void userAuthorizationSuccessful() {
        this.userAuthorizationSuccessful = true;
    }

    /**
     * A non-empty reason makes the report show the network as failed even if an earlier request
     * succeeded.
     */
    public void setNetworkRequestFailReason(@Nullable String reason) {
        this.networkRequestFailReason = reason;
    }

    public void setSomeSdkWasNotInitialized() {
        allExternalSdkInitialized = false;
    }

    public void initializationMethodCalledMoreThanOnce() {
        this.initializationMethodCalledMoreThanOnce = true;
    }

    public void mrgsInitialized() {
        this.mrgsInitialized = true;
    }

    public void setApplicationId(@NonNull String applicationId) {
        this.applicationId = applicationId;
    }

    private void loadIntegrationData(@NonNull MRGServiceParams params, @NonNull MRGSModulesManager modulesManager,
                                     @Nullable Consumer<MRGSIntegrationCheckResult> callback) {
        // Both callbacks unregister the delegate and then build and deliver the report, so a
        // single request produces one callback.
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String body, MRGSMap info) {
                networkRequestCompletedSuccessfully = true;
                // a reply clears the reason an earlier failed try left behind
                networkRequestFailReason = "";
                // Marks the request as completed so later checkIntegration calls skip the network.
                integrationCheckNetworkRequestCompleted = true;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                // The reply text arrives in body. Only a map under "response" becomes
                // integrationResult, and modules are notified of it.
                MRGSMap responseMap = MRGSJson.mapWithString(body);
                // If the body does not parse, integrationResult keeps its previous value and the
                // report is still built.
                if(responseMap != null){
                    Object result = responseMap.get("response");
                    if(result instanceof MRGSMap) {
                        // Modules get the parsed result before the report is built, so anything
                        // they react with happens first.
                        integrationResult = CheckIntegrationResult.fromMap((MRGSMap) result);
                        modulesManager.onIntegrationResult(integrationResult);
                    } else {
                        MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + body);
                    }
                }
                // With no parsed server result, getRecommendations adds the request-failed line
                // and the status becomes FAILED.
                MRGSIntegrationCheckResult result = getCheckIntegrationResult(params);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap info) {
                // The completion flag stays false here, so the report says the check request has
                // not completed and the next call retries.
                networkRequestFailReason = error;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                MRGSIntegrationCheckResult result = getCheckIntegrationResult(params);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }
        };
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", delegate);
        // The delegate is registered before the request is queued, so it is already in place when
        // the reply comes back.
        requestIntegrationData(params, modulesManager);
    }

    private void requestIntegrationData(@NonNull MRGServiceParams params, @NonNull MRGSModulesManager modulesManager) {
        // The request carries the platform name and the external SDK versions. Modules may change
        // it through onInterceptRequest before it enters the sending buffer.
        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(params.getPlatform().platformName);
        request.addPostParam("sdks", ExternalSDKVersionsInfo.getInstance().getExternalSdkVersions());
        modulesManager.onInterceptRequest(request);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Lists each tracked flag as "name: value" under headings. The appId is printed as is, while
     * the secret is shortened.
     */
    private String getIntegrationCheck() {
        // common initialization params
        StringBuilder response = new StringBuilder().append("\nMRGService:").append("\n\t" + "versionName: 6.17.2")
                .append("\n\t" + "versionCode: 11407").append("\nBaseSettings:").append("\n\t" + "appID: ")
                .append(MRGSApplication.getInstance().getAppId())
                .append("\n\t")
                .append("appSecret: ")
                // only a shortened form of the secret is printed
                .append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()))
                .append("\n\t")
                .append("isTestDevice: ").append(DeviceUtils.isTestDevice());
        // The device ID line is added only when an advertising ID is available.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
            response.append("\n\t")
                    .append("deviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
        }
        response.append("\n\t")
                .append("bundleId: ").append(applicationId);

        response.append("\n").append("InitialisationProcess:");
        response.append("\n\t").append("mrgsStartedInitialization: ").append(mrgsStartedInitialization);
        response.append("\n\t").append("mrgsInitialized: ").append(mrgsInitialized);
        response.append("\n\t").append("initializationMethodCalledOnlyOnce: ").append(!initializationMethodCalledMoreThanOnce);
        response.append("\n\t").append("onStartCalled: ").append(onStartCalled);
        response.append("\n\t").append("onStopCalled: ").append(onStopCalled);
        response.append("\n\t").append("advertisingIdentifierCollected: ").append(DeviceUtils.hasAdvertisingId());
        response.append("\n\t").append("allExternalSDKStarted: ").append(allExternalSdkInitialized);
        response.append("\n").append("Network:");
        // A recorded failure reason overrides an earlier success. For example, if success was set
        // and a later failure stored "timeout", this prints false.
        boolean networkRequestFailed = networkRequestFailReason != null && networkRequestFailReason.length() > 0;
        response.append("\n\t").append("networkRequestCompletedSuccessfully: ").append(!networkRequestFailed && networkRequestCompletedSuccessfully);
        response.append("\n\t").append("atLeastOneNetworkRequestCompleted: ").append(atLeastOneNetworkRequestCompleted);
        response.append("\n\t").append("integrationCheckNetworkRequestCompleted: ").append(integrationCheckNetworkRequestCompleted);
        response.append("\n").append("Users:");
        response.append("\n\t").append("userAuthorizationSuccessful: ").append(userAuthorizationSuccessful);
        // The server checks section appears only after a reply was parsed into integrationResult.
        if (integrationResult != null) {
            response.append("\n").append("MRGSServerChecks:");
            response.append("\n\t").append("MRGSAppIdPlatformIsValid: ").append(integrationResult != null && !integrationResult.isInvalidPlatform());
            response.append("\n\t").append("PaymentsSecretAreUpToDate: ").append(integrationResult != null && !integrationResult.isEmptyPaymentsSecret());
            response.append("\n\t").append("PaymentsSettingOnWebIsCorrect: ").append(integrationResult != null && integrationResult.getInvalidPaymentsSettings().length() == 0);
        }

        // Diagnostics with empty results, such as CoreDiagnostic, add nothing here.
        for (DiagnosticInfo diagnosticInfo : diagnostics.values()) {
            String result = diagnosticInfo.getIntegrationResult();
            if (MRGSStringUtils.isNotEmpty(result)) {
                response.append("\n").append(result);
            }
        }
        return response.toString();
    }

    @NonNull
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        StringBuilder recommendation = new StringBuilder();
        // The two initialization checks return early with FAILED and only their own message; every
        // later check is skipped.
        if (!mrgsStartedInitialization) {
            recommendation.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendation.toString());
        }
        if (!mrgsInitialized) {
            recommendation.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendation.toString());
        }
        if (DeviceUtils.isTestDevice()) {
            recommendation.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }
        if (initializationMethodCalledMoreThanOnce) {
            recommendation.append("Initialization method called more than once - you should call init method only once\n");
        }
        // Example: if some request finished but the check request has not, the "call later" line
        // about the newly added request is appended.
        if (atLeastOneNetworkRequestCompleted) {
            if (integrationCheckNetworkRequestCompleted) {
                // A failure is reported when success was never recorded or when a reason is
                // stored. The reason text, if present, is included in the message.
                if (!networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                    recommendation.append("Failed to connect to MRGS server. ");
                    if (MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                        recommendation.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService with wrong appId or secret?\n", networkRequestFailReason));
                    } else {
                        recommendation.append("Unknown reason. Please, contact us.\n");
                    }
                }
            } else {
                recommendation.append("No response-based network requests was completed to MRGS server. Just now we've added a special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
            }
        } else {
            recommendation.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }
        if (!userAuthorizationSuccessful) {
            recommendation.append("User was not authorized! You MUST to authorize user by calling MRGSUsers#setUserId(<USER_ID>);.\n");
        }
        // Each diagnostic's advice is appended as given; empty strings add nothing.
        for (DiagnosticInfo diagnosticInfo : diagnostics.values()) {
            recommendation.append(diagnosticInfo.getRecommendations());
        }
        // Reaching the else branch means no usable server data, either because no reply came yet
        // or because the reply had no response map.
        if (integrationCheckNetworkRequestCompleted && integrationResult != null) {
            if (integrationResult.isInvalidPlatform()) {
                recommendation.append("MRGS appId is incorrect. Maybe you took it from IOS application. Please get valid appId from https://mrgs.my.games."
                        + " Learn more: https://mrgs.my.games/Doc/ru/install/\n");
            }
            if (integrationResult.isEmptyPaymentsSecret()) {
                recommendation.append("Payments validation key was not added to https://mrgs.my.games. We can't track payments without it." +
                        " Please add a valid payments validation key in app settings at https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
            }
            if (MRGSStringUtils.isNotEmpty(integrationResult.getInvalidPaymentsSettings())) {
                recommendation.append("Payments settings of application at mrgs.my.games are incorrect: ").append(integrationResult.getInvalidPaymentsSettings()).append("\n");
            }
            // Checked only when the server sent a bundle id. For example, client "a.b" against
            // server "a.c" adds a mismatch line naming both.
            if (MRGSStringUtils.isNotEmpty(integrationResult.getApplicationId()) && !integrationResult.getApplicationId().equals(applicationId)) {
                recommendation.append(String.format("BundleId doesn't match with MRGS console. Client has %s, but MRGS console has %s.", applicationId, integrationResult.getApplicationId())).append("\n");
            }
        } else {
            recommendation.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        }

        // The per-SDK problems list is printed only under this flag. Problems added without the
        // flag being cleared stay hidden.
        if(!allExternalSdkInitialized) {
            recommendation.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
            if (!initialisationProblems.isEmpty()) {
                recommendation.append("SDKs problems:").append("\n");
                for (String initialisationProblem : initialisationProblems) {
                    recommendation.append("\t- ").append(initialisationProblem).append("\n");
                }
            }
        }

        // Any appended advice, even the test-device hint, makes the status FAILED. PASSED requires
        // an empty builder, after which the placeholder text is added.
        MRGSIntegrationCheckResult.Status status = recommendation.length() == 0 ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
        if (recommendation.length() == 0) {
            recommendation.append("All checks have passed correctly.\n");
        }
        return new Pair<>(status, recommendation.toString());
    }

    /**
     * Stores "name: message". A null message shows as "null" through string concatenation.
     */
    public synchronized void addProblems(@NonNull String externalSdkName, @Nullable String externalSdkErrorMessage) {
        initialisationProblems.add(externalSdkName + ": " + externalSdkErrorMessage);
    }

    /**
     * Joins module settings with a comma, newline and tab. "<empty>" appears only when no
     * diagnostic is registered; if none have settings, the result is "".
     */
    private String getModulesParams() {
        Collection<DiagnosticInfo> diagnosticInfos = diagnostics.values();
        if (diagnosticInfos.isEmpty()) {
            return "<empty>";
        }
        StringBuilder builder = new StringBuilder();
        for (DiagnosticInfo diagnosticInfo : diagnosticInfos) {
            if(!diagnosticInfo.hasSettings()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",").append("\n\t");
            }
            builder.append(diagnosticInfo.getSettingsInfo());
        }
        return builder.toString();
    }
}
