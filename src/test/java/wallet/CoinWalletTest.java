/*
 * Robolectric tests of the coin wallet singleton. They cover credits, server-synced balances,
 * withdrawal records, partial withdraw configs and the daily check-in streak kept in
 * checkin_prefs. Each test takes the wallet from the test application and checks its state after
 * each call.
 */
package wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p9.RecordDatabase;
import p9.WithdrawRecord;

@RunWith(RobolectricTestRunner.class)
public class CoinWalletTest {

    private Context ctx;
    private CoinWallet wallet;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        wallet = CoinWallet.getInstance(ctx);
    }

    @Test
    public void creditServerTruthAndWithdraw() {
        // Crediting with a source also counts one reward video and stores that source in a reward
        // record; 300 coins read as 0.30 cash.
        wallet.addCoins(300, "激励视频");
        assertEquals(300, wallet.getBalance());
        assertEquals(300, wallet.getWithdrawableCoins());
        assertEquals("0.30", wallet.getCashValue());
        assertEquals(1, wallet.getRewardVideoCount());
        assertEquals("激励视频", new RecordDatabase(ctx).getRewardRecords().get(0).getSource());

        // Server values replace the local ones, and the balance and withdrawable coins are set
        // separately.
        wallet.syncBalance(5000, 2500);
        assertEquals(5000, wallet.getBalance());
        assertEquals(2500, wallet.getWithdrawableCoins());
        // Lowering the balance to 2000 cuts withdrawable coins from 2500 to 2000, so here the
        // balance caps them.
        wallet.setBalance(2000);
        assertEquals(2000, wallet.getWithdrawableCoins());

        // A withdrawal of 1000 takes from both counts, 2000 down to 1000, and adds a pending
        // record that is later updated by its id.
        wallet.recordWithdraw("13800001111", 1000, "李四");
        assertEquals(1000, wallet.getBalance());
        assertEquals(1000, wallet.getWithdrawableCoins());
        WithdrawRecord row = wallet.getWithdrawRecords().get(0);
        assertEquals(1000, row.getAmount());
        assertEquals("pending", row.getStatus());
        wallet.updateWithdrawStatus(row.getId(), "rejected");
        assertEquals("rejected", wallet.getWithdrawRecords().get(0).getStatus());

        wallet.clear();
        assertEquals(0, wallet.getBalance());
        assertTrue(wallet.getWithdrawRecords().isEmpty());
    }

    @Test
    public void withdrawConfigKeepsWhatIsMissing() throws Exception {
        assertEquals(0, wallet.getWithdrawTiers().length);
        // The second config holds only daily_limit, yet the rate and tiers from the first survive,
        // so missing keys keep their earlier values.
        wallet.applyWithdrawConfig(new JSONObject("{\"coins_per_yuan\":2000,\"tiers\":[0.5,2]}"));
        wallet.applyWithdrawConfig(new JSONObject("{\"daily_limit\":3}"));
        assertEquals(2000, wallet.getExchangeRate());
        assertArrayEquals(new double[]{0.5, 2}, wallet.getWithdrawTiers(), 0);
        assertEquals(3, wallet.getDailyWithdrawLimit());
    }

    @Test
    public void checkInStreakContinuesAndBreaks() {
        assertFalse(wallet.hasCheckedInToday());
        // With a check-in yesterday at a streak of 4, the one-argument addCoins counts as today's
        // check-in and raises the streak to 5.
        lastCheckIn(-1, 4);
        wallet.addCoins(20);
        assertEquals(5, wallet.getCheckInStreak());
        assertTrue(wallet.hasCheckedInToday());
        assertEquals(20, wallet.getBalance());

        // A last check-in two days back breaks the streak, which reads as 0, and the next credit
        // restarts it at 1.
        lastCheckIn(-2, 5);
        assertEquals(0, wallet.getCheckInStreak());
        wallet.addCoins(10);
        assertEquals(1, wallet.getCheckInStreak());
    }

    private void lastCheckIn(int dayOffset, int streak) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
        ctx.getSharedPreferences("checkin_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_checkin_date", day).putInt("streak_days", streak).commit();
    }
}
