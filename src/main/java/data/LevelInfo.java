/*
 * Tracks a cumulative experience total in the coin_prefs file. Level, name, benefit text and
 * progress are all derived from the LevelTables arrays. Every derived getter recomputes the level
 * index from the stored experience, so levelNames and levelDescriptions are indexed in step with
 * levelExpThresholds. One instance, built on the application context, is shared through
 * getInstance.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import app.init.LevelTables;
import logging.AppLogger;

/**
 * 用户等级：累计经验存于 "coin_prefs"，等级按 {@link LevelTables#levelExpThresholds} 计算。
 */
public class LevelInfo {
    private static final String TAG = "LevelInfo";
    private static final String KEY_EXP = "level_exp";

    public static LevelInfo instance;
    private final SharedPreferences prefs;

    private LevelInfo(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("coin_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized LevelInfo getInstance(Context context) {
        if (instance == null) {
            instance = new LevelInfo(context);
        }
        return instance;
    }

    public synchronized int getExp() {
        return prefs.getInt(KEY_EXP, 0);
    }

    public synchronized void addExperience(Context context, int exp, String reason) {
        // Zero or negative amounts are ignored, so this method never lowers the experience.
        if (exp <= 0) return;
        int before = getLevel();
        // The read, add and write run under the instance lock. apply updates the in-memory value
        // at once, so the getLevel call in the log already sees the new total.
        prefs.edit().putInt(KEY_EXP, getExp() + exp).apply();
        AppLogger.d(TAG, "经验 +" + exp + "（" + reason + "）Lv." + before + " -> Lv." + getLevel());
    }

    /** 从 0 开始的等级下标。 */
    public int getCurrentLevelIndex() {
        int exp = getExp();
        // The loop keeps the last threshold the experience reaches, and stays at 0 below them all.
        // Example: with ascending thresholds 0, 100, 300 and 150 exp, the index is 1.
        int idx = 0;
        for (int i = 0; i < LevelTables.levelExpThresholds.length; i++) {
            if (exp >= LevelTables.levelExpThresholds[i]) idx = i;
        }
        return idx;
    }

    public int getLevel() {
        return getCurrentLevelIndex() + 1;
    }

    public String getLevelName() {
        return LevelTables.levelNames[getCurrentLevelIndex()];
    }

    public String getLevelBenefit() {
        return LevelTables.levelDescriptions[getCurrentLevelIndex()];
    }

    public boolean isMaxLevel() {
        // Max level means the index has reached the last entry of the threshold table.
        return getCurrentLevelIndex() >= LevelTables.levelExpThresholds.length - 1;
    }

    public int getLevelStartExp() {
        return LevelTables.levelExpThresholds[getCurrentLevelIndex()];
    }

    /** 下一级起始经验；满级时为本级起始经验。 */
    public int getNextLevelExp() {
        // At max level this returns the current start, which the experience has already reached,
        // so getExpToNextLevel yields 0.
        if (isMaxLevel()) return getLevelStartExp();
        return LevelTables.levelExpThresholds[getCurrentLevelIndex() + 1];
    }

    public int getExpToNextLevel() {
        return Math.max(0, getNextLevelExp() - getExp());
    }

    /** 本级进度 0..100；满级为 100。 */
    public int getProgress() {
        if (isMaxLevel()) return 100;
        int start = getLevelStartExp();
        // Example: with start 100, next 300 and 150 exp, the result is (50*100)/200 = 25; integer
        // division rounds down.
        return (getExp() - start) * 100 / (getNextLevelExp() - start);
    }
}
