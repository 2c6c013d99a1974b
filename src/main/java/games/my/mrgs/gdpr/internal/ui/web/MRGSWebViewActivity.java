/*
 * Hosts a single full-screen WebView for one URL and its title, both passed in through the intent
 * by start. The web view lives from onCreate to onDestroy. onBackPressed steps back through the
 * page history before it lets the activity close.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Shows a link of the agreement page inside the app, when links may not leave it or no app on the
 * device opens them. Back goes back in the page history, then closes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSWebViewActivity extends Activity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    @Nullable
    private WebView webView;

    /**
     * The title and URL travel as intent extras, and the new activity is started from the given
     * one.
     */
    public static void start(@NonNull Activity activity, @NonNull String title, @NonNull String url) {
        Intent intent = new Intent(activity, MRGSWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        webView = new WebView(this);
        // links followed on the shown page stay in this web view
        webView.setWebViewClient(new WebViewClient());
        // Pages opened here run with JavaScript and DOM storage enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // Without a URL there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // webView is only null after onDestroy has run.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // destroy frees the web view, and clearing the field keeps onBackPressed from touching
            // a destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
