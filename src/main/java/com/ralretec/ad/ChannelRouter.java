/*
 * Orders ad platforms for each placement and scene, picks the first usable one, moves forward
 * through that order after a failure, and records which platform actually showed an ad.
 * firstTarget and nextTarget each rebuild a RoutePlan from AdManager's routing order and
 * per-platform state. They share a RouteSession, keyed by placement and scene, that holds the
 * tried platforms, an attempt count and the last pick. firstTarget starts a round by replacing
 * that session, nextTarget continues from the failed platform's position and creates a session if
 * none exists, and noteShowMeasured corrects the session to the platform really shown before
 * logging an impression. Errors are caught and turned into fallbacks: the original platform, null,
 * or a partial or empty plan.
 */
package com.ralretec.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ads.AdCache;
import app.ads.AdTrackingKeys;
import logging.AppLogger;

/**
 * 多渠道路由编排器。
 *
 * <p>按 AdManager 的路由顺序为一次展示场景（adScene + placement）生成渠道计划，
 * 负责首发选链、失败后的降级选链以及展示归因。
 *
 * <p>可用性 = SDK 就绪 + 位号可用 + 未被会话屏蔽（快手 Banner）。
 * 会话键 = placement|adScene；会话数超过 {@link #MAX_SESSIONS} 时清空。
 * 单轮跳转上限 {@link #MAX_ATTEMPTS_PER_ROUND}。
 */
public final class ChannelRouter {

    private static final String TAG = "ChannelRouter";

    /**
     * true：降级按本轮计划顺序推进；false（保守模式）：降级优先沿用调用方给出的固定链渠道。
     */
    public static boolean planDowngradeEnabled = true;

    /** 单轮跳转（首发+所有降级）硬性上限次数。 */
    public static final int MAX_ATTEMPTS_PER_ROUND = 6;

    /** 路由 session 上限，超出时清空。 */
    public static final int MAX_SESSIONS = 32;

    /** 单广告位单场景的路由会话。 */
    public static final class RouteSession {
        /** 本轮（本广告位本场景）已尝试过的渠道。 */
        public final Set<AdManager.AdPlatform> triedPlatforms = new HashSet<>();
        /** 本轮已尝试次数（上限 {@link #MAX_ATTEMPTS_PER_ROUND}）。 */
        public int attempts = 0;
        /** 最近一次选定渠道。 */
        public AdManager.AdPlatform lastPlatform = null;
        /** 会话创建时间。 */
        public long startedAt = System.currentTimeMillis();
    }

    /** 单候选渠道计划条目。 */
    public static final class RouteCandidate {
        public final AdManager.AdPlatform platform;
        public final String platformCode;
        public final String placement;
        public final String adScene;
        public final String primarySlotId;
        public final String backupSlotId;
        public final boolean platformReady;
        public final boolean slotUsable;
        public final boolean sessionBlocked;
        public final int ecpmCents;
        public final int dayFillCount;
        public final int consecutiveFailures;
        /**
         * Counts only non-null routing entries, so it can differ from the position in AdManager's
         * order; nextTarget resumes its scan at index + 1.
         */
        public final int index;          // 在计划中的 0-based 顺序
        public final int pricingEcpmCents; // eCPM 优先模式下的 eCPM（分制），否则为 0
        /** 状态中文说明（便于日志输出）。 */
        public final String description;

        public RouteCandidate(
                AdManager.AdPlatform platform,
                String platformCode,
                String placement,
                String adScene,
                String primarySlotId,
                String backupSlotId,
                boolean platformReady,
                boolean slotUsable,
                boolean sessionBlocked,
                int ecpmCents,
                int dayFillCount,
                int consecutiveFailures,
                int index,
                int pricingEcpmCents,
                String description) {
            this.platform = platform;
            this.platformCode = platformCode;
            this.placement = placement;
            this.adScene = adScene;
            this.primarySlotId = primarySlotId;
            this.backupSlotId = backupSlotId;
            this.platformReady = platformReady;
            this.slotUsable = slotUsable;
            this.sessionBlocked = sessionBlocked;
            this.ecpmCents = ecpmCents;
            this.dayFillCount = dayFillCount;
            this.consecutiveFailures = consecutiveFailures;
            this.index = index;
            this.pricingEcpmCents = pricingEcpmCents;
            this.description = description;
        }

        /**
         * A candidate is picked only when the SDK is ready, the primary slot is usable and the
         * banner block does not apply.
         */
        public boolean isEligible() {
            return platformReady && slotUsable && !sessionBlocked;
        }
    }

    /** 编排计划（一次调用的不可变快照）。 */
    public static final class RoutePlan {
        public final String adScene;
        public final String placement;
        public final List<RouteCandidate> candidates;
        public final boolean ecpmFirst;

        public RoutePlan(String adScene, String placement, List<RouteCandidate> candidates, boolean ecpmFirst) {
            this.adScene = adScene;
            this.placement = placement;
            // The list is wrapped read-only so each candidate's index stays matched to its list
            // position.
            this.candidates = Collections.unmodifiableList(candidates);
            this.ecpmFirst = ecpmFirst;
        }

        /** 按平台在当前计划中定位候选；不存在返 null。 */
        public RouteCandidate findCandidate(AdManager.AdPlatform platform) {
            if (platform == null) return null;
            // Returns the first match, so a platform listed twice in the order resolves to its
            // earliest index.
            for (int i = 0; i < candidates.size(); i++) {
                if (candidates.get(i).platform == platform) return candidates.get(i);
            }
            return null;
        }

        /** 一行可读说明（日志/问题定位用）。 */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(placement).append("/").append(adScene).append("] ");
            sb.append(ecpmFirst ? "价高优先" : "配置顺序");
            sb.append(" → ");
            for (int i = 0; i < candidates.size(); i++) {
                RouteCandidate c = candidates.get(i);
                sb.append(c.platformCode);
                // Only one reason is shown, checked in order, so a blocked candidate shows only
                // the block even when it is also unready.
                if (!c.isEligible()) {
                    if (c.sessionBlocked) sb.append("(会话屏蔽)");
                    else if (!c.platformReady) sb.append("(未就绪)");
                    else sb.append("(无位号)");
                }
                if (i < candidates.size() - 1) sb.append(" > ");
            }
            return sb.toString();
        }

        public boolean hasNoCandidates() {
            return candidates.isEmpty();
        }
    }

    /**
     * Keyed by sessionKey and kept at no more than MAX_SESSIONS entries by clearing the whole map
     * rather than evicting a single entry.
     */
    public final Map<String, RouteSession> sessions = new HashMap<>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final ChannelRouter INSTANCE = new ChannelRouter();

    public static ChannelRouter getInstance() {
        return INSTANCE;
    }

    /**
     * 首发选链：新建本轮会话，返回计划中首个可用渠道。
     *
     * @return 首发目标平台；无可用渠道或异常时回退 {@code originalPlatform}。
     */
    public AdManager.AdPlatform firstTarget(
            String adScene,
            String placement,
            AdManager.AdPlatform originalPlatform) {
        try {
            final RoutePlan plan = buildPlan(adScene, placement);
            // A fresh session replaces any earlier one for this key, so tried platforms and
            // attempts from the previous round are discarded.
            final RouteSession session = new RouteSession();
            sessions.put(sessionKey(adScene, placement), session);
            // 会话数超上限时清空，只保留本轮会话
            if (sessions.size() > MAX_SESSIONS) {
                sessions.clear();
                sessions.put(sessionKey(adScene, placement), session);
            }
            // The first eligible candidate in plan order wins and counts as attempt one.
            for (int i = 0; i < plan.candidates.size(); i++) {
                final RouteCandidate c = plan.candidates.get(i);
                if (!c.isEligible()) continue;
                session.triedPlatforms.add(c.platform);
                session.attempts++;
                session.lastPlatform = c.platform;
                AppLogger.d(TAG, "[Router] 首发渠道 " + plan.describe()
                        + "；选中 " + c.platformCode + "（" + c.description + "）");
                return c.platform;
            }
            // An empty plan falls back without logging; only a non-empty plan with no eligible
            // entry logs a warning.
            if (!plan.hasNoCandidates()) {
                Log.w(TAG, "[Router] " + plan.describe() + "；无可用渠道，回退原渠道 " + originalPlatform);
            }
        } catch (Throwable t) {
            Log.w(TAG, "[Router] firstPlatform 异常，回退原渠道 " + originalPlatform + ": " + t.getMessage());
        }
        return originalPlatform;
    }

    /**
     * 降级续链：登记失败渠道并返回下一渠道。
     * 保守模式下优先沿用 {@code originalPlatform}（须在本轮计划中可用且未尝试过）；
     * 否则在本轮计划中从失败渠道之后顺推。
     *
     * @return 下一渠道；轮次耗尽/无候选/异常时 null。
     */
    public AdManager.AdPlatform nextTarget(
            String adScene,
            String placement,
            AdManager.AdPlatform failedPlatform,
            AdManager.AdPlatform originalPlatform) {
        try {
            final RouteSession session = getSession(adScene, placement, true);
            if (session == null) return null;

            // The failed platform is marked as tried even if this router never picked it, so later
            // scans skip it.
            if (failedPlatform != null) session.triedPlatforms.add(failedPlatform);

            final RoutePlan plan = buildPlan(adScene, placement);

            // 保守模式：沿用固定链给出的渠道
            if (!planDowngradeEnabled && originalPlatform != null) {
                final RouteCandidate fixed = plan.findCandidate(originalPlatform);
                if (fixed != null && fixed.isEligible() && !session.triedPlatforms.contains(originalPlatform)) {
                    session.triedPlatforms.add(originalPlatform);
                    session.attempts++;
                    session.lastPlatform = originalPlatform;
                    AppLogger.d(TAG, "[Router] 降级（保守模式沿用固定链）" + failedPlatform + " → " + originalPlatform);
                    return originalPlatform;
                }
            }

            // 单轮跳转硬上限
            if (session.attempts >= MAX_ATTEMPTS_PER_ROUND) {
                Log.w(TAG, "[Router] 单轮跳转已达上限 " + MAX_ATTEMPTS_PER_ROUND + "，停止基座降级");
                return null;
            }

            // 取 failedPlatform 在本轮计划中的位置，往后顺推下一位
            final RouteCandidate failed = plan.findCandidate(failedPlatform);
            // Also reached when failedPlatform is null, because findCandidate returns null for it.
            if (failed == null) {
                // 不在本轮计划中：不从链首重选，直接收口
                Log.w(TAG, "[Router] 失败渠道 " + failedPlatform + " 不在本轮计划中，拒绝从链首重选，直接收口");
                return null;
            }
            // Only candidates after the failed one are scanned; with plan A > B > C and B failed,
            // just C is checked, even if A was never tried.
            for (int i = failed.index + 1; i < plan.candidates.size(); i++) {
                final RouteCandidate c = plan.candidates.get(i);
                if (!c.isEligible()) continue;
                if (session.triedPlatforms.contains(c.platform)) continue;
                session.triedPlatforms.add(c.platform);
                session.attempts++;
                session.lastPlatform = c.platform;
                AppLogger.d(TAG, "[Router] 降级 " + plan.placement + "/" + plan.adScene
                        + " " + failedPlatform + " → " + c.platformCode + "（" + c.description + "）");
                return c.platform;
            }
            Log.w(TAG, "[Router] " + plan.describe()
                    + "；" + failedPlatform + " 之后无可用候选渠道");
        } catch (Throwable t) {
            // 异常时停止降级
            Log.w(TAG, "[Router] nextTarget 异常: " + t.getMessage());
        }
        return null;
    }

    /**
     * 按 AdManager 的路由顺序生成本轮渠道计划；异常时返回已生成的部分（通常为空计划）。
     */
    public RoutePlan buildPlan(String adScene, String placement) {
        final List<RouteCandidate> list = new ArrayList<>();
        boolean ecpmFirst = false;
        try {
            final AdManager manager = AdManager.getInstance();
            // If this call throws, the returned plan reports false for ecpmFirst.
            ecpmFirst = manager.isEcpmFirstMode();
            final List<AdManager.AdPlatform> order = manager.routingOrder();
            if (order == null) {
                return new RoutePlan(adScene, placement, list, ecpmFirst);
            }
            for (int i = 0; i < order.size(); i++) {
                final AdManager.AdPlatform p = order.get(i);
                // Null entries are skipped, and index records the position in the plan.
                if (p == null) continue;
                // list.size() gives the next free index, so indexes are dense over non-null
                // entries; the order [A, null, B] gives A index 0 and B index 1.
                list.add(buildCandidate(manager, p, adScene, placement, list.size(), ecpmFirst));
            }
        } catch (Throwable t) {
            // Candidates added before the exception are kept in the returned plan.
            Log.w(TAG, "[Router] 生成渠道计划异常（按空计划返回）: " + t.getMessage());
        }
        return new RoutePlan(adScene, placement, list, ecpmFirst);
    }

    /**
     * Maps null to an empty string so slot ids can be measured with length() and compared without
     * a null check.
     */
    public static String nonNullOrEmpty(String s) {
        return s == null ? "" : s;
    }

    /** 构造单候选条目。 */
    public final RouteCandidate buildCandidate(
            AdManager manager,
            AdManager.AdPlatform p,
            String adScene,
            String placement,
            int index,
            boolean ecpmFirst) {
        String primarySlotId = "";
        String backupSlotId = "";
        boolean platformReady = false;
        // slotUsable starts true while platformReady starts false, so a failed profile read marks
        // the platform unready rather than slotless.
        boolean slotUsable = true;
        boolean sessionBlocked = false;
        int ecpmCents = 0;
        int dayFillCount = 0;
        int consecutiveFailures = 0;
        // Reads run in order and stop at the first throw; for example, if dayFillCountOf throws,
        // the slots, readiness and eCPM keep their values while the fill count and failures stay
        // 0.
        try {
            primarySlotId = nonNullOrEmpty(manager.slotIdFor(p, adScene));
            backupSlotId = nonNullOrEmpty(manager.backupSlotIdFor(p, adScene));
            platformReady = manager.isPlatformReady(p);
            ecpmCents = manager.configuredEcpmCentsFor(p);
            dayFillCount = manager.dayFillCountOf(p);
            consecutiveFailures = manager.consecutiveFailureCountOf(p);
        } catch (Throwable t) {
            // 取数失败：已取到的值保留，其余保持默认值
            Log.w(TAG, "[Router] 渠道档案取值异常(" + p + "): " + t.getMessage());
        }
        try {
            // Only the primary slot is checked, so the backup slot never affects eligibility.
            slotUsable = manager.isSlotIdUsable(p, primarySlotId);
        } catch (Throwable t) {
            slotUsable = primarySlotId.length() > 0; // 取数失败 → 以位号非空为准
        }
        try {
            // The manager is asked only for KUAISHOU in the banner_ad scene; in every other case
            // the flag stays false.
            sessionBlocked = "banner_ad".equals(adScene)
                    && AdManager.AdPlatform.KUAISHOU == p
                    && manager.isKuaishouBlockedForBanner();
        } catch (Throwable t) {
            Log.w(TAG, "[Router] 会话屏蔽取值异常(" + p + "): " + t.getMessage());
        }

        final StringBuilder desc = new StringBuilder();
        // Example with eCPM-first on: 顺序#2·eCPM=150分·当日填充=3·连败=0, where the order number is index
        // + 1.
        desc.append("顺序#").append(index + 1);
        if (ecpmFirst) desc.append("·eCPM=").append(ecpmCents).append("分");
        desc.append("·当日填充=").append(dayFillCount);
        desc.append("·连败=").append(consecutiveFailures);
        if (!platformReady) desc.append("·SDK未就绪");
        if (!slotUsable) desc.append("·位号未配置");
        if (sessionBlocked) desc.append("·会话屏蔽(快手Banner连败≥2)");

        // Zero outside eCPM-first mode, while ecpmCents keeps the configured value in both modes.
        final int pricingEcpmCents = ecpmFirst ? ecpmCents : 0;
        return new RouteCandidate(p, AdReporter.platformName(p), placement, adScene,
                primarySlotId, backupSlotId, platformReady, slotUsable, sessionBlocked,
                ecpmCents, dayFillCount, consecutiveFailures, index,
                pricingEcpmCents,
                desc.toString());
    }

    /**
     * 真实展示归因：以实际展示渠道校正本轮会话并记录展示。
     *
     * @param context 用于记录展示
     * @param slotId  宿主位号（null/空 → 回退 AdManager.slotIdFor）
     */
    public void noteShowMeasured(Context context, String adScene, String placement,
            AdManager.AdPlatform platform, String slotId) {
        // A null platform records nothing and leaves the session untouched.
        if (platform == null) return;
        try {
            // Runs first so the session is corrected even if a later reporting step throws.
            final AdManager.AdPlatform displayed = reconcileShown(adScene, placement, platform);
            final AdManager manager = AdManager.getInstance();
            final String platName = AdReporter.platformName(displayed);
            String sid = nonNullOrEmpty(slotId);
            // An empty or null slotId falls back to the manager's slot for the displayed platform
            // and scene.
            if (sid.isEmpty()) sid = nonNullOrEmpty(manager.slotIdFor(displayed, adScene));
            final int ecpmCents = manager.pricingEcpmCentsFor(displayed);
            // A null placement becomes an empty string in both the record and its tracking key.
            final String pid = placement == null ? "" : placement;
            AdCache.recordImpression(
                    context, platName, pid, adScene, sid,
                    ecpmCents,
                    AdTrackingKeys.build("imp", pid),
                    System.currentTimeMillis());
            AppLogger.d(TAG, "[Router] 展示归因(基座真值) " + pid + "/" + adScene
                    + " platform=" + platName + " slotId=" + sid + " ecpm_cents=" + ecpmCents);
        } catch (Throwable t) {
            Log.w(TAG, "[Router] noteShowMeasured 异常: " + t.getMessage());
        }
    }

    /**
     * 以实际展示渠道为准校正本轮会话（登记为已尝试并设为最近渠道）。
     */
    public AdManager.AdPlatform reconcileShown(String adScene, String placement, AdManager.AdPlatform shown) {
        if (shown == null) return null;

        try {
            // Creates a session if none exists, so a show outside any routed round still starts
            // one.
            final RouteSession session = getSession(adScene, placement, true);
            if (session != null) {
                // A mismatch is only logged; the shown platform then overwrites lastPlatform while
                // attempts is left unchanged.
                if (session.lastPlatform != null && session.lastPlatform != shown) {
                    Log.w(TAG, "[Router] 展示渠道与轮次状态不一致：轮次="
                            + session.lastPlatform + " 实测=" + shown + "（固定链直跳未过基座），以实测渠道为准并纠正");
                }
                session.triedPlatforms.add(shown);
                session.lastPlatform = shown;
            }
        } catch (Throwable t) {
            Log.w(TAG, "[Router] reconcileShown 异常: " + t.getMessage());
        }

        // Returns the input unchanged, even when the session update throws.
        return shown;
    }

    // ────── 会话操作 ──────

    public final String sessionKey(String adScene, String placement) {
        // Example: placement home and scene banner_ad give home|banner_ad; null parts become
        // empty, so two nulls give |.
        return (placement == null ? "" : placement) + "|" + (adScene == null ? "" : adScene);
    }

    /** 取本场景会话；create 为 true 且不存在时新建（会话数达上限先清空）。 */
    public final RouteSession getSession(String adScene, String placement, boolean create) {
        final String key = sessionKey(adScene, placement);
        RouteSession s = sessions.get(key);
        if (s == null && create) {
            // Clearing at 32 before the put means the map never exceeds MAX_SESSIONS, the same
            // bound firstTarget keeps by checking after its put.
            if (sessions.size() >= MAX_SESSIONS) sessions.clear();
            s = new RouteSession();
            sessions.put(key, s);
        }
        // Null when no session exists and create is false.
        return s;
    }
}
