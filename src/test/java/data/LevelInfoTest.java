/*
 * Checks how experience maps to levels and the check-in streak multiplier table.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.init.LevelTables;

@RunWith(RobolectricTestRunner.class)
public class LevelInfoTest {

    @Test
    public void levelFollowsExpThresholds() {
        Context ctx = RuntimeEnvironment.getApplication();
        LevelInfo level = LevelInfo.getInstance(ctx);
        // 99 experience is still level 1; one more reaches 100 and level 2, whose name is at index
        // 1 of levelNames, with 200 left to the next threshold at 300.
        level.addExperience(ctx, 99, "test");
        assertEquals(1, level.getLevel());
        assertEquals(99, level.getProgress());
        level.addExperience(ctx, 1, "test");
        assertEquals(2, level.getLevel());
        assertEquals(LevelTables.levelNames[1], level.getLevelName());
        assertEquals(200, level.getExpToNextLevel());
        assertFalse(level.isMaxLevel());

        // A large amount stops at the top level 10, where progress reads 100 and nothing is left
        // to gain.
        level.addExperience(ctx, 10000, "test");
        assertTrue(level.isMaxLevel());
        assertEquals(10, level.getLevel());
        assertEquals(100, level.getProgress());
        assertEquals(0, level.getExpToNextLevel());
    }

    @Test
    public void streakMultiplierTable() {
        // Streaks below 7 days pay x1 (6 is one day short), 7 starts x2 with no progress into it
        // yet, and 30 pays x3 with no upgrade left.
        assertEquals(1, LevelTables.getMultiplier(6));
        assertEquals(1, LevelTables.getDaysToUpgrade(6));
        assertEquals(2, LevelTables.getMultiplier(7));
        assertEquals(0, LevelTables.getStreakProgress(7));
        assertEquals(3, LevelTables.getMultiplier(30));
        assertEquals(0, LevelTables.getDaysToUpgrade(30));
    }
}
