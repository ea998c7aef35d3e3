package com.ralretec.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 【用户协议】页面：展示随包的 www/agreement.html。
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("用户协议");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(false);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/www/agreement.html");
    }
}
