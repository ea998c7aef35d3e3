/*
 * Sends every backend call as a JSON POST to the current server base URL. It returns the parsed
 * reply, or a synthetic failure object whose reason_code is "network". Endpoint methods only build
 * a body and pick a path. post hands them to send, which resolves the base through
 * ServerUrlProvider, attaches the bearer token, writes the body and reads the reply. A 401
 * triggers one token refresh and a single retry. init has to run first, or every request fails
 * without connecting.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import logging.AppLogger;

/**
 * 统一网络层：全部为静态方法，不抛受检异常，网络失败时返回
 * {"success":false,"message":"网络连接失败..."}，从不返回 null。
 *
 * <p>服务端地址取自 {@link ServerUrlProvider}；每个请求携带 {@code Authorization: Bearer <access token>}，
 * 登录/注册成功后由本类经 {@link AuthSession#saveTokens} 保存令牌；401 时用刷新令牌换发一次后重试。</p>
 */
public abstract class ApiClient {
    private static final String TAG = "ApiClient";
    public static final String NETWORK_FAILED = "网络连接失败，请检查网络后重试";
    /**
     * 10 s to establish the connection and 15 s allowed between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Volatile, so a context set by init on one thread is visible to the request threads.
     */
    private static volatile Context appContext;
    /** 请求失败过的地址：再次成功时通知 ServerUrlProvider 已恢复。 */
    private static final Set<String> failedBases = Collections.synchronizedSet(new HashSet<>());

    public static void init(Context context) {
        // Keeping the application context means no activity is retained.
        appContext = context.getApplicationContext();
    }

    /** 后台预解析服务端地址（阻塞，勿在主线程调用）。 */
    public static void warmUpServer() {
        try {
            // resolveBase may go to the network when no URL is cached. Catching Throwable keeps a
            // failed warm-up from crashing the calling thread.
            resolveBase();
        } catch (Throwable t) {
            AppLogger.warn(TAG, "预热服务端失败: " + t.getMessage());
        }
    }

    /** 当前服务端根地址（不含末尾斜杠），尚未解析时为空串。 */
    public static String getBaseUrl() {
        // Before init, or with no cached URL, this returns "" instead of null; it never starts
        // resolution itself.
        if (appContext == null) return "";
        String base = ServerUrlProvider.getInstance(appContext).loadCachedUrl();
        return base == null ? "" : base;
    }

    public static void onLoginSuccess() {
        AppLogger.info(TAG, "登录成功，令牌已保存: " + AuthSession.isLoggedIn());
        // The warm-up blocks, so it runs on its own thread.
        new Thread(ApiClient::warmUpServer, "login-warmup").start();
    }

    /** 用刷新令牌换发访问令牌；成功返回新的访问令牌，否则返回 null。 */
    public static String forceRefreshToken() {
        String refresh = AuthSession.getRefreshToken();
        // Without a refresh token there is nothing to exchange. The caller gets null, and send
        // then returns the original 401 reply.
        if (TextUtils.isEmpty(refresh)) return null;
        // retryOn401 is false, so a 401 from the refresh endpoint itself cannot recurse into
        // another refresh.
        JSONObject resp = send("/api/auth/refresh", body("refresh_token", refresh), false);
        if (!resp.optBoolean("success", false)) return null;
        // saveTokens stores only when the reply has success and a non-empty access_token.
        // Otherwise the access token already held is what gets returned.
        saveTokens(resp);
        return AuthSession.getAccessToken();
    }

    // ==================== 账号 ====================

    public static JSONObject sendRegisterCode(String phone) {
        return requestSmsCode(phone, "register");
    }

    public static JSONObject requestSmsCode(String phone, String purpose) {
        return post("/api/sms/send", body("phone", phone, "purpose", purpose));
    }

    public static JSONObject register(String username, String password, String phone, String code,
                                      String invite, String deviceId) {
        // saveTokens returns the reply unchanged, storing tokens only on success. The same applies
        // to both login methods.
        return saveTokens(post("/api/auth/register", body("username", username, "password", password,
                "phone", phone, "code", code, "invite_code", invite, "device_id", deviceId)));
    }

    public static JSONObject passwordLogin(String username, String password, String deviceId, String inviteCode) {
        return saveTokens(post("/api/auth/login", body("username", username, "password", password,
                "device_id", deviceId, "invite_code", inviteCode)));
    }

    public static JSONObject smsLogin(String phone, String code, String deviceId, String inviteCode) {
        return saveTokens(post("/api/auth/sms-login", body("phone", phone, "code", code,
                "device_id", deviceId, "invite_code", inviteCode)));
    }

    public static JSONObject resetPassword(String phone, String smsCode, String newPassword) {
        return post("/api/auth/reset-password", body("phone", phone, "code", smsCode, "password", newPassword));
    }

    public static JSONObject verifyInviteCode(String deviceId, String code) {
        return post("/api/invite/verify", body("device_id", deviceId, "invite_code", code));
    }

    /** 注销账号；成功后清除本地令牌。 */
    public static JSONObject logout(String deviceId) {
        JSONObject resp = post("/api/auth/logout", body("device_id", deviceId));
        // Tokens are cleared only on a successful reply, so after a network failure the session
        // stays.
        if (resp.optBoolean("success", false)) AuthSession.clearTokens();
        return resp;
    }

    public static JSONObject fetchBalance(String deviceId) {
        return post("/api/coins/balance", body("device_id", deviceId));
    }

    /** 推送注册 ID 上报，按当前登录会话归属设备。 */
    public static JSONObject registerPushToken(Context context, String platform, String regId) {
        // Lets a push-registration callback that arrives before init still reach the server.
        if (appContext == null && context != null) init(context);
        return post("/api/push/token", body("platform", platform, "reg_id", regId));
    }

    public static boolean reportHeartbeat(String deviceId, String agentId, int coinBalance,
                                          JSONObject adTypeCounts, JSONObject adEventCounts) {
        JSONObject b = body("device_id", deviceId, "agent_id", agentId, "coin_balance", coinBalance,
                "ad_type_counts", adTypeCounts, "ad_events", adEventCounts);
        // Reduces the reply to a boolean; a network failure gives false.
        return post("/api/device/heartbeat", b).optBoolean("success", false);
    }

    // ==================== 首页、短剧、任务、答题 ====================

    public static JSONObject fetchRecommendSeries() {
        return post("/api/drama/recommend", new JSONObject());
    }

    public static JSONObject fetchSeriesByCategory(String category, int page, int pageSize) {
        return post("/api/drama/category", body("category", category, "page", page, "size", pageSize));
    }

    public static JSONObject fetchRecentWatch(String deviceId) {
        return post("/api/drama/recent", body("device_id", deviceId));
    }

    public static JSONObject listDramas(int page, int size) {
        return post("/api/drama/list", body("page", page, "size", size));
    }

    public static JSONObject searchDramas(String keyword, int size) {
        return post("/api/drama/search", body("keyword", keyword, "size", size));
    }

    /** 每日任务（claimed 为整数 1/0）。 */
    public static JSONObject fetchEarnTasks(String deviceId) {
        return post("/api/tasks", body("device_id", deviceId));
    }

    /** 与 fetchEarnTasks 同一列表，claimed 换成布尔值。 */
    public static JSONObject getTasks(String deviceId) {
        // Rewrites each task's integer claimed into a boolean inside the same response object. A
        // value of 1 becomes true, and anything else, including a missing value, becomes false. A
        // malformed element stops the conversion there, leaving later tasks with integers.
        JSONObject resp = fetchEarnTasks(deviceId);
        JSONArray tasks = resp.optJSONArray("data");
        try {
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                t.put("claimed", t.optInt("claimed", 0) == 1);
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "任务列表解析失败: " + e.getMessage());
        }
        return resp;
    }

    public static JSONObject claimTask(String deviceId, int taskNo) {
        return post("/api/tasks/claim", body("device_id", deviceId, "task_no", taskNo));
    }

    public static JSONObject fetchQuizQuestions(String deviceId, int count) {
        return post("/api/quiz/questions", body("device_id", deviceId, "count", count));
    }

    public static JSONObject submitQuizAnswer(String deviceId, int questionId, int answerIndex) {
        return post("/api/quiz/answer", body("device_id", deviceId, "question_id", questionId,
                "answer_index", answerIndex));
    }

    public static JSONObject fetchConfig() {
        return post("/api/config", new JSONObject());
    }

    // ==================== 广告与奖励 ====================

    public static JSONObject fetchAdSwitchConfig() {
        return post("/api/ad/switch-config", new JSONObject());
    }

    /** 激励视频观看上报：同一 eventKey 只发放一次（重复时 duplicated=true）。 */
    public static JSONObject reportAdWatch(String deviceId, String adType, String rewardType, String eventKey,
                                           long clientTs, int ecpmCents, String platform, int taskNo) {
        // task_no 0 is what reportAdCoins sends when the watch belongs to no task.
        return post("/api/ad/watch", body("device_id", deviceId, "ad_type", adType, "reward_type", rewardType,
                "event_key", eventKey, "client_ts", clientTs, "ecpm_cents", ecpmCents,
                "platform", platform, "task_no", taskNo));
    }

    /** 不挂任务的观看上报。 */
    public static JSONObject reportAdCoins(String deviceId, String adType, String rewardType, String eventKey,
                                           long clientTs, int ecpmCents, String platform) {
        return reportAdWatch(deviceId, adType, rewardType, eventKey, clientTs, ecpmCents, platform, 0);
    }

    /** 业务事件上报（如商城 ECMALL 奖励），同一 eventId 只发放一次。 */
    public static JSONObject reportEvent(String userId, String eventType, String rewardType, String eventId,
                                         long ts, int ecpmCents, String platform, int taskNo) {
        // The userId is sent in the device_id field.
        return post("/api/event/report", body("device_id", userId, "event_type", eventType,
                "reward_type", rewardType, "event_id", eventId, "client_ts", ts, "ecpm_cents", ecpmCents,
                "platform", platform, "task_no", taskNo));
    }

    public static JSONObject reportAdEvent(String deviceId, String adType, String slotId, String event,
                                           boolean isSuccess, int codeNo, String msg, String adSource,
                                           String trackingKey, long ts, int sdkTypeIndex) {
        return post("/api/ad/event", body("device_id", deviceId, "ad_type", adType, "slot_id", slotId,
                "event", event, "success", isSuccess, "code", codeNo, "msg", msg, "ad_source", adSource,
                "tracking_key", trackingKey, "ts", ts, "sdk_type", sdkTypeIndex));
    }

    public static JSONObject reportUnlock(String userToken, String sdkDramaId, int episode, String title,
                                          int ecpmCents, String platform, String sign) {
        // The userToken is sent in the device_id field, as in reportWatch below.
        return post("/api/drama/unlock", body("device_id", userToken, "drama_id", sdkDramaId,
                "episode", episode, "title", title, "ecpm_cents", ecpmCents, "platform", platform, "sign", sign));
    }

    public static JSONObject reportWatch(String userToken, int seriesId, int coins, long seconds,
                                         String sdkDramaId, int episode, String title, String sign) {
        return post("/api/drama/watch", body("device_id", userToken, "series_id", seriesId, "coins", coins,
                "seconds", seconds, "drama_id", sdkDramaId, "episode", episode, "title", title, "sign", sign));
    }

    /** 服务端拒绝原因码（reason_code），无则为空串。 */
    public static String parseReasonCode(JSONObject resp) {
        // Null-safe, so it can take any reply, including a failure object.
        return resp == null ? "" : resp.optString("reason_code", "");
    }

    /** 原因码对应的提示文字；未知时为空串。 */
    public static String reasonText(String reasonCode) {
        if (reasonCode == null) return "";
        // For example, failure() sets reason_code "network", so reasonText(parseReasonCode(reply))
        // on a network failure gives NETWORK_FAILED.
        switch (reasonCode) {
            case "too_frequent":
                return "观看过于频繁，请稍后再试";
            case "daily_limit":
                return "今日奖励次数已达上限，明天再来吧";
            case "duplicated":
                return "本次观看已发放过奖励";
            case "not_logged_in":
                return "登录已过期，请重新登录";
            case "network":
                return NETWORK_FAILED;
            default:
                return "";
        }
    }

    // ==================== 签到、个人中心 ====================

    public static JSONObject checkIn(String deviceId) {
        return post("/api/checkin", body("device_id", deviceId));
    }

    public static JSONObject getCheckInConfig(String deviceId) {
        return post("/api/checkin/config", body("device_id", deviceId));
    }

    public static JSONObject getCheckinStatus(String deviceId) {
        return post("/api/checkin/status", body("device_id", deviceId));
    }

    public static JSONObject getServiceInfo() {
        return post("/api/service/info", new JSONObject());
    }

    public static JSONObject getAlipayStatus(String deviceId) {
        return post("/api/alipay/status", body("device_id", deviceId));
    }

    public static JSONObject bindAlipay(String deviceId, String account, String realName) {
        return post("/api/alipay/bind", body("device_id", deviceId, "alipay_account", account, "real_name", realName));
    }

    public static JSONObject unbindAlipay(String deviceId) {
        return post("/api/alipay/unbind", body("device_id", deviceId));
    }

    // ==================== 实名与提现 ====================

    /** 参数为设备 ID 或访问令牌。 */
    public static JSONObject fetchKycStatus(String deviceIdOrToken) {
        return post("/api/kyc/status", body("device_id", deviceIdOrToken));
    }

    public static JSONObject submitKyc(String deviceId, String realName, String idCard, String phone, String extra) {
        return post("/api/kyc/submit", body("device_id", deviceId, "real_name", realName, "id_card", idCard,
                "phone", phone, "extra", extra));
    }

    public static JSONObject fetchWithdrawConfig() {
        return post("/api/withdraw/config", new JSONObject());
    }

    public static JSONObject submitWithdraw(String token, String alipayAccount, double amount, String payeeName) {
        return post("/api/withdraw/submit", body("device_id", token, "alipay_account", alipayAccount,
                "amount", amount, "payee_name", payeeName));
    }

    // ==================== 代理 ====================

    public static JSONObject fetchCommissionInfo(String deviceId) {
        return post("/api/agent/commission", body("device_id", deviceId));
    }

    public static JSONObject fetchInviteInfo(String agentId) {
        return post("/api/agent/invite-info", body("agent_id", agentId));
    }

    public static JSONObject postCommissionRate(String agentId, int rate, String password) {
        return post("/api/agent/commission-rate", body("agent_id", agentId, "rate", rate, "password", password));
    }

    public static JSONObject fetchEarningsHistory(String agentId) {
        return post("/api/agent/earnings-history", body("agent_id", agentId));
    }

    // ==================== 传输 ====================

    private static JSONObject post(String path, JSONObject body) {
        // Every public request allows one refresh-and-retry on 401.
        return send(path, body, true);
    }

    private static String resolveBase() {
        if (appContext == null) return null;
        ServerUrlProvider provider = ServerUrlProvider.getInstance(appContext);
        String base = provider.loadCachedUrl();
        // A cached URL wins. Otherwise the provider resolves one, which may block on the network.
        return base != null ? base : provider.resolveBaseUrl();
    }

    private static JSONObject send(String path, JSONObject body, boolean retryOn401) {
        String base = resolveBase();
        // No base (not initialised, or not resolvable) gives the network failure without opening a
        // connection.
        if (base == null) return failure();
        ServerUrlProvider provider = ServerUrlProvider.getInstance(appContext);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String token = AuthSession.getAccessToken();
            // The token is read on each attempt, so the retry after a refresh sends the new token.
            if (!TextUtils.isEmpty(token)) conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null.
            // read turns null into "", which then fails JSON parsing and returns "服务器响应异常(code)".
            String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any completed HTTP exchange, even 4xx or 5xx, proves the base reachable. remove
            // returns true only if the base had failed before, so markRecovered fires once per
            // recovery.
            if (failedBases.remove(base)) provider.markRecovered(base);
            // If the refresh fails, the 401 body is parsed and returned as is. The recursive call
            // passes false, so there is at most one retry.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && retryOn401 && forceRefreshToken() != null) {
                return send(path, body, false);
            }
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                // A non-JSON body, such as an HTML error page, becomes a failure that carries the
                // HTTP status code.
                return failure("服务器响应异常(" + code + ")");
            }
        } catch (IOException e) {
            AppLogger.warn(TAG, "请求失败 " + path + ": " + e.getMessage());
            // IOException also covers connect and read timeouts. The base is recorded as failed
            // and the provider is told on every occurrence.
            failedBases.add(base);
            provider.onRequestFailed(base);
            return failure();
        } finally {
            // Runs on every path. After a retry, the outer connection closes once the inner call
            // has returned.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as an empty body.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            // The body is decoded only after all bytes are collected, so multibyte UTF-8
            // characters split across reads stay intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** 保存登录/注册/换发响应中的令牌（access_token、refresh_token、expires_in 秒）。 */
    private static JSONObject saveTokens(JSONObject resp) {
        String access = resp.optString("access_token", "");
        if (resp.optBoolean("success", false) && !access.isEmpty()) {
            // Converts expires_in seconds to an absolute time in ms. For example, 7200 gives now +
            // 7,200,000. A missing value gives an expiry of now.
            long expireAt = System.currentTimeMillis() + resp.optLong("expires_in", 0L) * 1000L;
            AuthSession.saveTokens(access, expireAt, resp.optString("refresh_token", ""));
        }
        return resp;
    }

    private static JSONObject failure() {
        return failure(NETWORK_FAILED);
    }

    private static JSONObject failure(String message) {
        // Same shape as server replies, so callers check success, message and reason_code the same
        // way.
        return body("success", false, "message", message, "reason_code", "network");
    }

    private static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Reads arguments as key, value pairs, and a trailing key without a value is ignored.
            // For example, body("a", 1, "b") gives {"a":1}.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                // Null values become "", because org.json's put would otherwise drop the key. A
                // non-String key or an invalid value stops the loop, and the pairs added so far
                // are returned.
                o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return o;
    }
}
