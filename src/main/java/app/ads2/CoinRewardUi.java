/*
 * Shows coin-reward feedback over an Activity: an animated badge layered onto the content
 * FrameLayout, Toasts built from earned and daily totals, and a full-screen modal card whose
 * completion callback runs at most once. showCoinToast and showTaskRewardToast show the badge
 * first and then a Toast, and the dialog falls back to the badge if building it throws. Each show
 * method bails out when the host is null, finishing or destroyed; the dialog methods still run the
 * callback in that case. Only the dialog work is posted with runOnUiThread, while the badge and
 * Toast helpers run on the caller's thread. Rendering errors are caught and swallowed so a failed
 * popup never breaks the caller, and all dp sizes go through convertDpToPx.
 */
package app.ads2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import app.res.AnimRes;
import app.res.DrawableRes;

/**
 * 金币任务奖励 UI（动效 + 文案）。
 *
 * <p>特性：
 * <ul>
 *     <li>纯 Android 自带 View + Animation</li>
 *     <li><b>零网络</b>：逻辑全部基于当前 Activity</li>
 *     <li><b>Activity 安全</b>：finishing/destroyed 状态下直接短路</li>
 * </ul>
 *
 * <p>两套行为：
 * <ol>
 *   <li>{@link #showCoinToast}：轻量提示 + 浅色角标，用于直接发金币任务完成</li>
 *   <li>{@link #showRewardDialog}：中央模态居中显示 + 延迟回调，用于广告奖励</li>
 * </ol>
 * 后者的回调执行时机由按钮点击或 dialog 关闭触发。
 */
public abstract class CoinRewardUi {

    /** 金币浅色角标（任务完成轻反馈） */
    public static void showCoinBadge(Activity host, int coinsEarned, String source) {
        // Zero or negative amounts show nothing, so callers can pass any computed delta without
        // filtering it first.
        if (host == null || coinsEarned <= 0) return;
        if (host.isFinishing() || host.isDestroyed()) return;
        try {
            // 找内容根节点作为浮层父容器
            View contentRoot = host.findViewById(android.R.id.content);
            // The badge is added as an overlay child of the content root, which needs FrameLayout
            // stacking; any other root type silently skips the badge.
            if (!(contentRoot instanceof FrameLayout)) return;
            final FrameLayout root = (FrameLayout) contentRoot;

            // 角标容器：图标 + 文案
            final LinearLayout container = new LinearLayout(host);
            // Horizontal container: a 28dp coin icon followed by the amount text, vertically
            // centred against each other.
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            // 与 layout 树上其他元素叠加：直接 add 到 content root
            ImageView icon = new ImageView(host);
            // convertDpToPx scales by screen density, e.g. 28dp at density 2.75 gives
            // Math.round(77.0) = 77px.
            icon.setImageResource(DrawableRes.ic_coin_reward);
            int iconSize = convertDpToPx(host, 28);
            container.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView text = new TextView(host);
            text.setText("+" + coinsEarned + " 金币");
            text.setTextColor(0xFFFFB300);  // 暖金
            text.setTextSize(18);
            text.setTypeface(null, android.graphics.Typeface.BOLD);
            text.setShadowLayer(4, 0, 2, 0x66000000);
            // source is never displayed; it is only attached as the accessibility content
            // description of the amount text.
            if (source != null && !source.isEmpty()) {
                text.setContentDescription(source);
            }
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tp.leftMargin = convertDpToPx(host, 6);
            container.addView(text, tp);

            // WRAP_CONTENT with CENTER gravity places the badge in the middle of the content area,
            // above the existing layout.
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fp.gravity = Gravity.CENTER;
            root.addView(container, fp);

            // The two animations run in sequence: the in animation's end listener starts out, and
            // out's end listener removes the container, so the badge cleans itself up without a
            // timer.
            Animation in = AnimationUtils.loadAnimation(host, AnimRes.coin_reward_in);
            Animation out = AnimationUtils.loadAnimation(host, AnimRes.coin_reward_out);
            // Removal is wrapped in try because it runs later from the animation callback, after
            // the Activity may have changed state.
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override public void onAnimationRepeat(Animation a) {}
                @Override public void onAnimationEnd(Animation a) {
                    try { root.removeView(container); } catch (Throwable ignored) {}
                }
            });
            // If starting the out animation throws, the container is removed at once instead of
            // being left stuck on screen.
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override public void onAnimationRepeat(Animation a) {}
                @Override public void onAnimationEnd(Animation a) {
                    try {
                        container.startAnimation(out);
                    } catch (Throwable t) {
                        root.removeView(container);
                    }
                }
            });
            // Only the in animation is started here; everything after it is driven by the
            // listeners above.
            container.startAnimation(in);
        } catch (Throwable ignored) {
            // 弹层出错不影响主流程
        }
    }

    /**
     * Alias of convertDpToPx, used by the dialog layout code.
     */
    public static int dpToPx(Activity host, int dp) {
        return convertDpToPx(host, dp);
    }

    public static int convertDpToPx(Activity host, int dp) {
        // host must be non-null; the callers check for null before reaching any dp conversion.
        float density = host.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** 轻量反馈：金币角标 + 短 Toast（用于直接完成奖励任务）。 */
    public static void showCoinToast(Activity host, int coinsEarned,
                                     int totalToday, int serverTotal, String source) {
        // Same early exit as the badge, so neither the badge nor the Toast appears for a
        // non-positive amount.
        if (host == null || coinsEarned <= 0) return;

        // 优先弹角标
        showCoinBadge(host, coinsEarned, source);

        // 再补一条 Toast 文案提示
        try {
            // Re-checked because showCoinBadge returns on its own and does not tell this method
            // whether the Activity was usable.
            if (host.isFinishing() || host.isDestroyed()) return;
            // Example: coinsEarned 10, totalToday 30, serverTotal 0 gives this-time 10,
            // accumulated 30, and today's total shown as pending sync.
            StringBuilder sb = new StringBuilder();
            sb.append("本次到账 ").append(coinsEarned).append(" 金币");
            // The accumulated part is added only when totalToday exceeds this payout; if they are
            // equal it would just repeat the same number.
            if (totalToday > coinsEarned) {
                sb.append("，本次累计 ").append(totalToday).append(" 金币");
            }
            // A serverTotal of zero or below is treated as not yet known, and the pending-sync
            // wording is shown instead of a number.
            sb.append(" · 今日累计 ")
                    .append(serverTotal > 0 ? (serverTotal + " 金币") : "待同步");
            Toast.makeText(host, sb.toString(), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * 中央模态奖励对话框。
     *
     * <p>用于广告奖励等需要明确确认的场景。回调执行时机：
     * <ol>
     *   <li>用户点击"开心收下"——最常见路径</li>
     *   <li>dialog 被关闭（dismiss）——走兜底</li>
     * </ol>
     *
     * <p>回调执行后不再自动重复调用（一次性 AtomicBoolean 闭锁）。
     */
    public static void showRewardDialog(final Activity host, final int coinsEarned,
                                        final String source, final Runnable onDone) {
        // Passes a null description, so with coinsEarned of zero or below the title falls back to
        // the built-in no-coins text.
        showRewardDialogWithCallback(host, coinsEarned, source, null, onDone);
    }

    /**
     * 奖励弹窗，可附带主标题文案。
     *
     * <p>与 {@link #showRewardDialog} 区别：支持调用方传入 {@code description}，
     * 当 {@code coinsEarned <= 0} 时用作主标题文案。
     *
     * @param description 可选，无金币到账时显示的主标题。
     */
    public static void showRewardDialogWithCallback(final Activity host, final int coinsEarned,
                                                    final String source,
                                                    final String description,
                                                    final Runnable onDone) {
        // When no dialog can be shown, onDone still runs right away on the caller's thread. It
        // runs outside the once guard, so an exception from it reaches the caller.
        if (host == null) {
            if (onDone != null) onDone.run();
            return;
        }
        if (host.isFinishing()) {
            if (onDone != null) onDone.run();
            return;
        }
        if (host.isDestroyed()) {
            if (onDone != null) onDone.run();
            return;
        }

        // runOnUiThread runs the block at once if already on the main thread and posts it
        // otherwise; the dialog and views are built there.
        host.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Latch shared by the button click, the dismiss listener and the error fallback:
                // whichever reaches once first runs onDone, and later calls do nothing.
                final AtomicBoolean called = new AtomicBoolean(false);
                // Exceptions from onDone are swallowed here so a faulty callback cannot break
                // dismissal or the fallback path.
                final Runnable once = new Runnable() {
                    @Override public void run() {
                        if (called.compareAndSet(false, true)) {
                            if (onDone != null) {
                                try { onDone.run(); } catch (Throwable ignored) {}
                            }
                        }
                    }
                };

                try {
                    // Translucent fullscreen theme, so the semi-transparent root below dims the
                    // whole screen around the centred card.
                    final Dialog dialog = new Dialog(host,
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                    // Root: vertical LinearLayout centring its single child, the card, on an 0xCC
                    // black backdrop.
                    LinearLayout root = new LinearLayout(host);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setGravity(Gravity.CENTER);
                    root.setBackgroundColor(0xCC000000);

                    // Card: white rounded rectangle (18dp corners) with 28dp padding on top and
                    // sides and 20dp at the bottom, children centred horizontally.
                    LinearLayout card = new LinearLayout(host);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setGravity(Gravity.CENTER_HORIZONTAL);
                    GradientDrawable cardBg = new GradientDrawable();
                    cardBg.setColor(0xFFFFFFFF);
                    cardBg.setCornerRadius(dpToPx(host, 18));
                    card.setBackground(cardBg);
                    int pad = dpToPx(host, 28);
                    card.setPadding(pad, pad, pad, dpToPx(host, 20));

                    ImageView big = new ImageView(host);
                    big.setImageResource(DrawableRes.ic_coin_reward);
                    int bigSize = dpToPx(host, 72);
                    card.addView(big, new LinearLayout.LayoutParams(bigSize, bigSize));

                    // 主标题：根据是否有 description / coinsEarned 切换文案
                    TextView tv = new TextView(host);
                    // A description that is blank after trimming counts as absent.
                    final boolean hasDescription = description != null
                            && !description.trim().isEmpty();
                    // Title priority: any positive amount wins, then a non-blank trimmed
                    // description, then the default no-coins text. The description is ignored
                    // whenever coins were earned.
                    if (coinsEarned > 0) {
                        tv.setText("恭喜获得奖励");
                    } else if (hasDescription) {
                        tv.setText(description.trim());
                    } else {
                        tv.setText("本次无金币到账");
                    }
                    tv.setTextColor(0xFF212121);
                    // 仅显示 description 时用较小字号
                    tv.setTextSize(coinsEarned > 0 ? 19 : (hasDescription ? 16 : 19));
                    tv.setTypeface(null, android.graphics.Typeface.BOLD);
                    tv.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvLp.topMargin = dpToPx(host, 14);
                    card.addView(tv, tvLp);

                    // The large amount, unit line and revenue note are added only for a positive
                    // amount; otherwise the card shows just the icon, title, source line and
                    // button.
                    if (coinsEarned > 0) {
                        TextView amt = new TextView(host);
                        amt.setText("+" + coinsEarned);
                        amt.setTextColor(0xFFFF9800);
                        amt.setTextSize(40);
                        amt.setTypeface(null, android.graphics.Typeface.BOLD);
                        amt.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        alp.topMargin = dpToPx(host, 6);
                        card.addView(amt, alp);

                        TextView unit = new TextView(host);
                        unit.setText("金币已到账");
                        unit.setTextColor(0xFF616161);
                        unit.setTextSize(14);
                        unit.setGravity(Gravity.CENTER);
                        card.addView(unit);

                        TextView note = new TextView(host);
                        note.setText("已按本次广告收益动态计入余额");
                        note.setTextColor(0xFF9E9E9E);
                        note.setTextSize(12);
                        note.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        nlp.topMargin = dpToPx(host, 4);
                        card.addView(note, nlp);
                    }

                    TextView src = new TextView(host);
                    // The source line is always added, even with empty text, so the button keeps
                    // the same position and spacing either way.
                    src.setText(source != null && !source.isEmpty()
                            ? ("来源：" + source) : "");
                    src.setTextColor(0xFF9E9E9E);
                    src.setTextSize(12);
                    src.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    slp.topMargin = dpToPx(host, 10);
                    card.addView(src, slp);

                    // 主按钮（圆角橙色背景）
                    TextView btn = new TextView(host);
                    // The button's MATCH_PARENT width fills the card's 280dp width minus its
                    // padding; it is 46dp tall with 24dp corners.
                    btn.setText("开心收下");
                    btn.setTextColor(0xFFFFFFFF);
                    btn.setTextSize(16);
                    btn.setTypeface(null, android.graphics.Typeface.BOLD);
                    btn.setGravity(Gravity.CENTER);
                    GradientDrawable btnBg = new GradientDrawable();
                    btnBg.setColor(0xFFFF9800);
                    btnBg.setCornerRadius(dpToPx(host, 24));
                    btn.setBackground(btnBg);
                    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(host, 46));
                    blp.topMargin = dpToPx(host, 20);
                    card.addView(btn, blp);

                    // Clicking dismisses first and then calls once. The dismiss listener also
                    // calls once, and the AtomicBoolean makes sure onDone runs a single time.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            try { dialog.dismiss(); } catch (Throwable ignored) {}
                            once.run();
                        }
                    });
                    // Covers any dismissal that does not come from the button, such as a dismiss
                    // caused by the host window going away.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface d) {
                            once.run();
                        }
                    });

                    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                            dpToPx(host, 280),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    root.addView(card, cardLp);
                    dialog.setContentView(root);
                    // Neither an outside touch nor back closes the dialog, so the normal way out
                    // is the button.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The window is stretched to full screen after show() with the same 0xCC dim
                    // as the root, so the backdrop covers everything behind the card.
                    Window w = dialog.getWindow();
                    if (w != null) {
                        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
                        w.setBackgroundDrawable(new ColorDrawable(0xCC000000));
                    }
                } catch (Throwable t) {
                    // dialog 路径出错 → 退到角标 + 回调（至少不阻塞主流程）
                    showCoinBadge(host, coinsEarned, source);
                    // After any error while building or showing the dialog, the badge is shown
                    // instead (nothing if coinsEarned is zero or below), and onDone still runs
                    // through the latch.
                    once.run();
                }
            }
        });
    }

    /** 观看广告后的累计到账 Toast 提示 */
    public static void showWatchRewardToast(Activity host, int coinsEarned,
                                            int totalToday) {
        // No badge here, only a Toast; a non-positive amount shows nothing.
        if (host == null || coinsEarned <= 0) return;
        try {
            if (host.isFinishing() || host.isDestroyed()) return;
            // Example: coinsEarned 50, totalToday 120 gives a total of 50 for this viewing and 120
            // today; a totalToday of zero or below shows pending sync instead.
            StringBuilder sb = new StringBuilder();
            sb.append("本次观看共到账 ").append(coinsEarned).append(" 金币");
            sb.append(" · 今日累计 ")
                    .append(totalToday > 0 ? (totalToday + " 金币") : "待同步");
            // LENGTH_LONG, unlike the short Toasts of the other helpers.
            Toast.makeText(host, sb.toString(), Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }

    /** 完成任务提示：金币角标 + Toast */
    public static void showTaskRewardToast(Activity host, int coinsEarned,
                                           String source) {
        if (host == null || coinsEarned <= 0) return;
        // The badge does its own host checks; the state check below guards only the Toast.
        showCoinBadge(host, coinsEarned, source);
        try {
            if (host.isFinishing() || host.isDestroyed()) return;
            Toast.makeText(host, "已完成任务，获得 " + coinsEarned + " 金币",
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }
}
