/*
 * Shows a help or about page in a WebView with JavaScript and DOM storage turned off. onCreate
 * picks a bundled asset page from h5_page_key. An h5_url extra is loaded directly; otherwise the
 * asset page loads first, and fetchRemoteUrl may replace it with an http or https address from the
 * remote config. The WebViewClient reloads the asset page when a main-frame load of any non-asset
 * address fails.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import app.core.ApiClient;

public class H5PageActivity extends AppCompatActivity {

    public WebView webView;
    /**
     * Only the value "about" selects the about page; any other non-empty key, like the default,
     * leads to the help page.
     */
    public String pageKey = "help";
    public String pageUrl = "file:///android_asset/www/help_center.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("h5_title");
        String incomingPageKey = getIntent().getStringExtra("h5_page_key");
        if (!TextUtils.isEmpty(incomingPageKey)) {
            pageKey = incomingPageKey;
        }
        pageUrl = "file:///android_asset/www/" + ("about".equals(pageKey) ? "about.html" : "help_center.html");
        if (TextUtils.isEmpty(title)) {
            title = "帮助中心";
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(android.graphics.Color.WHITE);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame errors cause a fallback. Errors for sub-resources, and failures
                // while already on a bundled asset, are left alone, so a broken asset cannot cause
                // an endless reload.
                if (request != null && request.isForMainFrame()) {
                    String failed = view.getUrl();
                    if (failed != null && !failed.startsWith("file:///android_asset/")) {
                        view.loadUrl(pageUrl);
                    }
                }
            }
        });
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        String urlFromIntent = getIntent().getStringExtra("h5_url");
        // An explicit URL skips the remote config entirely, and the asset page is never shown
        // first.
        if (!TextUtils.isEmpty(urlFromIntent)) {
            webView.loadUrl(urlFromIntent);
        } else {
            webView.loadUrl(pageUrl);
            fetchRemoteUrl();
        }
    }

    public final void fetchRemoteUrl() {
        new Thread(() -> {
            try {
                JSONObject result = ApiClient.fetchConfig();
                JSONObject payload = result == null ? null : result.optJSONObject("data");
                String remoteUrl;
                // A missing enabled flag counts as 1. Any other value leaves the URL empty, and
                // the asset page stays.
                if (payload != null && payload.optInt("enabled", 1) == 1) {
                    remoteUrl = "about".equals(pageKey)
                            ? payload.optString("about_url", "")
                            : payload.optString("help_url", "");
                } else {
                    remoteUrl = "";
                }
                String normalized = remoteUrl == null ? "" : remoteUrl.trim();
                if (!TextUtils.isEmpty(normalized) && isHttpUrl(normalized)) {
                    // The WebView is only used on the UI thread, so the load is posted there.
                    runOnUiThread(() -> loadPage(normalized));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    public final void loadPage(String url) {
        // The config request may finish after the activity is finishing or after onDestroy has
        // cleared webView; the load is skipped in both cases.
        if (!isFinishing() && webView != null) {
            webView.loadUrl(url);
        }
    }

    public final boolean isHttpUrl(String url) {
        String value = url.toLowerCase();
        return value.startsWith("http://") || value.startsWith("https://");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The reference is cleared after destroy, so a late loadPage call sees null and does
            // nothing.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
