/*
 * Shows the user's level screen: a header with the current level, its name, experience, a hint
 * toward the next level and the level's benefit text, plus a list of ten levels built in code with
 * the current one highlighted. All values are read from the shared LevelInfo instance obtained in
 * onCreate. onCreate binds the views and then fills both parts, and onResume fills them again.
 * refreshLevelInfo needs every header view already bound. renderBenefitList discards the old rows
 * and rebuilds the whole list each time.
 */
package com.ralretec.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.init.LevelTables;

import res.DrawableRes;
import res.IdRes;
import res.LayoutIds;

import data.LevelInfo;

public class LevelActivity extends AppCompatActivity {

  public TextView tvCurrentLevel;
  public TextView tvLevelName;
  public TextView tvLevelExp;
  public TextView tvLevelNextHint;
  public TextView tvLevelBenefit;
  public ProgressBar progressLevel;
  public LinearLayout llBenefitList;
  public LevelInfo levelInfo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_level);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("我的等级");
    }

    levelInfo = LevelInfo.getInstance(this);

    tvCurrentLevel = findViewById(IdRes.tv_level_current);
    tvLevelName = findViewById(IdRes.tv_level_name);
    tvLevelExp = findViewById(IdRes.tv_level_exp);
    tvLevelNextHint = findViewById(IdRes.tv_level_next_hint);
    tvLevelBenefit = findViewById(IdRes.tv_level_benefit);
    progressLevel = findViewById(IdRes.progress_level);
    llBenefitList = findViewById(IdRes.ll_level_benefit_list);

    refreshLevelInfo();
    renderBenefitList();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the header and rebuilds the level list on every return, so the highlighted row
    // follows a level gained on another screen.
    refreshLevelInfo();
    renderBenefitList();
  }

  /**
   * Converts a dp value to pixels with the screen density, rounding to the nearest pixel; for
   * example, at density 2.75, dp(8) gives round(22.0) = 22.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  public final void renderBenefitList() {
    if (llBenefitList == null) {
      return;
    }
    // Clearing first is what lets onResume call this again; without it, each return to the screen
    // would append another ten rows.
    llBenefitList.removeAllViews();

    // A zero-based index compared with the loop counter, while the row label shows i + 1; an index
    // outside 0..9 leaves no row highlighted.
    int currentIdx = levelInfo.getCurrentLevelIndex();

    // The level count is fixed at ten, so LevelTables.levelNames and levelDescriptions each need
    // at least ten entries or the lookups below throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 10; i++) {
      boolean current = (i == currentIdx);

      // 每一行：横向布局
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      int rowPad = dp(8);
      row.setPadding(rowPad, rowPad, rowPad, rowPad);

      // 左侧：等级数字
      TextView tvLv = new TextView(this);
      tvLv.setText("Lv." + (i + 1));
      tvLv.setTextSize(13);
      tvLv.setTypeface(null, Typeface.BOLD);
      tvLv.setTextColor(current ? Color.parseColor("#E6C36A") : Color.parseColor("#8C8C8C"));
      // The minimum width keeps the name column aligned whether the label is "Lv.1" or the wider
      // "Lv.10".
      tvLv.setMinWidth(dp(44));
      row.addView(tvLv);

      // 中间：等级名称 + 权益描述
      LinearLayout infoCol = new LinearLayout(this);
      infoCol.setOrientation(LinearLayout.VERTICAL);
      infoCol.setPadding(dp(8), 0, 0, 0);
      // Zero width with weight 1 makes the info column take all space left after the label and the
      // optional badge.
      row.addView(
          infoCol,
          new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

      TextView tvName = new TextView(this);
      tvName.setText(LevelTables.levelNames[i]);
      tvName.setTextSize(14);
      tvName.setTextColor(current ? Color.parseColor("#E6C36A") : Color.parseColor("#F2F2F2"));
      tvName.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      infoCol.addView(tvName);

      TextView tvDesc = new TextView(this);
      tvDesc.setText(LevelTables.levelDescriptions[i]);
      tvDesc.setTextSize(11);
      tvDesc.setTextColor(Color.parseColor("#8C8C8C"));
      infoCol.addView(tvDesc);

      // 当前等级徽章
      if (current) {
        TextView tvBadge = new TextView(this);
        tvBadge.setText("当前");
        tvBadge.setTextSize(10);
        tvBadge.setTextColor(Color.parseColor("#F0C75E"));
        tvBadge.setBackgroundResource(DrawableRes.bg_badge_gold);
        tvBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
        row.addView(tvBadge);
      }

      llBenefitList.addView(row);
    }
  }

  public final void refreshLevelInfo() {
    int level = levelInfo.getLevel();
    int exp = levelInfo.getExp();
    levelInfo.getLevelStartExp();
    int needTotal = levelInfo.getNextLevelExp();
    int progress = levelInfo.getProgress();

    tvCurrentLevel.setText("Lv." + level);
    tvLevelName.setText(levelInfo.getLevelName());
    // The raw getProgress value is passed straight to the bar, so its scale must match the bar's
    // maximum.
    progressLevel.setProgress(progress);

    // At the top level no next threshold is shown; otherwise the text reads as current over
    // needTotal, and the hint shows the remainder reported by getExpToNextLevel.
    if (levelInfo.isMaxLevel()) {
      tvLevelExp.setText("经验 " + exp + "（已满级）");
      tvLevelNextHint.setText("已达最高等级，感谢陪伴");
    } else {
      tvLevelExp.setText("经验 " + exp + " / " + needTotal);
      tvLevelNextHint.setText("距下一级还需 " + levelInfo.getExpToNextLevel() + " 经验");
    }

    tvLevelBenefit.setText(levelInfo.getLevelBenefit());
  }
}
