/*
 * Shows a toast saying the short video channel is not open yet, then finishes inside onCreate
 * before any layout is set. The back handler steps back through the WebView's history when the
 * view exists, is visible and has history. Otherwise it falls back to the default back behaviour.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ShortVideoActivity extends AppCompatActivity {

    private WebView webView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public void onBackPressed() {
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling finish right after the toast closes this activity immediately, so the user stays
        // on the screen they came from.
        Toast.makeText(ShortVideoActivity.this, "短视频频道暂未开放", Toast.LENGTH_SHORT).show();
        finish();
    }
}
