/*
 * Bridges the drama SDK's paid-episode unlock callbacks to rewarded-video ads, and guards each
 * episode with the persistent store in UnlockTransactions. unlockFlowStart answers the SDK with an
 * ad-based unlock request. showCustomAd then resolves the target episode and asks beginAd whether
 * to load an ad, grant the episode straight away, or refuse. AdCallbackWrapper writes the ad
 * outcome into the store before forwarding it, and unlockFlowEnd marks the episode unlocked or
 * releases its in-flight record. The optional unlockSink is told about grants and successes, and
 * the optional hostSource can override the SDK's episode number.
 */
package app.unlock;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.model.DJXUnlockModeType;

import java.util.Map;

import logging.AppLogger;

/**
 * 付费剧集解锁监听器：统一按激励视频解锁，并通过 UnlockTransactions 记录每集的广告事务。
 *
 * beginAd 返回码的处理：
 *   0 放行          → 拉起激励广告
 *   1 该集已解锁     → 直接放行
 *   2 广告已看完未解锁 → 直接放行补偿
 *   3 进行中或异常    → 拒绝
 */
public class DramaUnlockListener implements IDJXDramaUnlockListener {

    private static final String TAG = "DjxUnlockListener";

    /**
     * Also serves as the Context for every transaction, policy and event-tracking call;
     * showCustomAd reports an error and calls onError when it is null.
     */
    public final Activity activity;
    // 解锁结果回调（可为空）
    public final UnlockFlowCallback unlockSink;
    // 宿主当前目标集解析器（可为空）：与 SDK 集号不一致时以宿主为准
    public final HostEpisodeSource hostSource;

    /**
     * Receives unlock outcomes; this listener calls onUnlockedWithoutAd and onUnlockSucceeded
     * itself and also hands the sink to RewardUnlockLoader, checking it for null at each use here.
     */
    public interface UnlockFlowCallback {
        void onUnlockFailed(int reason); // 解锁广告失败：1 加载失败，2 播放异常，3 未看完
        void onUnlockSucceeded(long dramaId, int episodeIndex); // unlockFlowEnd 成功且集号有效时回调
        void onUnlockedWithoutAd(boolean alreadyWatched); // 事务恢复放行时回调：true=广告已看完未解锁，false=该集已解锁
        void onAdCompleted(); // 解锁广告激励到账
    }

    /** 宿主目标集解析。 */
    public interface HostEpisodeSource {
        /**
         * A value of 0 or less counts as no host episode; an exception thrown here is logged and
         * likewise ignored.
         */
        int getHostEpisode();
    }

    /**
     * With no sink and no host source, episode numbers come from the SDK alone.
     */
    public DramaUnlockListener(Activity activity) {
        this(activity, null, null);
    }

    public DramaUnlockListener(Activity activity, UnlockFlowCallback callback,
                               HostEpisodeSource hostSource) {
        this.activity = activity;
        this.unlockSink = callback;
        this.hostSource = hostSource;
    }

    /**
     * 解析本次解锁的目标集：优先 SDK 的 index，其次 unlockIndex，均无效时为 -1。
     * 宿主目标集有效时，与 SDK 不一致或 SDK 无效均以宿主为准。
     */
    public final int resolveEpisode(DJXDrama drama) {
        // index takes priority and unlockIndex is only a fallback when index is not positive.
        // Example: index=0, unlockIndex=5 gives sdkEpisode 5; index=3, unlockIndex=5 gives 3; both
        // invalid gives -1.
        int sdkCurrentIndex = drama != null ? drama.index : -1;
        int sdkUnlockIndex = (drama != null && drama.unlockIndex > 0) ? drama.unlockIndex : -1;
        int sdkEpisode = sdkCurrentIndex > 0 ? sdkCurrentIndex : sdkUnlockIndex;
        // 宿主当前目标集
        int hostEpisode = -1;
        HostEpisodeSource src = hostSource;
        if (src != null) {
            // A failing host source must not break the unlock flow, so the error is only logged
            // and hostEpisode stays -1.
            try { hostEpisode = src.getHostEpisode(); } catch (Throwable t) {
                Log.w(TAG, "宿主目标集解析失败: " + t.getMessage());
            }
        }
        // Both numbers are valid but disagree, so the host wins and the correction is reported.
        // Example: SDK 4 and host 5 return 5 and report "indexCorrected sdk=4, host=5".
        if (hostEpisode > 0 && sdkEpisode > 0 && hostEpisode != sdkEpisode) {
            Log.w(TAG, "集号错位校正: SDK unlockIndex=" + (drama != null ? drama.unlockIndex : -1)
                    + ", index=" + (drama != null ? drama.index : -1)
                    + ", 宿主目标集=" + hostEpisode + "，以宿主为准");
            EventTracker.reportInfo(activity, "djx_unlock_ad_request",
                    "indexCorrected sdk=" + sdkEpisode + ", host=" + hostEpisode + ", dramaId="
                            + (drama != null ? drama.id : -1));
            return hostEpisode;
        }
        if (hostEpisode > 0 && sdkEpisode <= 0) {
            // SDK 集号无效时使用宿主目标集
            return hostEpisode;
        }
        // Reached when the host value is not positive or equals the SDK value; the result may be
        // -1 when neither SDK field is usable.
        return sdkEpisode;
    }

    /**
     * 拉起激励广告解锁。
     */
    @Override
    public void showCustomAd(DJXDrama drama, CustomAdCallback callback) {
        if (activity == null) {
            EventTracker.reportError(null, "djx_unlock_ad_failed", "showCustomAd activity==null");
            if (callback != null) callback.onError();
            return;
        }
        if (drama == null) {
            EventTracker.reportError(activity, "djx_unlock_ad_failed", "showCustomAd drama==null");
            if (callback != null) callback.onError();
            return;
        }
        // 记录剧集总集数
        UnlockTransactions.recordDramaMeta(activity, drama);

        long dramaId = drama.id;
        int episodeNo = resolveEpisode(drama);
        // Without a usable episode number the ad is still shown, but with the caller's own
        // callback, so beginAd is skipped and nothing is written to the store for this ad.
        if (episodeNo <= 0) {
            EventTracker.reportError(activity, "djx_unlock_ad_failed",
                    "showCustomAd 集号未知 dramaId=" + dramaId + ", unlockIndex=" + drama.unlockIndex + ", index=" + drama.index);
            new RewardUnlockLoader(activity, callback, unlockSink).loadRewardAd();
            return;
        }
        EventTracker.reportInfo(activity, "djx_unlock_ad_request", "dramaId=" + dramaId + ", episode=" + episodeNo);

        // 事务检查
        int txResult = UnlockTransactions.beginAd(activity, dramaId, episodeNo);
        // Refused when another episode of this drama is in flight, this episode's ad is still
        // running, the arguments were invalid, or the store threw.
        if (txResult == UnlockTransactions.TX_BUSY) {
            EventTracker.reportError(activity, "djx_unlock_tx_duplicate",
                    "dramaId=" + dramaId + ", episode=" + episodeNo + "，拒绝重复拉起解锁广告");
            if (callback != null) callback.onError();
            return;
        }
        // The SDK receives a successful reward without a new ad, so a viewer who finished an ad
        // whose unlock never completed is not asked to watch again.
        if (txResult == UnlockTransactions.TX_REWARDED_PENDING_UNLOCK) {
            // 广告已看完但尚未解锁：直接放行
            EventTracker.reportInfo(activity, "djx_unlock_tx_recovered",
                    "dramaId=" + dramaId + ", episode=" + episodeNo + "，广告已完成未解锁，直接放行");
            if (unlockSink != null) unlockSink.onUnlockedWithoutAd(true);
            if (callback != null) callback.onRewardVerify(new DJXRewardAdResult(true, null));
            return;
        }
        // Same grant path as above, with alreadyWatched=false to tell the sink the episode was
        // already unlocked.
        if (txResult == UnlockTransactions.TX_ALREADY_UNLOCKED) {
            EventTracker.reportInfo(activity, "djx_unlock_tx_recovered",
                    "dramaId=" + dramaId + ", episode=" + episodeNo + "，该集已解锁，直接放行");
            if (unlockSink != null) unlockSink.onUnlockedWithoutAd(false);
            if (callback != null) callback.onRewardVerify(new DJXRewardAdResult(true, null));
            return;
        }

        // 包装回调：广告结果写入事务
        CustomAdCallback wrappedCallback = new AdCallbackWrapper(callback, dramaId, episodeNo);

        // 拉起激励视频广告
        new RewardUnlockLoader(activity, wrappedCallback, unlockSink).loadRewardAd();
    }

    /**
     * 包装广告回调：在转发结果前写入事务状态
     */
    public final class AdCallbackWrapper implements CustomAdCallback {
        /**
         * May be null; the store is still updated in that case.
         */
        public final CustomAdCallback callback;
        public final long dramaId;
        /**
         * The episode number that was passed to beginAd, so every update hits the same state key
         * that beginAd set.
         */
        public final int episode;

        public AdCallbackWrapper(CustomAdCallback callback, long dramaId, int episode) {
            this.callback = callback;
            this.dramaId = dramaId;
            this.episode = episode;
        }

        @Override
        public void onShow(String adId) {
            if (callback != null) callback.onShow(adId);
        }

        @Override
        public void onRewardVerify(DJXRewardAdResult rewardResult) {
            // A verified reward moves the episode to "ad watched"; a failed or null result
            // releases the in-flight marker and returns a loading state to idle, so the viewer can
            // retry.
            if (rewardResult != null && rewardResult.isSuccess()) {
                UnlockTransactions.markAdRewarded(activity, dramaId, episode);
            } else {
                UnlockTransactions.endAdFlow(activity, dramaId, episode);
            }
            // The store is written before forwarding, so the state is already recorded by the time
            // the SDK receives the result.
            if (callback != null) callback.onRewardVerify(rewardResult);
        }

        @Override
        public void onError() {
            // 广告失败：释放在飞标记，允许重试
            UnlockTransactions.endAdFlow(activity, dramaId, episode);
            if (callback != null) callback.onError();
        }
    }

    /**
     * 解锁流程开始：以激励视频方式确认解锁。
     */
    @Override
    public void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> extInfo) {
        if (drama != null) {
            // 缓存封面
            DramaCoverStore.cacheCover(activity, drama);
            // 记录剧集总集数
            UnlockTransactions.recordDramaMeta(activity, drama);
        }
        // 后端下发 coins/free 模式时仍统一走激励视频解锁
        UnlockPolicy policy = UnlockPolicy.get(activity);
        // Coins and free modes are only logged and reported; the request built below always uses
        // the ad method.
        if (policy.isCoinsMode() || policy.isFreeMode()) {
            Log.w(TAG, "后端解锁策略非标准激励视频（mode=" + policy.getMode()
                    + "），按合规口径统一为激励视频解锁");
            EventTracker.reportInfo(activity, "djx_unlock_policy_forced_ad",
                    "backend unlock_mode=" + policy.getMode() + " forced to rewarded-video unlock");
        }
        // Clamped to 1..10 episodes per unlock; with getMinLockSet returning 1, max(1,1)=1 and
        // min(1,10)=1, so unlockTarget is 1.
        int unlockTarget = Math.min(Math.max(policy.getMinLockSet(), 1), 10);
        // The unlock request asks for unlockTarget episodes of this drama by the ad method,
        // passing false, null, false and the default mode type for the remaining arguments.
        DJXDramaUnlockInfo unlockInfo = new DJXDramaUnlockInfo(
                drama.id,
                unlockTarget,
                DJXDramaUnlockMethod.METHOD_AD,
                false,
                null,
                false,
                DJXUnlockModeType.UNLOCKTYPE_DEFAULT
        );
        if (callback != null) callback.onConfirm(unlockInfo);
    }

    /**
     * 解锁流程结束：成功时事务置为已解锁，失败时释放在飞事务。
     */
    @Override
    public void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus failStatus, Map<String, Object> errInfo) {
        // A null failStatus means success; any other value is a failure and its name is logged.
        AppLogger.i(TAG, "解锁链路结束 dramaId="
                + (drama != null ? drama.id : -1) + (failStatus == null ? " SUCCESS" : " err=" + failStatus.name()));
        if (drama == null) return;
        if (failStatus == null) {
            // 解锁成功：事务置为已解锁
            int episode = resolveEpisode(drama);
            // With an unknown episode nothing is stored and the sink is not told, though the event
            // below is still reported with that episode value.
            if (episode > 0) {
                UnlockTransactions.markUnlocked(activity, drama.id, episode);
                if (unlockSink != null) unlockSink.onUnlockSucceeded(drama.id, episode);
            }
            EventTracker.reportInfo(activity, "djx_unlock_post_interstitial_skipped",
                    "dramaId=" + drama.id + ", episode=" + episode + ", reason=block_auto_next");
        } else {
            // 解锁失败：释放在飞事务
            int episode = resolveEpisode(drama);
            // endAdFlow keeps an "ad watched" state, so a later showCustomAd for this episode
            // grants it without showing a new ad.
            if (episode > 0) {
                UnlockTransactions.endAdFlow(activity, drama.id, episode);
            }
            EventTracker.reportError(activity, "djx_unlock_flow_failed",
                    "dramaId=" + drama.id + ", err=" + failStatus.name());
        }
    }
}
