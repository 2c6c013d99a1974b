package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK modules started with MRGService; they may add their data to the integration check request
 * and read the server's answer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSModulesManager {

    public interface Module {
        void onInterceptRequest(@NonNull CheckIntegrationRequest request);

        void onIntegrationResult(@NonNull CheckIntegrationResult result);
    }

    @NonNull
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public void addModule(@NonNull Module module) {
        modules.add(module);
    }

    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        for (Module module : modules) {
            module.onInterceptRequest(request);
        }
    }

    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        for (Module module : modules) {
            module.onIntegrationResult(result);
        }
    }
}
