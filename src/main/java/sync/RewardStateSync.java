/*
 * Process-wide atomic flag. refresh sets PENDING, and SessionRefresher later clears it with
 * getAndSet.
 */
package sync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 奖励状态同步：补报被服务端受理后置位，由首页的 {@link home.SessionRefresher} 取走。
 */
public abstract class RewardStateSync {

    public static final AtomicBoolean PENDING = new AtomicBoolean(false);

    public static void refresh() {
        PENDING.set(true);
    }
}
