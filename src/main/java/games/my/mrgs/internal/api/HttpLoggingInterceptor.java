/*
 * Logging step of the interceptor chain: it writes a request line, passes the request on
 * unchanged, writes the outcome and returns the response as is.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Logs each request (method, url, body size) and its response (code, time, body) through MRGSLog.
 * Headers are not logged, since they carry the access token.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpLoggingInterceptor implements Interceptor {

    @Override
    public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
        HttpRequest request = chain.request();
        HttpRequest.Body body = request.body();
        // The body size is counted in characters of the string, not in encoded bytes.
        MRGSLog.vp("--> " + request.method() + " " + request.url()
                + (body != null ? " (" + body.content().length() + " chars, " + body.contentType() + ")" : ""));
        long start = System.nanoTime();
        HttpResponse response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            MRGSLog.vp("<-- HTTP FAILED: " + request.url() + " " + e);
            // Rethrown after logging, so the failure still reaches execute's caller or onFailure.
            throw e;
        }
        // Integer division truncates, e.g. 2,700,000 ns gives 2 ms.
        long tookMs = (System.nanoTime() - start) / 1000000L;
        MRGSLog.vp("<-- " + response.code() + " " + response.message() + " " + request.url()
                + " (" + tookMs + " ms)");
        MRGSLog.vp("<-- body: " + response.body());
        return response;
    }
}
