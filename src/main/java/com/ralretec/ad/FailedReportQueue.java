/*
 * Keeps a list of rewarded-ad watch reports that failed to reach the server, stored as one JSON
 * array string in a private SharedPreferences file, and resends them later. enqueue adds a record
 * unless one with the same event key is already stored, dropping the oldest records to stay within
 * MAX_QUEUE. flush reads the stored list, fills in missing fields, and sends each record in turn
 * on a background thread. When sending is done it rewrites the stored list under the class lock,
 * keeping the failures plus anything added meanwhile. It then syncs the wallet from the last
 * server balance and reports counts to an optional callback. The synchronized methods and the
 * block inside the worker share the class lock, so reads and writes of the stored list do not
 * interleave.
 */
package com.ralretec.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;
import app.core.ApiClient;
import app.core.DeviceManager;
import sync.RewardStateSync;
import app.ads.AdTrackingKeys;
import wallet.CoinWallet;

/**
 * 激励广告「待补报观看」持久化本地队列：上报失败的观看记录存入本地，稍后重试补报。
 */
public abstract class FailedReportQueue {

    private static final String TAG = "PendingAdWatch";
    /**
     * File and entry names for the stored list; renaming either leaves entries already on the
     * device unread.
     */
    private static final String PREFS_NAME = "pending_ad_watch";
    private static final String KEY_QUEUE = "queue_v1";
    /**
     * Upper bound on stored entries, counting the one being added, as enforced in the
     * three-argument-plus enqueue.
     */
    private static final int MAX_QUEUE = 100;

    /** 保存整个队列，等同于 {@link #saveQueue(SharedPreferences, JSONArray)} */
    public static void persistQueue(SharedPreferences prefs, JSONArray arr) {
        saveQueue(prefs, arr);
    }

    /** 为历史条目补齐缺失的 event_key/reward_type/client_ts，有改动时落盘 */
    public static void backfillFields(SharedPreferences prefs, JSONArray arr) {
        // A null prefs or array makes this a no-op.
        if (prefs == null || arr == null) return;
        // Tracks whether any item changed, so the array is written back at most once, after the
        // loop.
        boolean dirty = false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            try {
                // These fallbacks only feed the rebuilt key; ad_type and watched_at themselves are
                // not written back.
                String adType = item.optString("ad_type", "A");
                long watchedAt = item.optLong("watched_at", 0L);
                if (item.optString("event_key", "").isEmpty()) {
                    item.put("event_key", AdTrackingKeys.buildEventKey(adType, watchedAt));
                    dirty = true;
                }
                if (item.optString("reward_type", "").isEmpty()) {
                    item.put("reward_type", "reward");
                    dirty = true;
                }
                // Uses has() rather than an empty check, so a stored client_ts of 0 is kept as it
                // is.
                if (!item.has("client_ts")) {
                    item.put("client_ts", watchedAt);
                    dirty = true;
                }
            } catch (Throwable t) {
                // A failure on one item is logged and the loop moves on to the next.
                Log.w(TAG, "历史项回填失败（忽略该项）: " + t.getMessage());
            }
        }
        // Items are changed in place, so the caller's array also carries the filled fields; flush
        // sends that same array afterwards.
        if (dirty) saveQueue(prefs, arr);
        if (dirty) AppLogger.d(TAG, "已回填历史待补报项的 event_key/reward_type/client_ts");
    }

    /**
     * Receives the result of flush; implementations must not assume the main thread.
     */
    public interface ReportCallback {
        /** 回调：成功补报条数、剩余待补报条数 */
        void onFlushed(int successCount, int remainingCount);
    }

    /**
     * Shortest overload, for callers that have no ecpm, platform or task number.
     */
    public static void enqueue(Context context, String adType, long watchedAt, String eventKey,
                               String rewardType) {
        // ecpmCents defaults to 0 and platform to null, which is stored as "". taskNo defaults to
        // 0.
        enqueue(context, adType, watchedAt, eventKey, rewardType, 0, null);
    }

    /** 入队时附带 ecpm/platform */
    public static void enqueue(Context context, String adType, long watchedAt, String eventKey,
                               String rewardType, int ecpmCents, String platform) {
        enqueue(context, adType, watchedAt, eventKey, rewardType, ecpmCents, platform, 0);
    }

    /** 附带 taskNo，补报时原样回传服务端 */
    public static synchronized void enqueue(Context context, String adType, long watchedAt, String eventKey,
                               String rewardType, int ecpmCents, String platform, int taskNo) {
        // With a null context nothing is stored and nothing is logged.
        if (context == null) return;
        // A blank adType becomes "A" and a blank rewardType becomes "reward", and values are
        // trimmed. The event key is built from the adjusted type.
        String type = (adType == null || adType.trim().isEmpty()) ? "A" : adType.trim();
        // Example: adType " B " with a blank eventKey gives type "B" and a key built from ("B",
        // watchedAt).
        String key = (eventKey == null || eventKey.trim().isEmpty())
                ? AdTrackingKeys.buildEventKey(type, watchedAt)
                : eventKey.trim();
        String reward = (rewardType == null || rewardType.trim().isEmpty()) ? "reward" : rewardType.trim();
        try {
            SharedPreferences prefs = getPreferences(context);
            if (prefs == null) return;
            // readQueue returns an empty array when nothing or unparsable text is stored, so the
            // first enqueue starts a fresh list.
            JSONArray arr = readQueue(prefs);
            // 同一广告事件不要重复排队
            boolean existed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String k = item.optString("event_key", "");
                // Entries without event_key get the key rebuilt from ad_type and watched_at, so
                // older entries still match a new event.
                if (k.isEmpty()) {
                    k = AdTrackingKeys.buildEventKey(item.optString("ad_type", "A"), item.optLong("watched_at", -1L));
                }
                // The comparison is exact and case-sensitive on the trimmed key.
                if (key.equals(k)) {
                    existed = true;
                    break;
                }
            }
            // A duplicate leaves the stored list untouched; the existing entry is neither moved
            // nor updated.
            if (existed) {
                AppLogger.d(TAG, "待补报队列已存在同 event_key，跳过入队: " + key);
                return;
            }
            JSONObject item = new JSONObject();
            item.put("ad_type", type);
            item.put("watched_at", watchedAt);
            item.put("event_key", key);
            item.put("reward_type", reward);
            item.put("client_ts", watchedAt);
            item.put("ecpm_cents", ecpmCents);
            // A null platform is stored as an empty string, which flush reads back the same way.
            item.put("platform", platform != null ? platform : "");
            item.put("task_no", taskNo);
            JSONArray next = new JSONArray();
            // 队列满时丢弃最旧的条目
            int start = arr.length() >= MAX_QUEUE ? arr.length() - (MAX_QUEUE - 1) : 0;
            for (int i = start; i < arr.length(); i++) {
                // Non-object entries are left out while the list is rebuilt.
                JSONObject prev = arr.optJSONObject(i);
                if (prev != null) next.put(prev);
            }
            next.put(item);
            saveQueue(prefs, next);
            AppLogger.d(TAG, "已入队待补报观看 ad_type=" + type + "，队列长度=" + next.length());
        } catch (Throwable t) {
            // Any JSON or storage error is logged and swallowed, so callers cannot tell that the
            // record was not stored.
            Log.w(TAG, "入队失败: " + t.getMessage());
        }
    }

    /**
     * Same as flush with no callback.
     */
    public static void flush(Context context) {
        flush(context, null);
    }

    /**
     * The lock covers only reading, backfilling and starting the thread; the requests run outside
     * it, so enqueue can add entries while they are in flight.
     */
    public static synchronized void flush(Context context, ReportCallback callback) {
        if (context == null) return;
        // The worker thread holds only the application context, not the caller's context.
        final Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = getPreferences(appCtx);
        if (prefs == null) {
            // The callback runs with (0, 0) when there is nothing to send. Otherwise it runs later
            // on the worker thread.
            if (callback != null) callback.onFlushed(0, 0);
            return;
        }
        // Snapshot of the stored list; the worker sends exactly these items.
        final JSONArray queue = readQueue(prefs);
        if (queue.length() == 0) {
            if (callback != null) callback.onFlushed(0, 0);
            return;
        }
        // 先回填历史项缺失的字段
        backfillFields(prefs, queue);
        // Requests go out one after another on this single thread, in stored order.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray remaining = new JSONArray();
                int success = 0;
                int duplicated = 0;
                // -1 means no usable balance has been received yet.
                int lastSrvBal = -1;
                int lastSrvWithdrawable = -1;
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.optJSONObject(i);
                    if (item == null) continue;
                    String adType = item.optString("ad_type", "A");
                    long watchedAt = item.optLong("watched_at", 0L);
                    String eventKey = item.optString("event_key", "");
                    // These fallbacks match backfillFields, so an item whose backfill threw still
                    // gets a key and a reward type.
                    if (eventKey.isEmpty()) eventKey = AdTrackingKeys.buildEventKey(adType, watchedAt);
                    String rewardType = item.optString("reward_type", "reward");
                    if (rewardType.isEmpty()) rewardType = "reward";
                    // A missing client_ts falls back to watchedAt.
                    long clientTs = item.optLong("client_ts", watchedAt);
                    try {
                        JSONObject r = ApiClient.reportAdWatch(
                                DeviceManager.getInstance(appCtx).getDeviceId(),
                                adType, rewardType, eventKey, clientTs,
                                item.optInt("ecpm_cents", 0),
                                item.optString("platform", ""),
                                item.optInt("task_no", 0));
                        // Both flags default to false when absent.
                        boolean ok = r != null && r.optBoolean("success", false);
                        boolean dup = r != null && r.optBoolean("duplicated", false);
                        // A null response counts as neither success nor duplicate, so the item
                        // stays queued.
                        if (!ok && !dup) {
                            // 未成功且未被判重，保留待重试
                            remaining.put(item);
                        } else {
                            // A response with both flags true counts as a duplicate only.
                            if (dup) duplicated++;
                            else success++;
                            // Only accepted or duplicate responses with a non-negative
                            // server_balance update the wallet. The last such response wins, and
                            // its withdrawable_amount is kept alongside it.
                            int bal = r.optInt("server_balance", -1);
                            int withdrawable = r.optInt("withdrawable_amount", -1);
                            // Example: item 1 returns balance 500 with withdrawable 300, item 2
                            // returns balance 520 with no withdrawable; the result is lastSrvBal
                            // 520 and lastSrvWithdrawable -1, so only setBalance(520) runs later.
                            if (bal >= 0) {
                                lastSrvBal = bal;
                                lastSrvWithdrawable = withdrawable;
                            }
                        }
                    } catch (Throwable t) {
                        // Network or parsing exceptions keep the item, the same as an unsuccessful
                        // response.
                        Log.w(TAG, "补报失败（保留待重试）: " + t.getMessage());
                        remaining.put(item);
                    }
                }
                // The stored queue is replaced by the items that failed or threw, followed by the
                // items enqueued while this worker was sending. Items that succeeded or were
                // duplicates are dropped, and so are non-object entries.
                synchronized (FailedReportQueue.class) {
                    // Keys of every snapshot item, sent or not; failed ones are already in
                    // remaining and must not be added a second time.
                    Set<String> sent = new HashSet<>();
                    for (int i = 0; i < queue.length(); i++) {
                        JSONObject item = queue.optJSONObject(i);
                        if (item != null) sent.add(item.optString("event_key", ""));
                    }
                    // Read fresh to pick up entries enqueued while the requests ran; apply()
                    // updates the in-memory prefs at once, so recent saves are visible here.
                    JSONArray current = readQueue(prefs);
                    for (int i = 0; i < current.length(); i++) {
                        JSONObject item = current.optJSONObject(i);
                        if (item != null && !sent.contains(item.optString("event_key", ""))) remaining.put(item);
                    }
                    // Saved while still holding the lock, so no enqueue can land between this read
                    // and this write.
                    persistQueue(prefs, remaining);
                }
                // 用服务端返回的余额同步本地钱包
                if (lastSrvBal >= 0) {
                    // A withdrawable value of -1 means the server sent none, so only the balance
                    // is set.
                    if (lastSrvWithdrawable >= 0) {
                        CoinWallet.getInstance(appCtx).syncBalance(lastSrvBal, lastSrvWithdrawable);
                    } else {
                        CoinWallet.getInstance(appCtx).setBalance(lastSrvBal);
                    }
                }
                AppLogger.d(TAG, "待补报观看补偿完成：成功 " + success + " 条，"
                        + "服务端判重(duplicated) " + duplicated + " 条，剩余 " + remaining.length() + " 条");
                // Duplicates do not trigger a refresh; only newly accepted reports do.
                if (success > 0) {
                    RewardStateSync.refresh();
                }
                // The remaining count includes entries that were added during this flush.
                if (callback != null) callback.onFlushed(success, remaining.length());
            }
        }, "pending-ad-watch-flush");
        t.start();
    }

    /**
     * Returns the same private file on each call; a null context gives null.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (context == null) return null;
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * prefs must be non-null, because it is used directly.
     */
    public static JSONArray readQueue(SharedPreferences prefs) {
        String raw = prefs.getString(KEY_QUEUE, "");
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Throwable t) {
            // Unparsable stored JSON is treated as an empty queue. The next save overwrites it.
            Log.w(TAG, "队列解析失败，已重置: " + t.getMessage());
            return new JSONArray();
        }
    }

    public static void saveQueue(SharedPreferences prefs, JSONArray arr) {
        // A null prefs or array is ignored.
        if (prefs == null || arr == null) return;
        // apply() returns before the write reaches disk.
        prefs.edit().putString(KEY_QUEUE, arr.toString()).apply();
    }
}
