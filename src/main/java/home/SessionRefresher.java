/*
 * Turns the shared RewardStateSync flag into a one-shot flag for the earn page. refresh moves a
 * pending signal into earnRefreshNeeded, and isEarnRefreshNeeded reports the flag and clears it.
 */
package home;

import android.content.Context;

import sync.RewardStateSync;

/**
 * 首页回到前台时取走奖励状态变更，赚钱页据此重新加载一次。
 */
public abstract class SessionRefresher {

    private static volatile boolean earnRefreshNeeded;

    public static void refresh(Context context) {
        // getAndSet consumes the shared flag atomically, so a pending signal is taken only once.
        if (RewardStateSync.PENDING.getAndSet(false)) {
            earnRefreshNeeded = true;
        }
    }

    /** 读取一次即清除。 */
    public static boolean isEarnRefreshNeeded() {
        boolean needed = earnRefreshNeeded;
        earnRefreshNeeded = false;
        return needed;
    }
}
