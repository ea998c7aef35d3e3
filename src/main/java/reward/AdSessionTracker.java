/*
 * Static shortcuts into the shared AdManager: reset clears the recorded reward eCPM, and release
 * aborts the reward chain with a fixed reason.
 */
package reward;

import com.ralretec.ad.AdManager;

/**
 * 激励观看会话：一轮观看结算后清掉本轮记下的广告收益，并释放本轮激励链（迟到的回调不再生效）。
 */
public abstract class AdSessionTracker {

    public static void reset() {
        AdManager.getInstance().resetRewardEcpm();
    }

    public static void release() {
        AdManager.getInstance().abortRewardChain("本轮观看已结算");
    }
}
