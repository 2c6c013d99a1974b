package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HostProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the server URLs from HostProvider's current hosts on every call, so a swapped host (or a
 * host set through the user default "hostProvider.currentHost") is used at once.
 * <p>
 * Shapes, with H the current host and A its "-api" form:
 * <ul>
 * <li>getOauth(): https://A/oauth/token/</li>
 * <li>makeEndpoint(appId, path): https://A/api/{appId}/{path}</li>
 * <li>makeLegacyUrl(appId, get): https://H/legacy/{appId}/?{get as query}</li>
 * <li>complianceInfo(projectId): https://H/compliance/{projectId}/</li>
 * </ul>
 * A loopback host with a port (a local stand-in server, e.g. "localhost:8080") gets http://.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSHost {

    @NonNull
    private final HostProvider provider;

    public MRGSHost() {
        this(HostProvider.getInstance());
    }

    public MRGSHost(@NonNull HostProvider provider) {
        this.provider = provider;
    }

    @NonNull
    public String getOauth() {
        return apiBase() + "/oauth/token/";
    }

    /**
     * E.g. makeEndpoint("123", "email/add/") gives "https://mrgs-api.my.games/api/123/email/add/".
     * A leading "/" in path is dropped, so "/event/custom/" works as well.
     */
    @NonNull
    public String makeEndpoint(@NonNull String appId, @NonNull String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return apiBase() + "/api/" + appId + "/" + path;
    }

    /**
     * The url of an old map request: its GET map goes into the query, e.g.
     * makeLegacyUrl("123", {action: "userLogin"}) gives "https://mrgs.my.games/legacy/123/?action=userLogin".
     */
    @NonNull
    public String makeLegacyUrl(@NonNull String appId, @Nullable MRGSMap get) {
        StringBuilder url = new StringBuilder(mainBase()).append("/legacy/").append(appId).append('/');
        if (get != null && !get.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, Object> entry : get.entrySet()) {
                url.append(separator).append(encode(entry.getKey())).append('=')
                        .append(encode(String.valueOf(entry.getValue())));
                separator = '&';
            }
        }
        return url.toString();
    }

    @NonNull
    public String complianceInfo(@NonNull String projectId) {
        return mainBase() + "/compliance/" + projectId + "/";
    }

    @NonNull
    private String mainBase() {
        String host = provider.getCurrentHost();
        return scheme(host) + host;
    }

    @NonNull
    private String apiBase() {
        String host = provider.getCurrentApiHost();
        return scheme(host) + host;
    }

    @NonNull
    private static String scheme(@NonNull String host) {
        return ApiUtils.isLoopbackHost(host) && ApiUtils.hasPort(host) ? "http://" : "https://";
    }

    @NonNull
    private static String encode(@NonNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
