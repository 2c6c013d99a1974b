/*
 * Holds the settings every call shares: connect and read timeouts, an optional SSL socket factory,
 * a dispatcher and an ordered interceptor list. A Builder collects these values, and build copies
 * them into the client. newCall pairs the client with a request in a RealCall. newBuilder starts a
 * Builder from an existing client, so a variant can be derived without changing the original.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RestClient implements Call.Factory {
    /**
     * These defaults are what connectTimeoutMillis and readTimeoutMillis return when no timeout is
     * set: 10000 each.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    private final Dispatcher dispatcher;

    private final List<Interceptor> interceptors;

    private final int connectTimeout;
    private final int readTimeout;
    @Nullable
    private final SSLSocketFactory sslSocketFactory;

    /**
     * This has the same result as building an empty Builder: default timeouts, no SSL factory, a
     * fresh Dispatcher and no interceptors.
     */
    public RestClient() {
        this(new Builder());
    }

    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @NonNull
    public Dispatcher dispatcher() {
        return dispatcher;
    }

    @NonNull
    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public Call newCall(HttpRequest request) {
        return new RealCall(this, request);
    }

    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Nullable
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    public RestClient(@NonNull Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.dispatcher = builder.dispatcher;
        this.sslSocketFactory = builder.sslSocketFactory;
        // Callers get a read-only view, so adding or removing through interceptors() throws
        // UnsupportedOperationException.
        this.interceptors = Collections.unmodifiableList(builder.interceptors);
    }

    public static final class Builder {
        public int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        public int readTimeout = DEFAULT_READ_TIMEOUT;
        public SSLSocketFactory sslSocketFactory;
        public final Dispatcher dispatcher;
        public final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
            dispatcher = new Dispatcher();
        }

        /**
         * Interceptors keep the order in which they were added. A null one is rejected here
         * instead of failing later during a call.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) throw new IllegalArgumentException("interceptor == null");
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // ApiUtils.checkTimeout converts and checks the value before it is stored as the int
            // that connectTimeoutMillis returns.
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public Builder sslSocketFactory(@Nullable SSLSocketFactory socketFactory) {
            this.sslSocketFactory = socketFactory;
            return this;
        }

        /**
         * The derived builder shares the source client's Dispatcher instance. It gets its own copy
         * of the interceptor list, so adding interceptors here leaves the source client unchanged.
         */
        public Builder(@NonNull RestClient client) {
            this.connectTimeout = client.connectTimeout;
            this.readTimeout = client.readTimeout;
            this.sslSocketFactory = client.sslSocketFactory;
            this.dispatcher = client.dispatcher();
            this.interceptors.addAll(client.interceptors);
        }
    }
}
