/*
 * Shows the About screen and wires its entries to other screens and to external pages. onCreate
 * inflates the layout, sets the action bar title and a fixed version label, and calls
 * addHelpButton. It then attaches click listeners to the privacy, agreement and two record-filing
 * entries. addHelpButton walks down from the content frame to the ScrollView's first child, so it
 * depends on the layout having that shape and quietly does nothing otherwise. The two record
 * handlers open external query pages with ACTION_VIEW and swallow any failure.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

/**
 * 关于页面
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Converts dp to pixels, rounding half up; for example, 3 dp at density 1.5 is 4.5 px, and
     * adding 0.5 before truncating gives 5.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 在"用户协议"按钮后面插入"帮助中心"按钮。
     */
    public final void addHelpButton() {
        try {
            View root = findViewById(android.R.id.content);
            // Stops unless the content frame has a child, because the insert below needs the root
            // ScrollView and its button column.
            if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0) return;
            View scrollView = ((ViewGroup) root).getChildAt(0);
            if (!(scrollView instanceof android.widget.ScrollView)
                    || ((android.widget.ScrollView) scrollView).getChildCount() == 0) return;
            // If the ScrollView's child is not a ViewGroup, this cast throws and the outer catch
            // drops the button with no other effect.
            ViewGroup container = (ViewGroup) ((android.widget.ScrollView) scrollView).getChildAt(0);

            // 插入位置：用户协议按钮之后；找不到时放到末尾
            View backBtn = findViewById(IdRes.btn_about_agreement);
            // indexOfChild returns -1 when the agreement button is not a direct child of the
            // container; that makes insertIndex 0 and puts the help button first.
            int insertIndex = (backBtn != null) ? container.indexOfChild(backBtn) + 1 : container.getChildCount();

            // 创建"帮助中心"按钮
            android.widget.Button helpBtn = new android.widget.Button(this);
            helpBtn.setText("帮助中心");
            helpBtn.setTextSize(14);
            helpBtn.setTextColor(android.graphics.Color.parseColor("#333333"));
            helpBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FFFFFF")));
            // These are LinearLayout params, so they only take effect if the container is a
            // LinearLayout; the height is 48 dp and there is 24 dp below.
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            ((LinearLayout.LayoutParams) lp).bottomMargin = dp(24);
            helpBtn.setLayoutParams(lp);
            helpBtn.setOnClickListener(v -> openHelpPage(v));
            container.addView(helpBtn, insertIndex);
        } catch (Exception ignored) {}
    }

    /** 打开帮助中心 H5 页 */
    public void openHelpPage(View v) {
        // The extra keys must match the names the target activity reads; "help" selects which page
        // it loads.
        Intent intent = new Intent(this, H5PageActivity.class);
        intent.putExtra("h5_title", "帮助中心");
        intent.putExtra("h5_page_key", "help");
        startActivity(intent);
    }

    /** 打开用户协议页 */
    public void openUserAgreement(View v) {
        startActivity(new Intent(this, UserAgreementActivity.class));
    }

    public void openIcpRecord(View v) {
        try {
            // Any exception, such as no app being able to handle the view intent, is swallowed, so
            // the tap then does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")));
        } catch (Exception ignored) {}
    }

    public void openPsbRecord(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.mps.gov.cn/#/query/webSearch")));
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("关于");
        }
        TextView tvVersion = findViewById(IdRes.tv_about_version);
        tvVersion.setText("版本 2.2.6");

        // 新增"帮助中心"按钮
        addHelpButton();

        // 隐私政策
        findViewById(IdRes.btn_about_privacy).setOnClickListener(v ->
            startActivity(new Intent(this, PrivacyActivity.class)));
        // 用户协议按钮 — 打开用户协议页面
        findViewById(IdRes.btn_about_agreement).setOnClickListener(v -> openUserAgreement(v));
        // ICP 备案号 — 打开工信部备案查询网
        findViewById(IdRes.tv_about_icp).setOnClickListener(v -> openIcpRecord(v));
        // 公安备案号 — 打开公安部备案查询网
        findViewById(IdRes.tv_about_psb).setOnClickListener(v -> openPsbRecord(v));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes this activity, returning to whatever launched it.
        finish();
        return true;
    }
}
