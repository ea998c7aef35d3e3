package com.ralretec.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 【隐私政策】页面：展示随包的 www/privacy.html。
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("隐私政策");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(false);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/www/privacy.html");
    }
}
