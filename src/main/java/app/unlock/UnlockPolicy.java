/*
 * Holds the unlock policy cached in local preferences and exposes one process-wide instance. load
 * reads the stored fields, replacing an unknown mode with ad and clamping the lock set to 1..10;
 * get loads the policy once and returns the cached instance after that.
 */
package app.unlock;

import android.content.Context;
import android.content.SharedPreferences;

/** 后端下发的解锁策略（本地缓存）。只认显式的 ad/coins/free，其余按 ad 处理。 */
public class UnlockPolicy {

    private static final String PREF_NAME = "djx_unlock_policy";

    public static final String MODE_AD = "ad";
    public static final String MODE_COINS = "coins";
    public static final String MODE_FREE = "free";

    /**
     * When built by load, always one of MODE_AD, MODE_COINS or MODE_FREE.
     */
    public final String mode;
    public final int lockSet;
    public final boolean adEnabled;
    public final int coins;
    public final long syncedAt;

    public UnlockPolicy(String mode, int lockSet, boolean adEnabled, int coins, long syncedAt) {
        this.mode = mode;
        this.lockSet = lockSet;
        this.adEnabled = adEnabled;
        this.coins = coins;
        this.syncedAt = syncedAt;
    }

    public static UnlockPolicy load(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing mode and any unrecognised string both end up as MODE_AD.
        String mode = sp.getString("unlock_mode", MODE_AD);
        if (!MODE_AD.equals(mode) && !MODE_COINS.equals(mode) && !MODE_FREE.equals(mode)) {
            mode = MODE_AD;
        }
        // Example: a stored 0 becomes 1, a stored 15 becomes 10, and a missing value gives 1.
        int lockSet = sp.getInt("unlock_lock_set", 1);
        if (lockSet < 1) lockSet = 1;
        if (lockSet > 10) lockSet = 10;
        return new UnlockPolicy(mode,
                lockSet,
                sp.getBoolean("unlock_ad_enabled", true),
                sp.getInt("unlock_coins", 20),
                sp.getLong("synced_at", 0L));
    }

    /** 进程内缓存的单例，首次使用时从本地读取。 */
    public static volatile UnlockPolicy instance;

    /**
     * Preferences are read only when no instance is cached yet; values stored after that are not
     * seen by get.
     */
    public static UnlockPolicy get(Context context) {
        UnlockPolicy p = instance;
        if (p != null) return p;
        return instance = load(context);
    }

    public String getMode() { return mode; }

    /**
     * Returns 1 whatever value lockSet holds.
     */
    public int getMinLockSet() { return 1; }

    public boolean isCoinsMode() { return MODE_COINS.equals(mode); }

    public boolean isFreeMode() { return MODE_FREE.equals(mode); }

}
