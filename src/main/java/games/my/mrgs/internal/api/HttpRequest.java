/*
 * Request value and its builder. Builder collects url, method, body, headers, persistent and
 * params; build copies them into an HttpRequest. newBuilder starts a builder from an existing
 * request so that a changed copy can be made. Only the header list is copied on the way in and
 * out; the body and params objects are shared between a request and the builders made from it.
 * RealCall sends these requests, ApiUtils stores and restores them, and MRGServiceApiImpl creates
 * them.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: url, method, headers and an optional body. persistent requests are put back in
 * the sending buffer after a failure. params is the request's legacy info map, which
 * TransferUtils hands to the delegates; it names the request's "action" at its top level.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpRequest {
    /**
     * A public final field that is also returned by url(); it is set only through Builder.url, so
     * it has always passed URL parsing.
     */
    @NonNull
    public final URL url;
    /**
     * Mutable, and not shared with other requests: newBuilder copies it.
     */
    @NonNull
    public final List<MRGSPair<String, String>> headers;
    @NonNull
    private final Method method;
    @Nullable
    private final Body body;
    private final boolean persistent;
    @Nullable
    private final MRGSMap params;

    private HttpRequest(@NonNull Builder builder) {
        // url is the only required field; a builder on which url was never called fails here.
        if (builder.url == null) throw new IllegalStateException("url == null");
        this.url = builder.url;
        // Because of the copy, headers added to the builder after build do not show up in this
        // request.
        this.headers = new ArrayList<>(builder.headers);
        this.method = builder.method;
        this.body = builder.body;
        this.persistent = builder.persistent;
        this.params = builder.params;
    }

    @NonNull
    public URL url() {
        return url;
    }

    @NonNull
    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @NonNull
    public Method method() {
        return method;
    }

    @Nullable
    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    @Nullable
    public MRGSMap params() {
        return params;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpRequest{" + method + " " + url + "}";
    }

    /**
     * Starts as a persistent GET with no headers.
     */
    public static final class Builder {
        @Nullable
        private URL url;
        @NonNull
        private final List<MRGSPair<String, String>> headers;
        @NonNull
        private Method method = Method.GET;
        @Nullable
        private Body body;
        /**
         * New requests are persistent unless persistent(false) is called.
         */
        private boolean persistent = true;
        @Nullable
        private MRGSMap params;

        public Builder() {
            headers = new ArrayList<>();
        }

        /**
         * Used by newBuilder: headers get a fresh list, while body and params stay the same
         * objects as in the request.
         */
        private Builder(@NonNull HttpRequest request) {
            url = request.url;
            headers = new ArrayList<>(request.headers);
            method = request.method;
            body = request.body;
            persistent = request.persistent;
            params = request.params;
        }

        /**
         * @throws IllegalArgumentException if the url is malformed
         */
        @NonNull
        public Builder url(@NonNull String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad url: " + url, e);
            }
            return this;
        }

        @NonNull
        public Builder get() {
            // Also clears any body set earlier.
            return method(Method.GET, null);
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            return method(Method.POST, body);
        }

        @NonNull
        public Builder method(@NonNull Method method, @Nullable Body body) {
            // The body given replaces any earlier one, null included.
            this.method = method;
            this.body = body;
            return this;
        }

        @NonNull
        public Builder addHeader(@NonNull String name, @NonNull String value) {
            // Appends, so the same name can be added twice and both values are sent, in order.
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        @NonNull
        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /**
         * The legacy info of this request, e.g. the GET map {action: "userLogin"} of an old map
         * request; it comes back as the "params" entry of TransferUtils.toMRGSMap, the info the
         * delegates get, which routes failures by its "action".
         */
        @NonNull
        public Builder params(@Nullable MRGSMap params) {
            this.params = params;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }

    /**
     * Body content is kept as a string; RealCall encodes it as UTF-8 when sending and uses
     * contentType as the Content-Type header when none was set.
     */
    public static final class Body {
        @NonNull
        private final MediaType contentType;
        @NonNull
        private final String content;

        private Body(@NonNull MediaType contentType, @NonNull String content) {
            this.contentType = contentType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType contentType, @NonNull String content) {
            return new Body(contentType, content);
        }

        @NonNull
        public MediaType contentType() {
            return contentType;
        }

        @NonNull
        public String content() {
            return content;
        }
    }
}
