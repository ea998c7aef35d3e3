/*
 * Keeps a list of message JSON objects as one JSON string in app-private SharedPreferences, behind
 * a lazily created shared instance. Each writing method loads the whole array, changes it and
 * writes it back through saveMessages. addMessage puts a new local message first and keeps at most
 * 100. mergeMessages combines remote messages with the cache, skips repeated ids, sorts by time
 * descending and caches that result. Writing methods are synchronized on the instance, while
 * loadMessages and getUnreadCount are not.
 */
package messagecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCenterStore {
    private static final String NAME = "message_center_store";
    private static final String KEY_MESSAGES = "messages_json";
    private static final String TAG = "MessageCenterStore";

    /**
     * Volatile so a thread passing the unsynchronized null check sees a fully constructed store.
     */
    public static volatile MessageCenterStore instance;
    public final SharedPreferences prefs;

    public MessageCenterStore(Context context) {
        // Uses the application context so the store does not hold on to the caller's context.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static MessageCenterStore getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageCenterStore.class) {
                if (instance == null) instance = new MessageCenterStore(context);
            }
        }
        return instance;
    }

    /** 返回本地缓存的消息，读取失败时返回空数组 */
    public JSONArray loadMessages() {
        try {
            String s = prefs.getString(KEY_MESSAGES, "");
            // A missing or empty value gives an empty array, and a parse error is caught below.
            return (s == null || s.isEmpty()) ? new JSONArray() : new JSONArray(s);
        } catch (Exception e) {
            Log.e(TAG, "读取消息缓存失败: " + e.getMessage());
            return new JSONArray();
        }
    }

    public int getUnreadCount() {
        JSONArray arr = loadMessages();
        int c = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries without a "read" field count as unread, and non-object entries are skipped.
            if (o != null && o.optInt("read", 0) == 0) c++;
        }
        return c;
    }

    /** 记录一条本地消息 */
    public synchronized void addMessage(String title, String content, String linkTab) {
        JSONArray arr = loadMessages();
        try {
            JSONObject msg = new JSONObject();
            // The id is the negated current time in milliseconds, e.g. 1700000000000 becomes
            // -1700000000000.
            msg.put("id", -System.currentTimeMillis()); // 本地消息使用负数ID
            msg.put("title", title == null ? "" : title);
            msg.put("content", content == null ? "" : content);
            msg.put("read", 0);
            msg.put("source", linkTab == null ? "push" : linkTab);
            msg.put("link_tab", "");
            String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Epoch milliseconds stored here are the sort key used by mergeMessages.
            msg.put("time", System.currentTimeMillis());
            msg.put("created_at", createdAt);
            // 新消息插入到最前面（JSONArray.put(0, ..) 会覆盖首条，故重建数组）
            JSONArray next = new JSONArray();
            next.put(msg);
            for (int i = 0; i < arr.length(); i++) next.put(arr.get(i));
            arr = next;
            // 最多保留100条本地消息
            while (arr.length() > 100) {
                arr.remove(arr.length() - 1);
            }
            // Nothing is saved if building the message throws.
            saveMessages(arr);
        } catch (Exception e) {
            Log.e(TAG, "写入本地消息失败: " + e.getMessage());
        }
    }

    public synchronized void markAllRead() {
        JSONArray arr = loadMessages();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                // getUnreadCount treats only 0 as unread, so 1 clears the entry.
                try { o.put("read", 1); } catch (Exception ignored) {}
            }
        }
        saveMessages(arr);
    }

    /**
     * 合并远程消息和本地缓存消息，去重后按时间降序排列
     */
    public synchronized JSONArray mergeMessages(JSONArray remote) {
        JSONArray result = new JSONArray();
        JSONArray local = loadMessages();
        try {
            // 先加远程消息
            for (int i = 0; i < remote.length(); i++) {
                result.put(remote.get(i));
            }
            // 再加本地消息，跳过已存在的ID
            for (int i = 0; i < local.length(); i++) {
                JSONObject localMsg = local.optJSONObject(i);
                if (localMsg == null) continue;
                boolean exists = false;
                for (int j = 0; j < result.length(); j++) {
                    JSONObject rm = result.optJSONObject(j);
                    // Ids are compared as strings, and locally added entries are checked too, so
                    // local duplicates collapse. Two entries without an id both give "" and count
                    // as equal.
                    if (rm != null && rm.optString("id", "").equals(localMsg.optString("id", ""))) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    result.put(localMsg);
                }
            }
            // 按 time 降序排列
            JSONArray sorted = new JSONArray();
            for (int i = 0; i < result.length(); i++) {
                JSONObject o = result.optJSONObject(i);
                // Non-object entries are dropped here but remain in the fallback result.
                if (o == null) continue;
                long t = o.optLong("time", 0);
                int insertPos = sorted.length();
                for (int j = 0; j < sorted.length(); j++) {
                    JSONObject s = sorted.optJSONObject(j);
                    // Strictly greater keeps equal times in input order, and a missing time sorts
                    // as 0. Times 5, 9, 5 give 9, 5, 5.
                    if (s != null && t > s.optLong("time", 0)) {
                        insertPos = j;
                        break;
                    }
                }
                // put(index, ..) replaces, so the later entries move up one place first.
                for (int k = sorted.length(); k > insertPos; k--) sorted.put(k, sorted.get(k - 1));
                sorted.put(insertPos, o);
            }
            // 缓存排序后结果到本地
            saveMessages(sorted);
            return sorted;
        } catch (Exception e) {
            Log.e(TAG, "合并消息失败: " + e.getMessage());
            // On failure the unsorted merge is returned and the cache is left unchanged.
            return result;
        }
    }

    public final void saveMessages(JSONArray arr) {
        // apply() writes to disk in the background, and the next loadMessages already sees the new
        // value.
        prefs.edit().putString(KEY_MESSAGES, arr.toString()).apply();
    }
}
