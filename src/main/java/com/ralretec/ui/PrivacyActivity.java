/*
 * Shows the bundled privacy page by writing title and URL extras into its own launch intent before
 * H5PageActivity's onCreate reads them.
 */
package com.ralretec.ui;

import android.os.Bundle;

/**
 * 【隐私政策】页面：展示随包的 www/privacy.html。
 */
public class PrivacyActivity extends H5PageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 随包页面直接作为 h5_url 交给 H5PageActivity 展示，不再拉取远程地址
        getIntent().putExtra("h5_title", "隐私政策").putExtra("h5_url", "file:///android_asset/www/privacy.html");
        // super must run after the extras are set.
        super.onCreate(savedInstanceState);
    }
}
