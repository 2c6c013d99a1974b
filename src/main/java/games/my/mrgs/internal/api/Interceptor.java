/*
 * Defines one step of the chain RealCall builds; each step gets a Chain holding the request and a
 * way to pass a request to the next step.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Observes or rewrites a request on its way through a call, and may proceed more than once.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
