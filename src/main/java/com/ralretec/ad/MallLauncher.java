/*
 * Static entry points that open a "mall" page as either a Pangle rewarded video or a full-screen
 * ad, and that credit a browse reward once it is earned. openRewardVideo checks the Activity, the
 * ad code id and the SDK manager, then loads a portrait rewarded video carrying the reward name
 * and amount, the device-based user id and a JSON userData string. Once the ad loads, it binds a
 * listener that files at most one report per shown ad and then shows the ad. Each report runs on
 * its own thread: it derives a per-day sequenced event id from SharedPreferences and calls
 * ApiClient.reportEvent. A successful or duplicated reply shows a toast; anything else puts the
 * event into FailedReportQueue and flushes that queue. openFullScreenMall hands loading to
 * FullScreenAdLoader and shows UI only for errors.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;

/**
 * 商城入口
 *
 * - openRewardVideo() 以激励视频页打开商城；openFullScreenMall() 以插全屏打开商城。
 * - 浏览奖励达成后在后台申报，申报失败时写入补报队列。
 */
public abstract class MallLauncher {

    /** 激励视频广告位 codeId（商城页）。 */
    private static final String REWARD_AD_CODE_ID = "YOUR_MALL_REWARD_CODE_ID";

    /** 插全屏广告位 codeId（商城插全屏）。 */
    private static final String FULLSCREEN_AD_CODE_ID = "YOUR_MALL_FULLSCREEN_CODE_ID";

    public static void openRewardVideo(final Activity activity) {
        // A null or finishing Activity returns silently, with no toast, because there is nothing
        // to show it on.
        if (activity == null || activity.isFinishing()) return;
        // An empty code id disables the page and shows the "not open yet" toast instead.
        if (!isRewardAdEnabled()) {
            Toast.makeText(activity, "商城暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }

        final TTAdManager manager = AdManager.getInstance().getTTAdManager();
        if (manager == null) {
            Log.e("EcoMallLauncher", "SDK 未初始化，无法加载商城页");
            Toast.makeText(activity, "广告组件未就绪，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Toast.makeText(activity, "正在打开商城…", Toast.LENGTH_SHORT).show();
            TTAdNative adNative = manager.createAdNative(activity);
            // The mediation slot repeats the reward name and amount of the outer slot and adds its
            // own options: sound on, no bid notification and a visible close button.
            MediationAdSlot adSlot = new MediationAdSlot.Builder()
                    .setMuted(false)
                    .setBidNotify(false)
                    .setRewardName("金币")
                    .setRewardAmount(100)
                    .setAllowShowCloseBtn(true)
                    .build();
            // With buildUserData(100, 30) the userData is
            // [{"name":"ec_reward_gold","value":"100"},{"name":"ec_reward_duration","value":"30"}];
            // the user id may be "" when no device id is available.
            final AdSlot slot = new AdSlot.Builder()
                    .setCodeId(REWARD_AD_CODE_ID)
                    .setAdCount(1)
                    .setImageAcceptedSize(600, 900)
                    .setRewardName("金币")
                    .setRewardAmount(100)
                    .setUserID(getUserId(activity))
                    // 竖屏
                    .setOrientation(1)
                    .setUserData(buildUserData(100, 30))
                    .setMediationAdSlot(adSlot)
                    .build();

            adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e("EcoMallLauncher", "商城页加载失败: code=" + code + ", msg=" + message);
                    Toast.makeText(activity, "商城内容加载失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRewardVideoCached() {
                    Log.e("EcoMallLauncher", "商城页素材缓存完成");
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ad) {
                    Log.e("EcoMallLauncher", "商城页素材缓存完成(v2)");
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    Log.e("EcoMallLauncher", "商城页加载成功，开始展示");
                    // The Activity may finish while the ad loads, so showing is skipped then; the
                    // reward listener is bound before showRewardVideoAd so no reward callback is
                    // missed.
                    if (activity.isFinishing()) return;
                    bindRewardListener(activity, ad);
                    try {
                        ad.showRewardVideoAd(activity);
                    } catch (Throwable t) {
                        Log.e("EcoMallLauncher", "商城页展示异常", t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e("EcoMallLauncher", "商城页加载异常", t);
            Toast.makeText(activity, "商城暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFullScreenMall(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (!isFullScreenAdEnabled()) {
            Toast.makeText(activity, "商城暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }

        final TTAdManager manager = AdManager.getInstance().getTTAdManager();
        if (manager == null) {
            Log.e("EcoMallLauncher", "SDK 未初始化，无法加载商城插全屏");
            Toast.makeText(activity, "广告组件未就绪，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Toast.makeText(activity, "正在打开商城…", Toast.LENGTH_SHORT).show();
            FullScreenAdLoader loader = new FullScreenAdLoader(activity, FULLSCREEN_AD_CODE_ID);
            loader.setCallback(new FullScreenAdLoader.FullScreenAdCallback() {
                @Override
                public void onError(int code, String message) {
                    Log.e("EcoMallLauncher", "商城插全屏加载失败: code=" + code
                            + ", msg=" + message);
                    // The toast is posted to the UI thread, whatever thread delivers the error,
                    // and is skipped if the Activity has finished by then.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                Toast.makeText(activity, "商城暂不可用",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // Success is handled entirely inside FullScreenAdLoader; this callback reacts only to
            // errors.
            loader.loadAd();
        } catch (Throwable t) {
            Log.e("EcoMallLauncher", "商城插全屏加载异常", t);
            Toast.makeText(activity, "商城暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showBrowseReward(final Activity activity, final int coins) {
        showBrowseRewardToast(activity, coins);
    }

    public static void bindRewardListener(final Activity activity,
                                          final TTRewardVideoAd ad) {
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            // 防止同一次展示重复申报
            public boolean rewardGranted = false;

            @Override
            public void onAdShow() {
                Log.e("EcoMallLauncher", "商城页已展示");
            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {
                Log.e("EcoMallLauncher", "商城页已关闭");
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError() {
                Log.e("EcoMallLauncher", "商城页视频错误");
            }

            @Override
            public void onRewardVerify(boolean verify, int amount, String name,
                                       int errorCode, String info) {
                Log.e("EcoMallLauncher", "onRewardVerify verify=" + verify
                        + " amount=" + amount + " name=" + name + " code=" + errorCode);
                // A false verify is logged and ignored.
                if (verify) grantReward(true);
            }

            @Override
            public void onSkippedVideo() {
                Log.e("EcoMallLauncher", "商城页被跳过（浏览未达成，不申报）");
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType,
                                        Bundle extraInfo) {
                Log.e("EcoMallLauncher", "onRewardArrived valid=" + isRewardValid
                        + " type=" + rewardType);
                if (isRewardValid) grantReward(true);
            }

            // The flag is set before reporting starts, so a second valid callback returns at once
            // even if the first report later fails.
            public final void grantReward(boolean valid) {
                if (valid && !rewardGranted) {
                    rewardGranted = true;
                    reportReward(activity);
                }
            }
        });
    }

    public static void reportReward(final Activity activity) {
        reportRewardInBackground(activity);
    }

    public static void reportRewardInBackground(final Activity activity) {
        // Network and preference work run off the UI thread on a thread named "ecmall-report".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = getUserId(activity);
                    // Locale.US keeps the yyyyMMdd digits ASCII; the date comes from the device's
                    // default time zone, so the sequence restarts when that local date changes.
                    String dateStr = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    SharedPreferences prefs = activity.getSharedPreferences("ecmall_event", Activity.MODE_PRIVATE);
                    // The counter is bumped before the report is sent, so on the first report of a
                    // day 0 becomes 1 and the id is "ecmall:<userId>:<yyyyMMdd>:1"; a failed send
                    // still uses up that number, and the queued retry keeps the same id.
                    int count = prefs.getInt("seq_" + dateStr, 0);
                    int seq = count + 1;
                    prefs.edit().putInt("seq_" + dateStr, seq).apply();
                    String eventId = "ecmall:" + userId + ":" + dateStr + ":" + seq;

                    JSONObject json = null;
                    try {
                        json = ApiClient.reportEvent(userId, "ECMALL", "reward", eventId, System.currentTimeMillis(), 0, "", 0);
                    } catch (Throwable t) {
                        Log.e("EcoMallLauncher", "ECMALL 即时申报异常", t);
                    }

                    if (json != null) {
                        // A "duplicated" reply counts as success, so re-sending an already
                        // recorded eventId still shows the toast; a missing reward_coins gives 0
                        // and the "recorded" wording.
                        boolean ok = json.optBoolean("success", false) || json.optBoolean("duplicated", false);
                        int revenueCoins = json.optInt("reward_coins", 0);
                        Log.e("EcoMallLauncher", "ECMALL 即时申报 ok=" + ok + " coins=" + revenueCoins);
                        if (ok) {
                            showBrowseReward(activity, revenueCoins);
                            return;
                        }
                    }

                    // Reached when the call threw (json null) or was not ok: the event is queued
                    // with the same eventId, then the whole queue is flushed, and a zero-coin
                    // toast appears if any entry went through, which may include older ones.
                    FailedReportQueue.enqueue(activity, "ECMALL", System.currentTimeMillis(), eventId, "reward", 0, "", 0);
                    FailedReportQueue.flush(activity, new FailedReportQueue.ReportCallback() {
                        @Override
                        public void onFlushed(int flushedCount, int remainingCount) {
                            if (flushedCount > 0) {
                                showBrowseReward(activity, 0);
                            }
                        }
                    });
                } catch (Throwable t) {
                    // A failure anywhere in the preparation is only logged; the reward is then
                    // neither reported nor queued.
                    Log.e("EcoMallLauncher", "ECMALL 申报准备失败", t);
                }
            }
        }, "ecmall-report").start();
    }

    public static void showBrowseRewardToast(final Activity activity, final int coins) {
        // The finishing check is repeated inside the runnable because the Activity can finish
        // between posting and running; for example, coins=50 shows "浏览奖励 +50 金币" and coins=0 shows
        // "浏览奖励已记录".
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                Toast.makeText(activity,
                        coins > 0 ? "浏览奖励 +" + coins + " 金币" : "浏览奖励已记录",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isRewardAdEnabled() {
        // The page counts as enabled whenever its code id is non-empty.
        return !TextUtils.isEmpty(REWARD_AD_CODE_ID);
    }

    public static boolean isFullScreenAdEnabled() {
        return !TextUtils.isEmpty(FULLSCREEN_AD_CODE_ID);
    }

    public static String getUserId(Activity activity) {
        return fetchUserId(activity);
    }

    public static String fetchUserId(Activity activity) {
        try {
            // Returns the trimmed device id, or "" when it is null, blank or the lookup throws.
            String deviceId = DeviceManager.getInstance(activity).getDeviceId();
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                return deviceId.trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String buildUserData(int coins, int videoDuration) {
        // Yields a two-entry JSON array with the values stored as strings, or "" if building it
        // throws.
        try {
            JSONArray dataArray = new JSONArray();

            JSONObject coinData = new JSONObject();
            coinData.put("name", "ec_reward_gold");
            coinData.put("value", String.valueOf(coins));
            dataArray.put(coinData);

            JSONObject durationData = new JSONObject();
            durationData.put("name", "ec_reward_duration");
            durationData.put("value", String.valueOf(videoDuration));
            dataArray.put(durationData);

            return dataArray.toString();
        } catch (Throwable t) {
            Log.e("EcoMallLauncher", "构建 userData 失败", t);
            return "";
        }
    }
}
