/*
 * Persists a per-episode unlock state machine and a per-drama in-flight marker in
 * SharedPreferences, so rewarded-ad unlocks survive restarts and cannot run twice at once for one
 * drama. beginAd is the gate: it grants, refuses or records a new loading flow. markAdRewarded,
 * markUnlocked, confirmUnlockedByPlayback and endAdFlow then advance or release that flow, and
 * replayStaleAdFlows clears in-flight markers older than ten minutes. A second group keeps
 * reported flags and total episode counts, and pendingReports combines them with the states to
 * list unlocked episodes not yet reported. State transitions are written with commit inside
 * methods synchronized on the class, while report flags and totals use apply.
 */
package app.unlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bytedance.sdk.djx.model.DJXDrama;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * 解锁广告事务与观看上报标记，存于 SharedPreferences。
 *
 * 单集状态：0 空闲 → 1 加载广告中 → 2 广告已看完 → 3 已解锁。
 *
 * 存储字段：
 *   st:{dramaId}:{episode}  state（0-3，见上）
 *   ts:{dramaId}:{episode}  进入加载中的时刻（ms）
 *   inflight:{dramaId}      当前在飞的 episode
 *   inflightTs:{dramaId}    在飞开始时刻（600s 后视为过期）
 *   rp:{dramaId}:{episode}  已上报标记
 *   total:{dramaId}         总集数
 */
public abstract class UnlockTransactions {

    private static final String TAG = "DjxUnlockTx";
    private static final String PREFS_NAME = "djx_unlock_tx";

    // state 值
    public static final int TX_IDLE = 0;
    public static final int TX_LOADING_AD = 1;
    /**
     * Once an episode reaches 2 or 3, no method here sets it back to 0 or 1: only beginAd writes
     * 1, and only from lower states, while endAdFlow and replayStaleAdFlows reset nothing but 1.
     */
    public static final int STATE_AD_REWARDED = 2;
    public static final int STATE_UNLOCKED = 3;

    // beginAd 返回码
    public static final int TX_OK = 0;                      // 放行
    public static final int TX_ALREADY_UNLOCKED = 1;        // 已解锁，直接放行
    public static final int TX_REWARDED_PENDING_UNLOCK = 2; // 广告已看完未解锁，直接放行
    public static final int TX_BUSY = 3;                    // 进行中或异常，拒绝

    /**
     * 广告流程起点：拒绝并发拉起，区分放行与直接放行，放行时记录在飞事务。
     */
    public static synchronized int beginAd(Context context, long dramaId, int episodeIndex) {
        // Invalid input counts as busy, so the caller refuses instead of showing an ad that has no
        // record.
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return TX_BUSY;
        try {
            SharedPreferences sp = getPrefs(context);
            long now = System.currentTimeMillis();

            // 本剧当前在飞事务
            String inflight = sp.getString(KEY_INFLIGHT + dramaId, "");
            long inflightTs = sp.getLong(KEY_INFLIGHT_TS + dramaId, 0L);
            // The marker counts only within INFLIGHT_TTL_MS of its start; an older one is ignored
            // and overwritten below. Example: a marker set 11 minutes ago is not alive.
            boolean flightAlive = !inflight.isEmpty() && (now - inflightTs) <= INFLIGHT_TTL_MS;

            int st = sp.getInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
            // sts is used only in the log message for an interrupted round.
            long sts = sp.getLong(KEY_TIMESTAMP + dramaId + ":" + episodeIndex, 0L);

            // 已解锁：直接放行，不再拉广告
            if (st >= STATE_UNLOCKED) {
                AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集已解锁，直接放行不再拉广告 dramaId=" + dramaId);
                return TX_ALREADY_UNLOCKED;
            }
            // 广告已看完但未解锁：直接放行补偿，不重复拉广告
            if (st == STATE_AD_REWARDED) {
                AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集广告已看过但未解锁成功，直接放行补偿 dramaId=" + dramaId);
                return TX_REWARDED_PENDING_UNLOCK;
            }
            // 本剧另一集解锁进行中
            if (flightAlive && !inflight.equals(String.valueOf(episodeIndex))) {
                Log.w(TAG, "解锁事务: 剧 " + dramaId + " 第 " + inflight + " 集解锁进行中，拒绝并发解锁第 " + episodeIndex + " 集");
                return TX_BUSY;
            }
            // 同集本轮激励视频已在进行中
            if (st == TX_LOADING_AD && flightAlive && String.valueOf(episodeIndex).equals(inflight)) {
                Log.w(TAG, "解锁事务: 第 " + episodeIndex + " 集解锁广告已在进行中，拒绝重复拉起");
                return TX_BUSY;
            }
            // 上一轮加载中断（在飞已过期）：允许重新发起
            if (st == TX_LOADING_AD) {
                Log.w(TAG, "解锁事务: 第 " + episodeIndex + " 集上一轮解锁中断（" + ((now - sts)/1000) + "s 无回调），允许重新发起 dramaId=" + dramaId);
            }
            // One commit writes the state, its timestamp and the drama's in-flight episode and
            // start time together; commit is synchronous, so the next beginAd call sees them.
            sp.edit()
                    .putInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_LOADING_AD)
                    .putLong(KEY_TIMESTAMP + dramaId + ":" + episodeIndex, now)
                    .putString(KEY_INFLIGHT + dramaId, String.valueOf(episodeIndex))
                    .putLong(KEY_INFLIGHT_TS + dramaId, now)
                    .commit();
            return TX_OK;
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 beginAd 异常: " + t.getMessage());
            return TX_BUSY; // 状态不明时保守拒绝
        }
    }

    /** 激励广告完成 → 广告已看完，等待解锁。 */
    public static synchronized void markAdRewarded(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return;
        try {
            SharedPreferences sp = getPrefs(context);
            int st = sp.getInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
            // An unlocked episode is never downgraded; any state below 2, including idle after a
            // released flow, is raised to "ad watched".
            if (st >= STATE_AD_REWARDED) return;
            // The in-flight marker is left in place; markUnlocked or endAdFlow removes it later.
            sp.edit().putInt(KEY_STATE + dramaId + ":" + episodeIndex, STATE_AD_REWARDED).commit();
            AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集广告已完成，等待解锁提交 dramaId=" + dramaId);
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 markAdRewarded 异常: " + t.getMessage());
        }
    }

    /** 解锁确认 → 已解锁，并释放本集的在飞标记。 */
    public static synchronized void markUnlocked(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return;
        try {
            SharedPreferences sp = getPrefs(context);
            // The state is set to unlocked whatever it was before.
            SharedPreferences.Editor ed = sp.edit()
                    .putInt(KEY_STATE + dramaId + ":" + episodeIndex, STATE_UNLOCKED);
            // The marker is removed only when it points at this episode, so unlocking episode 2
            // leaves a live flight for episode 5 untouched.
            if (String.valueOf(episodeIndex).equals(sp.getString(KEY_INFLIGHT + dramaId, ""))) {
                ed.remove(KEY_INFLIGHT + dramaId);
            }
            ed.commit();
            AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集已解锁提交 dramaId=" + dramaId);
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 markUnlocked 异常: " + t.getMessage());
        }
    }

    /**
     * 播放层确认：本集处于广告已看完待解锁状态时置为已解锁并返回 true。
     */
    public static synchronized boolean confirmUnlockedByPlayback(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return false;
        try {
            SharedPreferences sp = getPrefs(context);
            int st = sp.getInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
            // Only "ad watched" qualifies; idle, loading and already unlocked all return false.
            if (st != STATE_AD_REWARDED) return false;
            // This nested synchronized call takes the class lock that this thread already holds,
            // which Java allows.
            markUnlocked(context, dramaId, episodeIndex);
            AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集由播放回调确认解锁 dramaId=" + dramaId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 confirmUnlockedByPlayback 异常: " + t.getMessage());
            return false;
        }
    }

    /**
     * 广告流程结束（未拿到奖励或解锁失败）：释放本集的在飞标记，加载中状态回到空闲；
     * 广告已看完或已解锁的状态原样保留。
     */
    public static synchronized void endAdFlow(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return;
        try {
            SharedPreferences sp = getPrefs(context);
            int st = sp.getInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
            SharedPreferences.Editor ed = sp.edit();
            // As in markUnlocked, a marker that points at another episode is kept.
            if (String.valueOf(episodeIndex).equals(sp.getString(KEY_INFLIGHT + dramaId, ""))) {
                ed.remove(KEY_INFLIGHT + dramaId);
            }
            // Rewarded and unlocked states are kept, which is what lets beginAd grant a viewer who
            // watched the ad but whose unlock failed.
            if (st == TX_LOADING_AD) {
                ed.putInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
            }
            ed.commit();
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 endAdFlow 异常: " + t.getMessage());
        }
    }

    // ====================== 观看上报标记 ======================

    /** 读取单集事务状态，参数无效或异常时为空闲。 */
    public static int getAdState(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return TX_IDLE;
        try {
            return getPrefs(context).getInt(KEY_STATE + dramaId + ":" + episodeIndex, TX_IDLE);
        } catch (Throwable t) {
            return TX_IDLE;
        }
    }

    /**
     * Written with apply, so the flag reaches disk asynchronously, unlike the state transitions.
     */
    public static synchronized void markReported(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return;
        try {
            getPrefs(context).edit().putBoolean(KEY_REPORTED + dramaId + ":" + episodeIndex, true).apply();
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 markReported 异常: " + t.getMessage());
        }
    }

    public static boolean isReported(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return false;
        try {
            return getPrefs(context).getBoolean(KEY_REPORTED + dramaId + ":" + episodeIndex, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 撤销已上报标记，以便之后补报。 */
    public static synchronized void unmarkReported(Context context, long dramaId, int episodeIndex) {
        if (context == null || dramaId <= 0 || episodeIndex <= 0) return;
        try {
            getPrefs(context).edit().remove(KEY_REPORTED + dramaId + ":" + episodeIndex).apply();
            AppLogger.d(TAG, "解锁事务: 第 " + episodeIndex + " 集撤销已上报标记（额度未发，保留补报）");
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 unmarkReported 异常: " + t.getMessage());
        }
    }

    /** 一次性清除所有已上报标记（rp:*），之后由服务端幂等重新核对。 */
    public static synchronized void migrateReportedOnce(Context context) {
        if (context == null) return;
        try {
            SharedPreferences sp = getPrefs(context);
            // The flag keeps this to a single run per preferences file, and it is saved in the
            // same commit as the removals.
            if (sp.getBoolean(KEY_RP_MIGRATED, false)) return;
            SharedPreferences.Editor ed = sp.edit();
            int cleared = 0;
            // Keys are copied before the loop; removals go through the editor and only take effect
            // at commit.
            List<String> all = new ArrayList<>(sp.getAll().keySet());
            for (String key : all) {
                if (key.startsWith(KEY_REPORTED)) {
                    ed.remove(key);
                    cleared++;
                }
            }
            ed.putBoolean(KEY_RP_MIGRATED, true).commit();
            AppLogger.d(TAG, "解锁事务: 一次性清理已上报标记 " + cleared + " 条，交服务端幂等重新核对");
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 migrateReportedOnce 异常: " + t.getMessage());
        }
    }

    /** 记录剧集总集数。 */
    public static void recordDramaMeta(Context context, DJXDrama drama) {
        try {
            if (context == null || drama == null) return;
            // A later call with a different total overwrites the stored value.
            if (drama.id <= 0 || drama.total <= 0) return;
            getPrefs(context).edit().putInt(KEY_TOTAL + drama.id, drama.total).apply();
        } catch (Throwable t) {
            Log.w(TAG, "记录剧集元信息失败: " + t.getMessage());
        }
    }

    /** 已记录的总集数，未知时为 0。 */
    public static int getTotalEpisodes(Context context, long dramaId) {
        if (context == null) return 0;
        try {
            return getPrefs(context).getInt(KEY_TOTAL + dramaId, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 已解锁但尚未上报的集，升序，limit > 0 时最多返回 limit 个。 */
    public static List<Integer> pendingReports(Context context, long dramaId, int limit) {
        // An empty list is returned for a null context, a non-positive dramaId or an error before
        // any episode is added; episodes added before a later error are kept.
        List<Integer> out = new ArrayList<>();
        if (context == null || dramaId <= 0) return out;
        try {
            SharedPreferences sp = getPrefs(context);
            java.util.Map<String, ?> all = sp.getAll();
            // The trailing colon keeps drama 12 from matching the keys of drama 123.
            String prefix = KEY_STATE + dramaId + ":";
            List<Integer> episodes = new ArrayList<>();
            for (String key : all.keySet()) {
                if (!key.startsWith(prefix)) continue;
                Object v = all.get(key);
                // Only state 3 counts; values that are not integers are skipped.
                if (!(v instanceof Integer) || (Integer) v < STATE_UNLOCKED) continue;
                try {
                    episodes.add(Integer.parseInt(key.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
            // Sorted numerically before the limit applies, so the lowest pending episodes come
            // first. Example: unlocked 10, 2 and 7, with 2 reported and limit 1, gives [7].
            java.util.Collections.sort(episodes);
            for (int ep : episodes) {
                if (isReported(context, dramaId, ep)) continue;
                out.add(ep);
                if (limit > 0 && out.size() >= limit) break;
            }
        } catch (Throwable t) {
            Log.w(TAG, "解锁事务 pendingReports 异常: " + t.getMessage());
        }
        return out;
    }

    public static int getEpisodeLimit(Context context, long dramaId) {
        int total = getTotalEpisodes(context, dramaId);
        // Example: no stored total gives Integer.MAX_VALUE, and a stored total of 80 gives 80.
        return total <= 0 ? Integer.MAX_VALUE : total; // 集数未知不设上限
    }

    /**
     * Builds the same key format that markReported and isReported build inline.
     */
    public static String reportedKey(long dramaId, int episodeIndex) {
        return KEY_REPORTED + dramaId + ":" + episodeIndex;
    }

    /**
     * 冷启动时清理过期的在飞事务，加载中状态回到空闲以便重试；返回清理条数。
     */
    public static synchronized int replayStaleAdFlows(Context context) {
        int replayed = 0;
        if (context == null) return 0;
        try {
            SharedPreferences sp = getPrefs(context);
            long now = System.currentTimeMillis();
            List<String> inflightKeys = new ArrayList<>();
            // "inflightTs:" keys are not matched, because after "inflight" they have 'T' where
            // this prefix has ':'.
            for (String key : new ArrayList<>(sp.getAll().keySet())) {
                if (key.startsWith(KEY_INFLIGHT)) inflightKeys.add(key);
            }
            SharedPreferences.Editor ed = sp.edit();
            for (String inflightKey : inflightKeys) {
                String dramaId = inflightKey.substring(KEY_INFLIGHT.length());
                long ts = sp.getLong(KEY_INFLIGHT_TS + dramaId, 0L);
                // A marker with no start time (ts 0) is treated as expired.
                if (ts > 0 && (now - ts) <= INFLIGHT_TTL_MS) continue; // 未过期的在飞事务保留
                String episodeIndex = sp.getString(inflightKey, "");
                ed.remove(inflightKey);
                if (!episodeIndex.isEmpty()) {
                    // 仅加载中状态回到空闲，其余状态不动
                    String stateKey = stateKey(Long.parseLong(dramaId), Integer.parseInt(episodeIndex));
                    if (sp.getInt(stateKey, TX_IDLE) == TX_LOADING_AD) {
                        ed.putInt(stateKey, TX_IDLE);
                    }
                }
                // Counted even when the marker held no episode.
                replayed++;
                Log.w(TAG, "冷启动重放：剧 " + dramaId + " 第 " + episodeIndex + " 集在飞事务陈旧，已归位可重试");
            }
            // Nothing is written when no marker was stale.
            if (replayed > 0) ed.commit();
        } catch (Throwable t) {
            Log.w(TAG, "replayStaleAdFlows 异常: " + t.getMessage());
        }
        return replayed;
    }

    // ====================== 内部 ======================

    public static SharedPreferences getPrefs(Context context) {
        // The application context is used so that callers passing any Context reach the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String stateKey(long dramaId, int episodeIndex) {
        return KEY_STATE + dramaId + ":" + episodeIndex;
    }

    public static String inflightKey(long dramaId) {
        return KEY_INFLIGHT + dramaId;
    }

    public static String inflightTsKey(long dramaId) {
        return KEY_INFLIGHT_TS + dramaId;
    }

    public static String timestampKey(long dramaId, int episodeIndex) {
        return KEY_TIMESTAMP + dramaId + ":" + episodeIndex;
    }

    /**
     * 10 × 60 × 1000 = 600,000 ms, shared by beginAd and replayStaleAdFlows.
     */
    private static final long INFLIGHT_TTL_MS = 10 * 60 * 1000L; // 在飞事务过期阈值（600s）

    private static final String KEY_STATE = "st:";
    private static final String KEY_TIMESTAMP = "ts:";
    private static final String KEY_INFLIGHT = "inflight:";
    private static final String KEY_INFLIGHT_TS = "inflightTs:";
    private static final String KEY_REPORTED = "rp:";
    private static final String KEY_TOTAL = "total:";
    /**
     * Does not start with "rp:", so the migration loop never removes its own flag.
     */
    private static final String KEY_RP_MIGRATED = "rp_migrated_v1";
}
