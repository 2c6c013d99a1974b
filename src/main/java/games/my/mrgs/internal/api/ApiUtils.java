/*
 * Helpers for the HTTP layer. checkTimeout turns a timeout into int milliseconds, and toApiHost
 * maps a host to its service ("-api") variant while leaving loopback hosts alone. toJson saves an
 * HttpRequest and fromJson rebuilds it. toJson and fromJson are a pair: every field toJson writes
 * is read back by fromJson under the same key, so the J_ keys and the enum names they store must
 * stay stable for requests saved earlier. The host helpers share stripPort and hasPort for
 * authorities of the form host, host:port or [ipv6]:port.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ApiUtils {
    private static final String API_SUFFIX = "-api";

    /**
     * Keys of the stored request JSON; renaming one makes requests saved earlier unreadable by
     * fromJson.
     */
    private static final String J_URL = "url";
    private static final String J_METHOD = "method";
    private static final String J_HEADERS = "headers";
    private static final String J_NAME = "name";
    private static final String J_VALUE = "value";
    private static final String J_BODY = "body";
    private static final String J_CONTENT_TYPE = "contentType";
    private static final String J_CONTENT = "content";
    private static final String J_PERSISTENT = "persistent";
    private static final String J_PARAMS = "params";

    private ApiUtils() {
    }

    /**
     * Converts a timeout to milliseconds, e.g. (30, SECONDS) gives 30000.
     *
     * @throws IllegalArgumentException if it is negative, too large for an int, or a positive
     *                                  value below one millisecond
     */
    public static int checkTimeout(@NonNull String name, long timeout, @NonNull TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException(name + " < 0");
        long millis = unit.toMillis(timeout);
        // toMillis saturates at Long.MAX_VALUE on overflow, so a huge timeout also lands here
        // rather than wrapping.
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
        // (1, NANOSECONDS) converts to 0 ms and is refused here, while (0, any unit) passes and
        // returns 0.
        if (millis == 0 && timeout > 0) throw new IllegalArgumentException(name + " too small.");
        return (int) millis;
    }

    /**
     * The service ("-api") variant of a host: "-api" goes after the first label, so
     * "mrgs.my.games" gives "mrgs-api.my.games". An api host and a loopback host (a local stand-in
     * server, with or without a port) are returned unchanged.
     */
    @NonNull
    public static String toApiHost(@NonNull String host) {
        // The loopback check runs on the whole authority, so "localhost:8080" stays as it is
        // instead of gaining the suffix.
        if (isApiHost(host) || isLoopbackHost(host)) return host;
        int dot = host.indexOf('.');
        // A host with no dot gets the suffix at the end, e.g. "mrgs" gives "mrgs-api".
        if (dot < 0) return host + API_SUFFIX;
        return host.substring(0, dot) + API_SUFFIX + host.substring(dot);
    }

    public static boolean isApiHost(@Nullable String host) {
        // The suffix may appear anywhere in the host, not only after the first label.
        return host != null && host.contains(API_SUFFIX);
    }

    /**
     * True for "localhost" and loopback address literals, with or without a ":port". Never does a
     * DNS lookup for other names.
     */
    public static boolean isLoopbackHost(@Nullable String authority) {
        if (authority == null || authority.isEmpty()) return false;
        String host = stripPort(authority);
        if ("localhost".equals(host.toLowerCase(Locale.US))) return true;
        // Only IPv4 digits-and-dots or IPv6 colon literals reach InetAddress; for such literals
        // getByName parses the text instead of resolving a name.
        if (!host.matches("[0-9.]+") && !host.contains(":")) return false; // not an address literal
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the authority names a port, e.g. "localhost:8080" or "[::1]:8080".
     */
    public static boolean hasPort(@NonNull String authority) {
        int close = authority.lastIndexOf(']');
        int colon = authority.lastIndexOf(':');
        // The last colon must lie after any closing bracket and be followed by at least one
        // character; without brackets it must also be the only colon, so a bare IPv6 address such
        // as "::1" has no port while "[::1]:8080" does.
        return colon > close && colon < authority.length() - 1
                && (close >= 0 || authority.indexOf(':') == colon);
    }

    @NonNull
    private static String stripPort(@NonNull String authority) {
        // Bracketed IPv6: "[::1]:8080" gives "::1".
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            return close > 0 ? authority.substring(1, close) : authority;
        }
        int colon = authority.indexOf(':');
        if (colon >= 0 && colon == authority.lastIndexOf(':')) return authority.substring(0, colon);
        return authority;
    }

    /**
     * The stored form of a request (see fromJson): url, method, headers, body, persistent and the
     * legacy params.
     */
    @NonNull
    public static JSONObject toJson(@NonNull HttpRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(J_URL, request.url().toString());
        // The method and the body's content type are stored by enum name (e.g. "APPLICATION_JSON",
        // not the header value), because fromJson reads them back with valueOf.
        json.put(J_METHOD, request.method().name());
        JSONArray headers = new JSONArray();
        for (MRGSPair<String, String> header : request.headers()) {
            // Headers go in as an ordered array of name/value objects, so duplicates and order
            // survive the round trip.
            headers.put(new JSONObject().put(J_NAME, header.first).put(J_VALUE, header.second));
        }
        json.put(J_HEADERS, headers);
        HttpRequest.Body body = request.body();
        if (body != null) {
            json.put(J_BODY, new JSONObject()
                    .put(J_CONTENT_TYPE, body.contentType().name())
                    .put(J_CONTENT, body.content()));
        }
        json.put(J_PERSISTENT, request.persistent());
        MRGSMap params = request.params();
        if (params != null) {
            // params is stored as a JSON string inside the object and parsed again by
            // MRGSJson.mapWithString on load.
            json.put(J_PARAMS, params.asJsonString());
        }
        return json;
    }

    @NonNull
    public static HttpRequest fromJson(@NonNull JSONObject json) throws JSONException {
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(json.getString(J_URL))
                .persistent(json.optBoolean(J_PERSISTENT, true));
        JSONObject body = json.optJSONObject(J_BODY);
        HttpRequest.Body requestBody = null;
        if (body != null) {
            requestBody = HttpRequest.Body.create(
                    MediaType.valueOf(body.getString(J_CONTENT_TYPE)), body.getString(J_CONTENT));
        }
        // The body is parsed before the method because Builder.method sets both at once. An
        // unknown method or content type name makes valueOf throw IllegalArgumentException, and a
        // malformed url does the same from Builder.url.
        builder.method(Method.valueOf(json.getString(J_METHOD)), requestBody);
        JSONArray headers = json.optJSONArray(J_HEADERS);
        if (headers != null) {
            for (int i = 0; i < headers.length(); i++) {
                JSONObject header = headers.getJSONObject(i);
                builder.addHeader(header.getString(J_NAME), header.getString(J_VALUE));
            }
        }
        String params = json.optString(J_PARAMS, null);
        if (params != null) {
            builder.params(MRGSJson.mapWithString(params));
        }
        return builder.build();
    }
}
