/*
 * Minimal integration. onCreate builds debuggable params with an analytics dev key, then starts
 * the SDK with the app id and secret. It then sets a user id, tracks a custom event with one
 * parameter and adds a metric. The start comes first, before the user, tracker and metrics calls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.tracker.MRGSTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The example game: starts the SDK, then makes a few calls of the other areas.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "1001";
    public static final String SECRET = "example-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGServiceParams params = new MRGServiceParams(MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // analytics: AppsFlyer starts with the game's dev key
        params.setAppsFlyerParams(new games.my.mrgs.analytics.MRGSAppsFlyerParams("example-dev-key"));
        // The activity itself is passed as the context.
        MRGService.service(this, APP_ID, SECRET, params);

        MRGSUsers.getInstance().setUserId("example-user");
        // The event parameters map a name to a value, here level to 3.
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("level", 3);
        MRGSTracker.trackEvent("example_level_up", eventParams);
        MRGSMetrics.addMetric(7, 1, 3, 0);
    }
}
