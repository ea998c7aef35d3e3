/*
 * Holds the ten-level tables (names, descriptions, cumulative experience thresholds) and the
 * arithmetic that turns a consecutive sign-in streak into a payout multiplier. The three streak
 * helpers clamp a negative streak to zero and share the seven-day cycle.
 */
package app.init;

/**
 * 等级表（10 级）与连续签到倍数表。
 */
public abstract class LevelTables {

    public static final String[] levelNames = {
            "新手", "青铜", "白银", "黄金", "铂金", "钻石", "星耀", "王者", "传奇", "至尊"};

    public static final String[] levelDescriptions = {
            "完成观看与签到即可累积经验",
            "解锁每日福利任务",
            "签到奖励稳定到账",
            "提现审核优先排队",
            "答题奖励额外加成",
            "专属客服通道",
            "大额提现优先审核",
            "激励视频奖励上浮",
            "代理佣金比例提升",
            "全部权益，尊享最高待遇"};

    /** 各级起始经验（累计）。 */
    public static final int[] levelExpThresholds = {0, 100, 300, 600, 1000, 1500, 2200, 3000, 4000, 5500};

    public static final int STREAK_CYCLE_DAYS = 7;
    public static final int MAX_MULTIPLIER = 3;

    /** 到账倍数：每连续签满 7 天升一档，最高 3x。 */
    public static int getMultiplier(int streak) {
        // Example: streak 8 gives 1 + 8/7 = 2; any streak of 14 or more reaches the cap of 3.
        return Math.min(1 + Math.max(0, streak) / STREAK_CYCLE_DAYS, MAX_MULTIPLIER);
    }

    /** 当前 7 天周期内已签天数。 */
    public static int getStreakProgress(int streak) {
        return Math.max(0, streak) % STREAK_CYCLE_DAYS;
    }

    /** 再签几天升到下一档；已达最高倍数时为 0。 */
    public static int getDaysToUpgrade(int streak) {
        if (getMultiplier(streak) >= MAX_MULTIPLIER) return 0;
        // Example: streak 8 has progress 8 % 7 = 1, so 6 more days are needed.
        return STREAK_CYCLE_DAYS - getStreakProgress(streak);
    }
}
