/*
 * Lists the four HTTP verbs a request can use. Each constant overrides toString to return the verb
 * text, which matches the constant's own name, so the string can be sent as the request method.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum Method {
    GET {
        @NonNull
        @Override
        public final String toString() {
            return "GET";
        }
    },
    POST {
        @NonNull
        @Override
        public final String toString() {
            return "POST";
        }
    },
    DELETE {
        @NonNull
        @Override
        public final String toString() {
            return "DELETE";
        }
    },
    HEAD {
        @NonNull
        @Override
        public final String toString() {
            return "HEAD";
        }
    }
}
