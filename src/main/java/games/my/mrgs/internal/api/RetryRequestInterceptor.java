/*
 * Tags each outgoing request with a User-Agent and a fresh unique id, then resends it while the
 * response looks retryable. Before each resend it waits a growing delay. It also rewrites the
 * headers so the server sees the new id, the failed attempt's id, and that failure's code and
 * message. Retrying stops after maxTries resends, on a final status, or when the thread is
 * interrupted.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RetryRequestInterceptor implements Interceptor {
    private static final String HEADER_PARAM_USER_AGENT = "User-Agent";
    private static final String HEADER_PARAM_REQUEST_ID = "mrgs-request-unique-id";
    private static final String HEADER_PARAM_PREVIOUS_REQUEST_ID = "mrgs-previous-request-identifier";
    private static final String HEADER_PARAM_FAILED_REASON = "mrgs-previous-request-fail-reason";
    private static final int MAX_TRIES = 3;
    /**
     * The base delay is 3000 ms, and resend n waits n times that, so the three default resends
     * wait 3, 6 and 9 seconds.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    private final int maxTries;

    public RetryRequestInterceptor() {
        this(MAX_TRIES);
    }

    public RetryRequestInterceptor(int maxTries) {
        this.maxTries = maxTries;
    }

    /**
     * A missing response counts as retryable. Only status 200, 400 and 404 end the loop, so a 500
     * or 401 is sent again.
     */
    private boolean canRetry(HttpResponse response) {
        if (response == null) return true;
        int code = response.code();
        return code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST && code != HttpURLConnection.HTTP_NOT_FOUND;
    }

    private HttpRequest swapRequestId(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        MRGSPair<String, String> idHeader = null;
        // Earlier previous-id and fail-reason headers are removed through the iterator, so each
        // retry carries one of each. The current id header is only remembered at this point.
        Iterator<MRGSPair<String, String>> i = request.headers().iterator();
        while (i.hasNext()) {
            MRGSPair<String, String> h = i.next();
            if (h.first.equals(HEADER_PARAM_REQUEST_ID)) {
                idHeader = h;
            } else if (h.first.equals(HEADER_PARAM_PREVIOUS_REQUEST_ID) || h.first.equals(HEADER_PARAM_FAILED_REASON)) {
                // The previous retry's headers give way to this retry's.
                i.remove();
            }
        }
        if (idHeader != null) {
            request.headers.remove(idHeader);
        }
        // For example, a 503 with the message Service Unavailable gives "code: 503 message:
        // Service Unavailable".
        String failReason = "code: " + response.code()
                + " message: " + response.message();
        return request.newBuilder()
                .addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId())
                .addHeader(HEADER_PARAM_PREVIOUS_REQUEST_ID, idHeader != null ? idHeader.second : "")
                .addHeader(HEADER_PARAM_FAILED_REASON, failReason)
                .build();
    }

    private HttpRequest withRequestId(@NonNull HttpRequest request) {
        return request.newBuilder()
                .addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId())
                .build();
    }

    private HttpRequest withUserAgent(@NonNull HttpRequest request) {
        return request.newBuilder()
                .addHeader(HEADER_PARAM_USER_AGENT, "MRGSHTTPRequest")
                .build();
    }

    @Override
    public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
        HttpRequest request = withRequestId(withUserAgent(chain.request()));
        HttpResponse response = chain.proceed(request);
        // tries counts resends only, so with maxTries 3 the chain runs at most four times, and
        // maxTries 0 turns retrying off.
        int tries = 0;
        while (tries < maxTries && canRetry(response)) {
            tries += 1;
            try {
                Thread.sleep(RETRY_DELAY * tries);
            } catch (InterruptedException e) {
                // Cancelled: the interrupt is kept and the last response returned
                Thread.currentThread().interrupt();
                break;
            }
            request = swapRequestId(request, response);
            response = chain.proceed(request);
        }
        return response;
    }
}
