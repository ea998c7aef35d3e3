/**
 * Part of the backend server replacement: accounts with salted password hashes, SMS codes (no SMS
 * can be sent, so the code is returned as debug_code), access and refresh tokens, invite codes and
 * the agents they make (downline, commission rate, earnings).
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Accounts {

    static final long SMS_TTL_MS = 5 * 60_000L;
    static final long SMS_RESEND_MS = 60_000L;
    static final long ACCESS_TTL_S = 2 * 3600L;
    static final long REFRESH_TTL_MS = 30L * 24 * 3600_000L;

    static final class Account {
        String username;
        String phone;
        String salt;
        String hash;
        String inviteCode;
        String inviterCode;
        int commissionRate;
        boolean rateSet;
        final List<JSONObject> earnings = new ArrayList<>();
    }

    static final class Token {
        String username;
        String deviceId;
        long expiresAt;
    }

    static final class SmsCode {
        String code;
        long sentAt;
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Account> byName = new HashMap<>();
    final Map<String, Account> byPhone = new HashMap<>();
    final Map<String, Account> byInvite = new HashMap<>();
    final Map<String, SmsCode> sms = new HashMap<>();
    final Map<String, Token> access = new HashMap<>();
    final Map<String, Token> refresh = new HashMap<>();

    Accounts(BackendServer server) {
        this.server = server;
    }

    void addRoutes(Map<String, BackendServer.Route> r) {
        r.put("/api/sms/send", this::sendSms);
        r.put("/api/auth/register", this::register);
        r.put("/api/auth/login", this::login);
        r.put("/api/auth/sms-login", this::smsLogin);
        r.put("/api/auth/reset-password", this::resetPassword);
        r.put("/api/auth/refresh", this::refresh);
        r.put("/api/auth/logout", this::deleteAccount);
        r.put("/api/invite/verify", this::verifyInvite);
        r.put("/api/agent/commission", this::commission);
        r.put("/api/agent/invite-info", this::inviteInfo);
        r.put("/api/agent/commission-rate", this::setCommissionRate);
        r.put("/api/agent/earnings-history", this::earningsHistory);
    }

    // ==================== SMS and accounts ====================

    private JSONObject sendSms(BackendServer.Call c) throws Exception {
        String phone = c.body.optString("phone").trim();
        String purpose = c.body.optString("purpose", "login");
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        boolean registered = byPhone.containsKey(phone);
        if ("register".equals(purpose) && registered) return fail("该手机号已注册，请直接登录");
        if (!"register".equals(purpose) && !registered) return fail("该手机号未注册，请先注册");
        SmsCode last = sms.get(phone + "/" + purpose);
        long now = System.currentTimeMillis();
        if (last != null && now - last.sentAt < SMS_RESEND_MS) return fail("验证码发送过于频繁，请稍后再试");
        SmsCode code = new SmsCode();
        code.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        code.sentAt = now;
        sms.put(phone + "/" + purpose, code);
        return ok().put("message", "验证码已发送").put("channel", "debug").put("debug_code", code.code);
    }

    /** The code last sent to a phone for a purpose: what its owner would read in the SMS. */
    public String lastSmsCode(String phone, String purpose) {
        synchronized (server) {
            SmsCode s = sms.get(phone + "/" + purpose);
            return s == null ? null : s.code;
        }
    }

    /** A code is good once, within its lifetime. */
    private boolean takeCode(String phone, String purpose, String code) {
        SmsCode s = sms.get(phone + "/" + purpose);
        if (s == null || !s.code.equals(code) || System.currentTimeMillis() - s.sentAt > SMS_TTL_MS) return false;
        sms.remove(phone + "/" + purpose);
        return true;
    }

    boolean isInviteCode(String code) {
        return server.config.optString("root_invite_code").equals(code) || byInvite.containsKey(code);
    }

    private JSONObject register(BackendServer.Call c) throws Exception {
        String username = c.body.optString("username").trim();
        String password = c.body.optString("password");
        String phone = c.body.optString("phone").trim();
        String invite = c.body.optString("invite_code").trim();
        String deviceId = c.body.optString("device_id");
        if (username.length() < 3 || username.length() > 20) return fail("用户名需 3-20 个字符");
        if (password.length() < 6) return fail("密码至少 6 位");
        if (byName.containsKey(username)) return fail("用户名已存在");
        if (byPhone.containsKey(phone)) return fail("该手机号已注册");
        if (!isInviteCode(invite)) return fail("邀请码无效");
        if (!takeCode(phone, "register", c.body.optString("code").trim())) return fail("验证码错误或已过期");
        Account a = new Account();
        a.username = username;
        a.phone = phone;
        setPassword(a, password);
        a.inviteCode = newInviteCode();
        a.inviterCode = invite;
        a.commissionRate = server.config.optInt("default_commission_rate", 10);
        byName.put(username, a);
        byPhone.put(phone, a);
        byInvite.put(a.inviteCode, a);
        server.ledger.bind(deviceId, a, invite);
        return session(a, deviceId).put("message", "注册成功");
    }

    private JSONObject login(BackendServer.Call c) throws Exception {
        String name = c.body.optString("username").trim();
        Account a = byName.containsKey(name) ? byName.get(name) : byPhone.get(name);
        if (a == null || !a.hash.equals(hash(a.salt, c.body.optString("password")))) return fail("用户名或密码错误");
        return signIn(a, c.body.optString("device_id"), c.body.optString("invite_code").trim());
    }

    private JSONObject smsLogin(BackendServer.Call c) throws Exception {
        String phone = c.body.optString("phone").trim();
        Account a = byPhone.get(phone);
        if (a == null) return fail("该手机号未注册，请先注册");
        if (!takeCode(phone, "login", c.body.optString("code").trim())) return fail("验证码错误或已过期");
        return signIn(a, c.body.optString("device_id"), c.body.optString("invite_code").trim());
    }

    /** An invite code is optional at login; one that is given must exist. */
    private JSONObject signIn(Account a, String deviceId, String invite) throws Exception {
        if (!invite.isEmpty() && !isInviteCode(invite)) return fail("邀请码无效，请核对后重试");
        server.ledger.bind(deviceId, a, invite.isEmpty() ? a.inviterCode : invite);
        return session(a, deviceId).put("message", "登录成功").put("test_account", false);
    }

    private JSONObject resetPassword(BackendServer.Call c) throws Exception {
        String phone = c.body.optString("phone").trim();
        Account a = byPhone.get(phone);
        String password = c.body.optString("password");
        if (a == null) return fail("该手机号未注册");
        if (password.length() < 6) return fail("密码至少 6 位");
        if (!takeCode(phone, "reset", c.body.optString("code").trim())) return fail("验证码错误或已过期");
        setPassword(a, password);
        return ok().put("username", a.username).put("message", "密码已重置，请使用新密码登录");
    }

    private JSONObject refresh(BackendServer.Call c) throws Exception {
        Token t = refresh.remove(c.body.optString("refresh_token"));
        if (t == null || t.expiresAt < System.currentTimeMillis()) return fail("登录已过期，请重新登录");
        return session(byName.get(t.username), t.deviceId);
    }

    /** Account deletion: the account, its tokens and its device's coins are removed. */
    private JSONObject deleteAccount(BackendServer.Call c) throws Exception {
        Token t = requireToken(c);
        Account a = byName.remove(t.username);
        if (a != null) {
            byPhone.remove(a.phone);
            byInvite.remove(a.inviteCode);
        }
        access.values().removeIf(x -> x.username.equals(t.username));
        refresh.values().removeIf(x -> x.username.equals(t.username));
        server.ledger.devices.remove(t.deviceId);
        return ok().put("message", "账号已注销");
    }

    /** The session of a valid bearer token, else HTTP 401. */
    Token requireToken(BackendServer.Call c) throws BackendServer.HttpError {
        Token t = access.get(c.bearer);
        if (t == null || t.expiresAt < System.currentTimeMillis() || !byName.containsKey(t.username)) {
            throw new BackendServer.HttpError(401, BackendServer.refuse("not_logged_in", "登录已过期，请重新登录"));
        }
        return t;
    }

    Token liveToken(String token) {
        Token t = access.get(token);
        return t != null && t.expiresAt >= System.currentTimeMillis() ? t : null;
    }

    private JSONObject session(Account a, String deviceId) throws Exception {
        Token t = new Token();
        t.username = a.username;
        t.deviceId = deviceId;
        t.expiresAt = System.currentTimeMillis() + ACCESS_TTL_S * 1000;
        String accessToken = randomHex(24);
        access.put(accessToken, t);
        Token r = new Token();
        r.username = a.username;
        r.deviceId = deviceId;
        r.expiresAt = System.currentTimeMillis() + REFRESH_TTL_MS;
        String refreshToken = randomHex(24);
        refresh.put(refreshToken, r);
        return ok().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("expires_in", ACCESS_TTL_S).put("username", a.username).put("device_id", deviceId)
                .put("invite_code", a.inviteCode);
    }

    private void setPassword(Account a, String password) {
        a.salt = randomHex(8);
        a.hash = hash(a.salt, password);
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String newInviteCode() {
        String code;
        do {
            code = "RT" + (100000 + random.nextInt(900000));
        } while (byInvite.containsKey(code));
        return code;
    }

    // ==================== invites and agents ====================

    /** Binds the device to the inviter; answers with this device's own agent id (its account's code). */
    private JSONObject verifyInvite(BackendServer.Call c) throws Exception {
        String code = c.body.optString("invite_code").trim();
        Ledger.Device d = server.ledger.device(c.body.optString("device_id"));
        Account own = d.username == null ? null : byName.get(d.username);
        if (!isInviteCode(code) || (own != null && code.equals(own.inviteCode))) {
            return fail("邀请码无效，请核对后重试").put("valid", false);
        }
        if (d.agentCode != null && !d.agentCode.equals(code)) return fail("该设备已绑定其他邀请码").put("valid", false);
        d.agentCode = code;
        if (own != null && own.inviterCode == null) own.inviterCode = code;
        return ok().put("valid", true).put("message", "绑定成功").put("agent_id", own == null ? "" : own.inviteCode);
    }

    private JSONObject commission(BackendServer.Call c) throws Exception {
        Ledger.Device d = server.ledger.device(c.body.optString("device_id"));
        Account a = d.username == null ? null : byName.get(d.username);
        if (a == null) return fail("未登录");
        return ok().put("commission_rate", a.commissionRate).put("commission_rate_source", a.rateSet ? "agent" : "default");
    }

    private JSONObject inviteInfo(BackendServer.Call c) throws Exception {
        Account a = byInvite.get(c.body.optString("agent_id"));
        if (a == null) return fail("代理不存在");
        double total = 0;
        JSONArray list = new JSONArray();
        for (int i = a.earnings.size() - 1; i >= 0; i--) {
            JSONObject e = a.earnings.get(i);
            total += e.optDouble("amount");
            if (list.length() < 20) list.put(e);
        }
        return ok().put("commission_rate", a.commissionRate)
                .put("max_commission_rate", server.config.optInt("max_commission_rate", 30))
                .put("downline_count", server.ledger.downlineOf(a.inviteCode, a.username))
                .put("total_earnings", Math.round(total * 100) / 100.0)
                .put("earnings_list", list);
    }

    private JSONObject setCommissionRate(BackendServer.Call c) throws Exception {
        Account a = byInvite.get(c.body.optString("agent_id"));
        if (a == null) return fail("代理不存在");
        if (!a.hash.equals(hash(a.salt, c.body.optString("password")))) return fail("密码错误");
        int rate = c.body.optInt("rate", -1);
        int max = server.config.optInt("max_commission_rate", 30);
        if (rate < 0 || rate > max) return fail("抽成比例需在 0-" + max + "% 之间");
        a.commissionRate = rate;
        a.rateSet = true;
        return ok().put("message", "抽成比例已更新");
    }

    private JSONObject earningsHistory(BackendServer.Call c) throws Exception {
        Account a = byInvite.get(c.body.optString("agent_id"));
        if (a == null) return fail("代理不存在");
        TreeMap<String, double[]> byDay = new TreeMap<>();
        for (JSONObject e : a.earnings) {
            double[] sum = byDay.computeIfAbsent(e.optString("time").substring(0, 10), k -> new double[2]);
            sum[0] += e.optDouble("amount");
            sum[1]++;
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, double[]> day : byDay.descendingMap().entrySet()) {
            data.put(obj("date", day.getKey(), "amount", Math.round(day.getValue()[0] * 100) / 100.0,
                    "count", (int) day.getValue()[1]));
        }
        return ok().put("data", data);
    }

    /** The agent of a device earns its commission rate of the coins the device was rewarded. */
    void payCommission(String agentCode, String fromDevice, int coins) {
        Account agent = byInvite.get(agentCode);
        if (agent == null || coins <= 0) return;
        double yuan = coins * agent.commissionRate / 100.0 / server.config.optInt("coins_per_yuan", 1000);
        if (yuan <= 0) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String who = fromDevice.length() > 6 ? fromDevice.substring(0, 6) : fromDevice;
        agent.earnings.add(obj("time", time, "amount", yuan, "description", "下级 " + who + " 观看广告分成"));
    }
}
