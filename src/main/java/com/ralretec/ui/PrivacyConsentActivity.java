/*
 * First-launch consent screen built entirely in code: a scrollable column holding the summary
 * text, two links that open the agreement and privacy pages, and agree and disagree buttons.
 * Agreeing stores the consent flag and passes the application context to
 * RalreTec.onPrivacyConsented. It then starts MainActivity in a fresh task and closes this screen.
 * Disagreeing closes this activity and those below it in the task.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralretec.RalreTec;

import util.AppPrefs;

/**
 * 首次启动的隐私政策同意页：同意后记录同意状态、初始化第三方 SDK 并回到首页；不同意则退出。
 */
public class PrivacyConsentActivity extends AppCompatActivity {

    public static final String SUMMARY = "欢迎使用！在使用前，请阅读并同意《用户协议》与《隐私政策》。\n\n"
            + "我们会收集设备标识用于账号与金币记录，收集手机号用于注册登录；广告、统计等第三方服务"
            + "仅在您同意后启动。您可以随时在“我的”页面查看协议或注销账号。";

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel: with density 1.5, 15 dp gives 22.5
        // + 0.5 = 23 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("隐私政策");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView summary = new TextView(this);
        summary.setText(SUMMARY);
        summary.setTextSize(15);
        summary.setTextColor(Color.parseColor("#F2F2F2"));
        box.addView(summary);

        TextView links = new TextView(this);
        links.setText("查看《用户协议》");
        links.setTextColor(Color.parseColor("#4A90D9"));
        links.setPadding(0, dp(12), 0, 0);
        links.setOnClickListener(v -> startActivity(new Intent(this, UserAgreementActivity.class)));
        box.addView(links);

        TextView privacy = new TextView(this);
        privacy.setText("查看《隐私政策》");
        privacy.setTextColor(Color.parseColor("#4A90D9"));
        privacy.setPadding(0, dp(8), 0, dp(16));
        privacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
        box.addView(privacy);

        Button agree = new Button(this);
        agree.setText("同意并继续");
        agree.setOnClickListener(v -> agree());
        box.addView(agree);

        Button disagree = new Button(this);
        disagree.setText("不同意并退出");
        // The consent flag is not written on this path.
        disagree.setOnClickListener(v -> finishAffinity());
        box.addView(disagree);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    public final void agree() {
        // commit() writes synchronously, so the flag is stored before third-party setup starts and
        // before the app moves on.
        AppPrefs.getPrefs(this).edit().putBoolean("has_consented", true).commit();
        RalreTec.onPrivacyConsented(getApplicationContext());
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK removes this screen and anything beneath it, so Back from the home screen
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
