/*
 * Base of AppsFlyer in-app events, each turning itself into the name-to-value map AppsFlyer logs.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Map;

/**
 * An AppsFlyer in-app event; toMap gives the values passed to AppsFlyerLib.logEvent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class AppsFlyerEvent {

  @NonNull
  public abstract Map<String, Object> toMap();
}
