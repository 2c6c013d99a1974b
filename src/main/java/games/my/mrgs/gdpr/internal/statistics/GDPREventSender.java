/*
 * Sends one GDPR event over HTTP and reports only whether the server answered with success. The
 * client is built once per sender. Each sendEvent call builds a request from the event's three
 * parameter maps, blocks until the answer or a timeout, and then calls the callback exactly once.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.optional.Consumer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The sender of the GDPR events: an event's get_params go into the query of the
 * legacy url of its appId, its post_params into a form body (a GET without them), its
 * header_params into the headers. Sends on the calling thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventSender {

    @NonNull
    private final RestClient client;

    /**
     * 10-second connect and read timeouts, with HostSwapInterceptor applied to every request of
     * this client.
     */
    public GDPREventSender() {
        this(new RestClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HostSwapInterceptor())
                .build());
    }

    /**
     * Lets a caller supply its own client; the default constructor goes through here.
     */
    public GDPREventSender(@NonNull RestClient client) {
        this.client = client;
    }

    /**
     * The callback gets true for a 2xx answer, false for any other answer or a failed request.
     */
    public void sendEvent(@NonNull Event event, @NonNull Consumer<Boolean> callback) {
        boolean result;
        try {
            // A missing app id becomes "", which is still passed on to makeLegacyUrl.
            String appId = String.valueOf(event.getGetParams().get(Event.GET_PARAM_APP_ID, ""));
            // The cast expects the MRGService instance to be an MRGServiceImpl. Any other type
            // throws, which is caught below and reported as a failed send.
            MRGServiceImpl mrgs = (MRGServiceImpl) MRGService.getInstance();
            HttpRequest.Builder builder = new HttpRequest.Builder()
                    .url(mrgs.getHost().makeLegacyUrl(appId, event.getGetParams()))
                    .persistent(false);
            for (Map.Entry<String, Object> header : event.getHeaderParams().entrySet()) {
                builder.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
            if (event.getPostParams().isEmpty()) {
                builder.get();
            } else {
                builder.post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, form(event.getPostParams())));
            }
            // execute blocks the calling thread until the answer arrives or a timeout fails the
            // call.
            HttpResponse response = client.newCall(builder.build()).execute();
            result = response.isSuccessful();
            MRGSLog.d("MRGSGDPR event " + event.getAction() + " sent: " + response.code());
        } catch (Exception e) {
            MRGSLog.error("MRGSGDPR event " + event.getAction() + " failed: " + e);
            result = false;
        }
        // Runs once, after the try, on the calling thread, for success and failure alike.
        callback.accept(result);
    }

    @NonNull
    private static String form(@NonNull MRGSMap params) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return body.toString();
    }
}
