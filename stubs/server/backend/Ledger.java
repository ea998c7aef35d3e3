/**
 * Part of the backend server replacement: the coin ledger of each device and what moves it (ad
 * rewards once per event key within daily limits, check-in streaks, tasks, quiz, drama unlocks and
 * watch time, mall events), KYC records, Alipay binding and withdrawals.
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.refuse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ledger {

    static final class Report {
        long clientTs;
        String day;
        int taskNo;
        int coins;
    }

    public static final class Device {
        public String id;
        public String username;
        public String agentCode;
        public int balance;
        public int withdrawable;
        public final Set<String> eventKeys = new HashSet<>();
        public final List<Report> reports = new ArrayList<>();
        public int streak;
        public String lastCheckIn = "";
        public int lastCheckInReward;
        public final Map<String, Set<Integer>> claimed = new HashMap<>();
        public final Set<Integer> answered = new HashSet<>();
        public final Set<String> unlocked = new HashSet<>();
        /** day -> {unlocks, coins} */
        public final Map<String, int[]> unlocksPerDay = new HashMap<>();
        /** drama id -> {episode, seconds}; most recent last. */
        public final LinkedHashMap<String, JSONObject> watched = new LinkedHashMap<>();
        public long watchSecondsPool;
        /** "drama#episode" -> the running total of seconds the player reported for it. */
        public final Map<String, Long> episodeSeconds = new HashMap<>();
        public JSONObject kyc;
        public String alipayAccount;
        public final List<JSONObject> withdrawals = new ArrayList<>();
        public final List<JSONObject> clientReports = new ArrayList<>();
        public final Map<String, Integer> adEvents = new HashMap<>();
        public String pushToken;
        public JSONObject heartbeat;
    }

    private final BackendServer server;
    public final Map<String, Device> devices = new HashMap<>();

    Ledger(BackendServer server) {
        this.server = server;
    }

    void addRoutes(Map<String, BackendServer.Route> r) {
        r.put("/api/coins/balance", c -> ok().put("data", obj("total_coins", dev(c).balance,
                "withdrawable_amount", dev(c).withdrawable)));
        r.put("/api/ad/watch", this::adWatch);
        r.put("/api/event/report", this::event);
        r.put("/api/ad/event", this::adEvent);
        r.put("/api/device/heartbeat", this::heartbeat);
        r.put("/api/push/token", c -> {
            dev(c).pushToken = c.body.optString("platform") + ":" + c.body.optString("reg_id");
            return ok();
        });
        r.put("/api/client/crash", c -> clientReport(c, "crash"));
        r.put("/api/client/cheat-report", c -> clientReport(c, "cheat"));
        r.put("/api/checkin", this::checkIn);
        r.put("/api/checkin/config", this::checkInConfig);
        r.put("/api/checkin/status", c -> {
            Device d = dev(c);
            return ok().put("streak_days", currentStreak(d)).put("today_checked", today().equals(d.lastCheckIn))
                    .put("rewards", server.config.getJSONArray("checkin_rewards"));
        });
        r.put("/api/tasks", c -> ok().put("data", tasks(dev(c))));
        r.put("/api/tasks/claim", this::claimTask);
        r.put("/api/quiz/questions", this::quizQuestions);
        r.put("/api/quiz/answer", this::quizAnswer);
        r.put("/api/drama/recommend", c -> ok().put("items", server.catalog.page(
                new ArrayList<>(server.catalog.dramas.values()), 1, 30)));
        r.put("/api/drama/category", c -> ok().put("items", server.catalog.page(
                server.catalog.byCategory(c.body.optString("category")), c.body.optInt("page", 1), c.body.optInt("size", 30))));
        r.put("/api/drama/list", c -> ok().put("items", server.catalog.page(
                server.catalog.byCategory(""), c.body.optInt("page", 1), c.body.optInt("size", 30))));
        r.put("/api/drama/search", c -> ok().put("items", server.catalog.page(
                server.catalog.search(c.body.optString("keyword")), 1, c.body.optInt("size", 30))));
        r.put("/api/drama/recent", this::recentWatch);
        r.put("/api/drama/unlock", this::unlock);
        r.put("/api/drama/watch", this::watch);
        r.put("/api/alipay/status", c -> {
            Device d = dev(c);
            return ok().put("data", obj("bound", d.alipayAccount != null,
                    "alipay_account", d.alipayAccount == null ? "" : mask(d.alipayAccount)));
        });
        r.put("/api/alipay/bind", this::bindAlipay);
        r.put("/api/alipay/unbind", c -> {
            Device d = dev(c);
            if (d.alipayAccount == null) return fail("尚未绑定支付宝");
            d.alipayAccount = null;
            return ok().put("message", "已解绑支付宝");
        });
        r.put("/api/kyc/status", this::kycStatus);
        r.put("/api/kyc/submit", this::kycSubmit);
        r.put("/api/withdraw/config", c -> ok().put("data", obj("coins_per_yuan", rate(),
                "tiers", server.config.getJSONArray("withdraw_tiers"),
                "daily_limit", server.config.optInt("daily_withdraw_limit", 1))));
        r.put("/api/withdraw/submit", this::withdraw);
    }

    // ==================== devices ====================

    Device device(String id) {
        String key = id == null ? "" : id.trim();
        return devices.computeIfAbsent(key, k -> {
            Device d = new Device();
            d.id = k;
            return d;
        });
    }

    /**
     * The device named by device_id: a device id, or a live access token standing for its device;
     * without one, the device of the bearer token.
     */
    Device dev(BackendServer.Call c) {
        String id = c.body.optString("device_id").trim();
        Accounts.Token t = server.accounts.liveToken(id.isEmpty() ? c.bearer : id);
        if (t != null) return device(t.deviceId);
        return device(id);
    }

    void bind(String deviceId, Accounts.Account a, String inviteCode) {
        Device d = device(deviceId);
        d.username = a.username;
        if (d.agentCode == null && inviteCode != null && !inviteCode.isEmpty()) d.agentCode = inviteCode;
    }

    int downlineOf(String code, String agentUsername) {
        int n = 0;
        for (Device d : devices.values()) {
            if (code.equals(d.agentCode) && !agentUsername.equals(d.username)) n++;
        }
        return n;
    }

    private void credit(Device d, int coins) {
        d.balance += coins;
        d.withdrawable += coins;
    }

    private JSONObject balances(JSONObject o, Device d) throws Exception {
        return o.put("server_balance", d.balance).put("withdrawable_amount", d.withdrawable);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    private int rate() {
        return server.config.optInt("coins_per_yuan", 1000);
    }

    /** Coins for a rewarded ad: the ad's revenue at the exchange rate, within [reward_base, reward_plus]. */
    private int rewardFor(int ecpmCents) {
        int coins = ecpmCents / 100;
        return Math.max(server.config.optInt("reward_base", 10), Math.min(server.config.optInt("reward_plus", 50), coins));
    }

    // ==================== ads and events ====================

    private JSONObject adWatch(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        String key = c.body.optString("event_key").trim();
        if (key.isEmpty()) return refuse("invalid_params", "缺少 event_key");
        if (d.eventKeys.contains(key)) {
            return balances(refuse("duplicated", "本次观看已发放过奖励").put("duplicated", true), d);
        }
        long ts = c.body.optLong("client_ts");
        int todayCount = 0;
        long interval = server.config.optLong("ad_min_interval_sec", 30) * 1000;
        for (Report r : d.reports) {
            if (r.day.equals(today())) todayCount++;
            if (Math.abs(r.clientTs - ts) < interval) {
                return balances(refuse("too_frequent", "观看过于频繁，请稍后再试").put("duplicated", false), d);
            }
        }
        if (todayCount >= server.config.optInt("ad_daily_limit", 50)) {
            return balances(refuse("daily_limit", "今日奖励次数已达上限").put("duplicated", false), d);
        }
        Report r = new Report();
        r.clientTs = ts;
        r.day = today();
        r.taskNo = c.body.optInt("task_no", 0);
        r.coins = rewardFor(c.body.optInt("ecpm_cents", 0));
        d.reports.add(r);
        d.eventKeys.add(key);
        credit(d, r.coins);
        if (d.agentCode != null) server.accounts.payCommission(d.agentCode, d.id, r.coins);
        return balances(ok().put("duplicated", false).put("reward_coins", r.coins).put("message", "奖励已到账"), d);
    }

    /** Business events such as the mall reward: credited once per event id, in the watch reports' key space. */
    private JSONObject event(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        String id = c.body.optString("event_id").trim();
        if (id.isEmpty()) return refuse("invalid_params", "缺少 event_id");
        if (!d.eventKeys.add(id)) return balances(refuse("duplicated", "该奖励已领取").put("duplicated", true), d);
        int coins = server.config.optInt("ecmall_reward_coins", 100);
        credit(d, coins);
        return balances(ok().put("duplicated", false).put("reward_coins", coins), d);
    }

    private JSONObject adEvent(BackendServer.Call c) throws Exception {
        String key = c.body.optString("ad_type") + "/" + c.body.optString("event");
        dev(c).adEvents.merge(key, 1, Integer::sum);
        return ok();
    }

    private JSONObject heartbeat(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        d.heartbeat = new JSONObject(c.body.toString()).put("at", System.currentTimeMillis());
        return ok();
    }

    private JSONObject clientReport(BackendServer.Call c, String kind) throws Exception {
        dev(c).clientReports.add(new JSONObject(c.body.toString()).put("report", kind));
        return ok();
    }

    // ==================== check-in, tasks, quiz ====================

    private int currentStreak(Device d) {
        String last = d.lastCheckIn;
        return last.equals(today()) || last.equals(LocalDate.now().minusDays(1).toString()) ? d.streak : 0;
    }

    /** Reward for the next check-in after a streak of s days: the day's base times the week multiplier. */
    private int checkInReward(int s) {
        JSONArray rewards = server.config.optJSONArray("checkin_rewards");
        return rewards.optInt(Math.min(s + 1, 7) - 1) * Math.min(1 + s / 7, 3);
    }

    private JSONObject checkIn(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        if (today().equals(d.lastCheckIn)) return fail("今日已签到");
        int prior = currentStreak(d);
        int reward = checkInReward(prior);
        d.streak = prior + 1;
        d.lastCheckIn = today();
        d.lastCheckInReward = reward;
        credit(d, reward);
        return balances(ok().put("reward_coins", reward).put("streak_days", d.streak).put("message", "签到成功"), d);
    }

    private JSONObject checkInConfig(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        int todayReward = today().equals(d.lastCheckIn) ? d.lastCheckInReward : checkInReward(currentStreak(d));
        return ok().put("rewards", server.config.getJSONArray("checkin_rewards")).put("today_reward", todayReward);
    }

    private JSONArray tasks(Device d) throws Exception {
        JSONArray defs = server.config.getJSONArray("tasks");
        Set<Integer> claimed = d.claimed.getOrDefault(today(), new HashSet<>());
        JSONArray out = new JSONArray();
        for (int i = 0; i < defs.length(); i++) {
            JSONObject t = new JSONObject(defs.getJSONObject(i).toString());
            int no = t.getInt("task_no");
            int cur = 0;
            if ("invite".equals(t.optString("task_type"))) {
                Accounts.Account a = d.username == null ? null : server.accounts.byName.get(d.username);
                cur = a == null ? 0 : downlineOf(a.inviteCode, a.username);
            } else {
                for (Report r : d.reports) if (r.day.equals(today()) && r.taskNo == no) cur++;
            }
            boolean finished = cur >= t.getInt("target_count");
            boolean done = claimed.contains(no);
            out.put(t.put("cur_count", Math.min(cur, t.getInt("target_count"))).put("finished", finished)
                    .put("claimed", done ? 1 : 0).put("can_claim", finished && !done));
        }
        return out;
    }

    private JSONObject claimTask(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        int no = c.body.optInt("task_no");
        JSONArray list = tasks(d);
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            if (t.getInt("task_no") != no) continue;
            if (t.getInt("claimed") == 1) return fail("今日已领取该任务奖励");
            if (!t.getBoolean("finished")) return fail("任务尚未完成");
            d.claimed.computeIfAbsent(today(), k -> new HashSet<>()).add(no);
            int coins = t.getInt("reward_coins");
            credit(d, coins);
            return balances(ok().put("reward_coins", coins).put("message", "领取成功"), d);
        }
        return fail("任务不存在");
    }

    private JSONObject quizQuestions(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        int count = Math.max(1, c.body.optInt("count", 10));
        JSONArray data = new JSONArray();
        for (JSONObject q : server.catalog.questions.values()) {
            if (d.answered.contains(q.getInt("id")) || data.length() >= count) continue;
            data.put(obj("id", q.getInt("id"), "question", q.getString("question"),
                    "options", q.getJSONArray("options"), "reward_coins", q.getInt("reward_coins")));
        }
        return ok().put("data", data);
    }

    private JSONObject quizAnswer(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        JSONObject q = server.catalog.questions.get(c.body.optInt("question_id"));
        if (q == null) return fail("题目不存在");
        if (!d.answered.add(q.getInt("id"))) return fail("该题已作答");
        boolean correct = q.getInt("answer") == c.body.optInt("answer_index", -1);
        int coins = correct ? q.getInt("reward_coins") : 0;
        credit(d, coins);
        return balances(ok().put("is_correct", correct).put("reward_coins", coins)
                .put("message", correct ? "回答正确" : "回答错误"), d);
    }

    // ==================== dramas ====================

    private JSONObject watchEntry(Device d, String dramaId, int episode) throws Exception {
        JSONObject w = d.watched.remove(dramaId);
        if (w == null) w = obj("seconds", 0L);
        d.watched.put(dramaId, w.put("episode", episode));
        return w;
    }

    private JSONObject recentWatch(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        List<String> ids = new ArrayList<>(d.watched.keySet());
        JSONArray data = new JSONArray();
        for (int i = ids.size() - 1; i >= 0; i--) {
            JSONObject drama = server.catalog.dramas.get(Long.parseLong(ids.get(i)));
            if (drama == null) continue;
            JSONObject w = d.watched.get(ids.get(i));
            data.put(obj("drama_id", ids.get(i), "series_id", drama.getInt("id"), "title", drama.getString("title"),
                    "category", drama.getString("category"), "cover_url", "", "total_episodes", drama.getInt("total"),
                    "episode", w.getInt("episode"), "watch_seconds", w.getLong("seconds")));
        }
        return ok().put("data", data);
    }

    private JSONObject unlock(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        String dramaId = c.body.optString("drama_id").trim();
        int episode = c.body.optInt("episode");
        if (dramaId.isEmpty() || episode <= 0) return refuse("invalid_params", "参数有误");
        watchEntry(d, dramaId, episode);
        int[] today = d.unlocksPerDay.computeIfAbsent(today(), k -> new int[2]);
        if (d.unlocked.contains(dramaId + "#" + episode)) {
            return balances(ok().put("coins_awarded", 0).put("coins_today", today[1]).put("message", "本集已解锁"), d);
        }
        if (today[0] >= server.config.optInt("unlock_daily_limit", 20)) {
            return balances(ok().put("coins_awarded", 0).put("daily_limit_reached", true)
                    .put("coins_today", today[1]).put("message", "今日解锁奖励已达上限"), d);
        }
        d.unlocked.add(dramaId + "#" + episode);
        int coins = rewardFor(c.body.optInt("ecpm_cents", 0));
        today[0]++;
        today[1] += coins;
        credit(d, coins);
        return balances(ok().put("coins_awarded", coins).put("coins_today", today[1]).put("message", "解锁奖励已到账"), d);
    }

    /**
     * Watch time: seconds is the episode's running total, so only its increase is recorded per drama;
     * each full minute watched earns watch_coins_per_minute.
     */
    private JSONObject watch(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        String dramaId = c.body.optString("drama_id").trim();
        long seconds = c.body.optLong("seconds");
        if (dramaId.isEmpty() || seconds <= 0) return refuse("invalid_params", "观看时长无效");
        JSONObject w = watchEntry(d, dramaId, c.body.optInt("episode"));
        String episodeKey = dramaId + "#" + c.body.optInt("episode");
        long before = d.episodeSeconds.getOrDefault(episodeKey, 0L);
        long added = Math.max(0, seconds - before);
        d.episodeSeconds.put(episodeKey, before + added);
        w.put("seconds", w.getLong("seconds") + added);
        d.watchSecondsPool += added;
        int coins = (int) (d.watchSecondsPool / 60) * server.config.optInt("watch_coins_per_minute", 1);
        d.watchSecondsPool %= 60;
        credit(d, coins);
        return balances(ok().put("reward_coins", coins).put("watch_seconds", w.getLong("seconds")), d);
    }

    // ==================== Alipay, KYC, withdraw ====================

    static String mask(String account) {
        if (account.matches("1\\d{10}")) return account.substring(0, 3) + "****" + account.substring(7);
        int at = account.indexOf('@');
        if (at > 1) return account.charAt(0) + "****" + account.substring(at);
        return account.length() <= 2 ? account : account.charAt(0) + "****" + account.charAt(account.length() - 1);
    }

    private JSONObject bindAlipay(BackendServer.Call c) throws Exception {
        String account = c.body.optString("alipay_account").trim();
        if (!account.matches("1\\d{10}") && !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("请输入正确的支付宝账号（手机号或邮箱）");
        }
        dev(c).alipayAccount = account;
        return ok().put("message", "绑定成功");
    }

    private JSONObject kycConfig() throws Exception {
        JSONObject k = server.config.getJSONObject("kyc");
        return new JSONObject(k.toString()).put("kyc_layered_text", String.format("单笔 < ¥%s 免实名；≥ ¥%s 需实名且审核通过",
                k.optInt("kyc_min_amount"), k.optInt("kyc_min_amount")));
    }

    private boolean approved(Device d) {
        return d.kyc != null && "approved".equals(d.kyc.optString("kyc_status"));
    }

    /** The withdraw policy as this device sees it: the fee discount is for KYC-approved users. */
    private JSONObject policy(Device d) throws Exception {
        JSONObject p = new JSONObject(server.config.getJSONObject("withdraw_policy").toString());
        if (!approved(d)) p.put("fee_discount_percent", 0);
        JSONObject k = server.config.getJSONObject("kyc");
        for (String key : new String[]{"kyc_required", "kyc_min_amount", "kyc_text", "small_no_kyc_text"}) {
            p.put(key, k.get(key));
        }
        return p;
    }

    private JSONObject kycStatus(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        JSONObject data = d.kyc == null ? obj("exists", false, "kyc_status", "") : d.kyc;
        return ok().put("data", data).put("config", kycConfig()).put("policy", policy(d));
    }

    static boolean validIdCard(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private JSONObject kycSubmit(BackendServer.Call c) throws Exception {
        Device d = dev(c);
        String name = c.body.optString("real_name").trim();
        String idCard = c.body.optString("id_card").trim();
        String phone = c.body.optString("phone").trim();
        if (d.kyc != null && !"rejected".equals(d.kyc.optString("kyc_status"))) return fail("实名资料已提交，请勿重复提交");
        if (name.length() < 2 || name.length() > 20) return fail("请输入真实姓名");
        if (!validIdCard(idCard)) return fail("身份证号码不正确");
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        d.kyc = obj("exists", true, "kyc_status", "pending", "real_name", name,
                "masked_id_card", idCard.substring(0, 3) + "***********" + idCard.substring(14), "phone", phone,
                "kyc_reject_reason", "", "kyc_submitted_at",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return ok().put("message", "提交成功，请等待审核");
    }

    /** Platform review of a KYC record (the operator's side of the flow). */
    void reviewKyc(String deviceId, boolean approve, String reason) throws Exception {
        Device d = device(deviceId);
        if (d.kyc == null) return;
        d.kyc.put("kyc_status", approve ? "approved" : "rejected").put("kyc_reject_reason", approve ? "" : reason);
    }

    private JSONObject withdraw(BackendServer.Call c) throws Exception {
        Accounts.Token t = server.accounts.requireToken(c);
        Device d = device(t.deviceId);
        double amount = c.body.optDouble("amount", 0);
        String account = c.body.optString("alipay_account").trim();
        String payee = c.body.optString("payee_name").trim();
        JSONObject policy = policy(d);
        JSONObject tier = null;
        JSONArray tiers = policy.getJSONArray("tiers");
        for (int i = 0; i < tiers.length(); i++) {
            if (Math.abs(tiers.getJSONObject(i).getDouble("amount") - amount) < 1e-6) tier = tiers.getJSONObject(i);
        }
        if (tier == null) return fail("提现金额不在可选档位内");
        if (account.isEmpty() || payee.isEmpty()) return fail("请填写支付宝账号与收款人姓名");
        JSONObject kyc = server.config.getJSONObject("kyc");
        boolean kycNeeded = kyc.optBoolean("kyc_required") && amount >= kyc.optDouble("kyc_min_amount") - 1e-9;
        String kycStatus = d.kyc == null ? "" : d.kyc.optString("kyc_status");
        if (kycNeeded && !approved(d)) {
            return fail("单笔 ≥ ¥" + kyc.optInt("kyc_min_amount") + " 需实名认证通过后才能提现")
                    .put("kyc_required", true).put("kyc_status", kycStatus).put("risk_blocked", false);
        }
        if (approved(d) && !payee.equals(d.kyc.optString("real_name"))) return fail("收款人姓名与实名信息不一致");
        int cost = (int) Math.round(amount * rate());
        if (d.withdrawable < cost) return fail("可提现金币不足，需 " + cost + " 金币");
        int todayCount = 0;
        for (JSONObject w : d.withdrawals) if (w.getString("day").equals(today())) todayCount++;
        if (todayCount >= server.config.optInt("daily_withdraw_limit", 1)) return fail("今日提现次数已达上限");
        double fee = policy.optBoolean("fee_enabled")
                ? amount * tier.optDouble("fee_percent") / 100 * (1 - policy.optDouble("fee_discount_percent") / 100) : 0;
        fee = Math.round(fee * 100) / 100.0;
        boolean fast = policy.optBoolean("fast_settle_enabled") && amount <= policy.optDouble("fast_settle_max_amount") + 1e-9;
        d.balance -= cost;
        d.withdrawable -= cost;
        d.withdrawals.add(obj("day", today(), "amount", amount, "coins", cost, "account", mask(account),
                "payee", payee, "status", fast ? "approved" : "pending"));
        return ok().put("message", fast ? "提现申请已受理，小额秒到" : "提现申请已提交，等待审核")
                .put("fee_amount", fee).put("actual_amount", Math.round((amount - fee) * 100) / 100.0)
                .put("fast_settle", fast).put("settle_at", fast ? "即时打款" : "审核通过后打款")
                .put("kyc_status", kycStatus).put("kyc_required", kycNeeded).put("risk_blocked", false)
                .put("server_balance", d.balance).put("withdrawable_amount", d.withdrawable);
    }
}
