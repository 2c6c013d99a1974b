/*
 * Implements Call. execute builds a chain of the client's interceptors followed by one
 * NetworkInterceptor and passes the original request down it; enqueue does the same on a
 * Dispatcher thread and reports to a Callback. Each RealChain knows its position, so proceed hands
 * the request to the step at that position along with a chain for the next one. The last step
 * opens the HttpURLConnection, writes the body and reads the reply into an HttpResponse.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the client's interceptors in order, then sends the request over HttpURLConnection with the
 * client's timeouts (and socket factory on https).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class RealCall implements Call {
    private static final Charset UTF_8 = Charset.forName("utf-8");
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    @NonNull
    private final RestClient client;
    @NonNull
    private final HttpRequest originalRequest;

    RealCall(@NonNull RestClient client, @NonNull HttpRequest originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @NonNull
    @Override
    public HttpResponse execute() throws IOException {
        // A copy, so appending the network step never changes the client's own list; each execute
        // builds a new chain, so a call can be run again.
        List<Interceptor> interceptors = new ArrayList<>(client.interceptors());
        interceptors.add(new NetworkInterceptor());
        // Traced with [logging, network]: chain 0 proceeds into logging with chain 1, and
        // logging's proceed runs network with chain 2, whose request() is what network sends.
        return new RealChain(interceptors, 0, originalRequest).proceed(originalRequest);
    }

    @Override
    public void enqueue(@NonNull final Callback callback) {
        client.dispatcher().enqueue(() -> {
            final HttpResponse response;
            try {
                response = execute();
            } catch (IOException e) {
                callback.onFailure(RealCall.this, e);
                return;
            }
            try {
                callback.onResponse(RealCall.this, response);
            } catch (IOException e) {
                MRGSLog.error("RealCall callback failed for " + originalRequest.url(), e);
            }
        });
    }

    private static final class RealChain implements Interceptor.Chain {
        private final List<Interceptor> interceptors;
        private final int index;
        private final HttpRequest request;

        RealChain(List<Interceptor> interceptors, int index, HttpRequest request) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            if (index >= interceptors.size()) throw new IllegalStateException("No network step");
            RealChain next = new RealChain(interceptors, index + 1, request);
            HttpResponse response = interceptors.get(index).intercept(next);
            // A null from any step fails the whole call with IllegalStateException rather than an
            // IOException.
            if (response == null) {
                throw new IllegalStateException("Interceptor " + interceptors.get(index) + " returned null");
            }
            return response;
        }
    }

    /**
     * The last step of the chain: one HTTP exchange.
     */
    private final class NetworkInterceptor implements Interceptor {
        @Override
        public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
            HttpRequest request = chain.request();
            HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
            try {
                connection.setConnectTimeout(client.connectTimeoutMillis());
                connection.setReadTimeout(client.readTimeoutMillis());
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // The custom factory applies only to https urls and only when the client has one.
                if (connection instanceof HttpsURLConnection && client.sslSocketFactory() != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(client.sslSocketFactory());
                }
                connection.setRequestMethod(request.method().toString());
                for (MRGSPair<String, String> header : request.headers()) {
                    connection.addRequestProperty(header.first, header.second);
                }

                HttpRequest.Body body = request.body();
                if (body != null) {
                    byte[] bytes = body.content().getBytes(UTF_8);
                    // A Content-Type header added to the request takes precedence over the body's
                    // type.
                    if (connection.getRequestProperty(HEADER_CONTENT_TYPE) == null) {
                        connection.setRequestProperty(HEADER_CONTENT_TYPE, body.contentType().toString());
                    }
                    // Output must be enabled before getOutputStream; the stream is closed before
                    // the response is read.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }

                int code = connection.getResponseCode();
                // HttpURLConnection returns -1 when the reply is not valid HTTP; this becomes an
                // IOException so callers see a failure.
                if (code == -1) {
                    throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                }
                String message = connection.getResponseMessage();
                // 4xx and 5xx bodies come from the error stream, which can be null, and the body
                // is then null rather than an exception.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return new HttpResponse(code, message, readBody(stream));
            } finally {
                // The body is already read into a string, so disconnecting here in every case
                // loses nothing.
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) return null;
        try {
            return MRGSStreamUtils.streamToString(stream);
        } finally {
            stream.close();
        }
    }
}
