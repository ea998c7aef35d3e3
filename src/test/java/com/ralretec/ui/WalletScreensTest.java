/*
 * Exercises the wallet screens against the test server: daily check-in, withdrawals, real-name
 * verification (KYC), binding a payout account, and the profile, coin and level screens. Before
 * each test a fresh account is registered on this device. The ledger record for the device is
 * kept, so a test can set balances on the server side or read what a screen changed there.
 * Withdraw and KYC submits are refused on screen with a check-failure message, so their rules are
 * driven through ApiClient directly and the screens are then fed the server's answer.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.core.ApiClient;
import app.core.AuthSession;
import app.core.DeviceManager;
import app.kyc.KycManager;
import backend.Ledger;
import data.LevelInfo;
import res.IdRes;
import testing.TestServer;
import wallet.CoinWallet;

@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    /**
     * Gives each test's registration its own number; being static, the counter keeps numbers apart
     * across the tests in a run.
     */
    private static int accounts;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String deviceId;
    private Ledger.Device device;

    /** A signed-in account on this device, as the login screen leaves it. */
    @Before
    public void signedIn() {
        deviceId = DeviceManager.getInstance(ctx).getDeviceId();
        String phone = String.format("1390000%04d", ++accounts);
        String code = ApiClient.sendRegisterCode(phone).optString("debug_code");
        assertTrue(ApiClient.register("wallet" + phone, "secret1", phone, code, "RT8888", deviceId).optBoolean("success"));
        // The test server's ledger entry for this device; tests read and write its fields
        // directly.
        device = TestServer.get().ledger.devices.get(deviceId);
    }

    @Test
    public void checkInOnceThenTheSameDayIsRefused() {
        CheckInActivity screen = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        screen.findViewById(IdRes.btn_checkin_do).performClick();
        TestServer.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("签到成功"));
        // The reward amount comes from the server, so it is read back from the ledger rather than
        // fixed in the test.
        int reward = device.lastCheckInReward;
        assertTrue(reward > 0);
        assertEquals("签到成功，获得 " + reward + " 金币！", ShadowToast.getTextOfLatestToast());
        assertEquals(reward, CoinWallet.getInstance(ctx).getBalance());
        assertEquals(1, CoinWallet.getInstance(ctx).getCheckInStreak());
        // A check-in also adds 20 experience.
        assertEquals(20, LevelInfo.getInstance(ctx).getExp());

        // A second screen opened the same day must disable its button, and the server must refuse
        // another check-in too.
        Button again = Robolectric.buildActivity(CheckInActivity.class).setup().get().findViewById(IdRes.btn_checkin_do);
        assertFalse(again.isEnabled());
        assertEquals("今日已签到", again.getText().toString());
        JSONObject second = ApiClient.checkIn(deviceId);
        assertFalse(second.optBoolean("success"));
        assertEquals("今日已签到", second.optString("message"));
    }

    @Test
    public void aCheckInTheServerRefusesGrantsNothing() {
        assertTrue(ApiClient.checkIn(deviceId).optBoolean("success")); // checked in before this install's wallet knew
        Robolectric.buildActivity(CheckInActivity.class).setup().get().findViewById(IdRes.btn_checkin_do).performClick();
        TestServer.await(() -> "今日已签到".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The screen's tap is refused by the server, and the wallet stays at 0.
        assertEquals(0, CoinWallet.getInstance(ctx).getBalance());
    }

    @Test
    public void aWithdrawAnsweredAfterThePageClosedIsRecordedWithoutADialog() {
        // Server and wallet both hold 1500 withdrawable coins, enough for the 1000-coin withdrawal
        // submitted below.
        device.balance = device.withdrawable = 1500;
        CoinWallet.getInstance(ctx).syncBalance(1500, 1500);
        org.robolectric.android.controller.ActivityController<WithdrawActivity> page =
                Robolectric.buildActivity(WithdrawActivity.class).setup();
        synchronized (TestServer.get()) { // the answer comes after the user has left
            page.get().startSubmit("13800000011", "张三", 1000);
            // The page is destroyed while the server is still held, so the reply lands after the
            // activity is gone.
            page.pause().stop().destroy();
        }
        // The record must still be stored, and no dialog may be shown for the closed page.
        TestServer.await(() -> CoinWallet.getInstance(ctx).getWithdrawRecords().size() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withdrawRulesBehindTheGate() {
        device.balance = device.withdrawable = 1500;
        CoinWallet.getInstance(ctx).syncBalance(1500, 1500);
        String token = AuthSession.getAccessToken();
        // An amount of 1 costs 1000 coins (see the 500 left below), so 5 needs 5000 of the 1500
        // withdrawable coins and is refused.
        assertTrue(ApiClient.submitWithdraw(token, "13800000011", 5, "张三").optString("message").startsWith("可提现金币不足"));
        JSONObject large = ApiClient.submitWithdraw(token, "13800000011", 50, "张三");
        assertFalse(large.optBoolean("success"));
        // An amount of 50 is refused as well, this time asking for KYC first.
        assertTrue(large.optBoolean("kyc_required"));

        WithdrawActivity screen = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        JSONObject ok = ApiClient.submitWithdraw(token, "13800000011", 1, "张三");
        assertTrue(ok.optBoolean("success"));
        // The screen is handed the server's answer as if its own submit had returned, for 1000
        // coins; 1500 - 1000 leaves 500 on both sides.
        screen.onSubmitResult(true, "13800000011", 1000, "张三", ok, ok.optString("message"));
        assertEquals(500, device.withdrawable);
        assertEquals(500, CoinWallet.getInstance(ctx).getWithdrawableCoins());
        TextView historyRow = (TextView) ((LinearLayout) screen.findViewById(IdRes.ll_withdraw_history)).getChildAt(0);
        // History rows mask the payee name to its first character followed by a star.
        assertEquals("1000 金币 — 待审核 · 张*", historyRow.getText().toString());

        ListView records = (ListView) ((ViewGroup) Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) records.getAdapter().getItem(0);
        // The record screen's first row shows the same withdrawal as ¥1.00 for 1000 coins,
        // pending.
        assertEquals("¥1.00（1000 金币）· 待审核", row.get("line1"));
    }

    @Test
    public void theGateRefusesWithdrawAndKycSubmitOnScreen() {
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        ((EditText) withdraw.findViewById(IdRes.et_alipay_account)).setText("13800000011");
        ((EditText) withdraw.findViewById(IdRes.et_payee_name)).setText("张三");
        withdraw.findViewById(IdRes.btn_tier_1).performClick();
        withdraw.findViewById(IdRes.btn_withdraw_submit).performClick();
        // Submitting from the screen is refused with the check-failure toast.
        assertEquals("应用校验异常，提现功能暂不可用", ShadowToast.getTextOfLatestToast());

        KycActivity kyc = Robolectric.buildActivity(KycActivity.class).setup().get();
        kyc.findViewById(app.res.IdRes.btn_kyc_submit).performClick();
        assertEquals("应用校验异常，实名认证暂不可用", ShadowToast.getTextOfLatestToast());
        // The KYC screen is refused the same way, and nothing reaches the server's ledger.
        assertNull(device.kyc);
    }

    @Test
    public void kycSubmittedBehindTheGateShowsAsPending() throws Exception {
        JSONObject bad = ApiClient.submitKyc(deviceId, "张三", "110105194912310021", "13800000011", "");
        // The two ID numbers differ only in their last character, the check digit; the wrong one
        // is rejected with its own message.
        assertEquals("身份证号码不正确", bad.optString("message"));
        assertTrue(ApiClient.submitKyc(deviceId, "张三", "11010519491231002X", "13800000011", "").optBoolean("success"));
        KycActivity kyc = Robolectric.buildActivity(KycActivity.class).setup().get();
        TextView status = kyc.findViewById(app.res.IdRes.tv_kyc_status);
        // Once the server holds a submission, a screen opened afterwards shows it as pending.
        TestServer.await(() -> status.getText().toString().equals("审核中"));

        KycManager cache = KycManager.getInstance(ctx);
        assertTrue(cache.syncFromResponse(new JSONObject("{\"success\":true,\"config\":{\"kyc_required\":true,"
                + "\"kyc_min_amount\":50,\"kyc_layered_text\":\"分层\"},\"policy\":{\"kyc_required\":true}}")));
        // With a minimum of 50 in the synced config, an amount of 10 needs no KYC.
        assertFalse(cache.needsKyc(10));
        assertEquals("分层", cache.getLayeredText());
    }

    @Test
    public void bindAndUnbindAlipayFromTheProfile() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView status = profile.findViewById(resources.IdRes.tv_alipay_status);
        profile.findViewById(resources.IdRes.btn_bind_alipay).performClick();
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(bind).getView()).setText("13800000011");
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bound account shows masked, keeping the first three and last four digits, while the
        // ledger holds it in full.
        TestServer.await(() -> status.getText().toString().equals("138****0011"));
        assertEquals("13800000011", device.alipayAccount);

        // Tapping the status opens a confirm dialog; accepting it unbinds on the server and the
        // status returns to unbound.
        status.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> status.getText().toString().equals("未绑定"));
        assertNull(device.alipayAccount);
    }

    @Test
    public void theProfileShowsTheCheckInGridAndOpensCheckInAndNewbieTasks() {
        DeviceManager.getInstance(ctx).saveInviteCode("RT8888");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ViewGroup grid = profile.findViewById(resources.IdRes.ll_reward_grid);
        TextView tasks = profile.findViewById(resources.IdRes.tv_task_status);
        // The grid and task status fill asynchronously; seven cells and some task text mean both
        // have loaded.
        TestServer.await(() -> grid.getChildCount() == 7 && tasks.getText().length() > 0);
        assertEquals("已签0天", ((TextView) profile.findViewById(resources.IdRes.tv_streak_days)).getText().toString());

        // Tapping the grid opens check-in, and the newbie button opens the newbie task screen.
        grid.performClick();
        assertEquals(CheckInActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(resources.IdRes.btn_newbie_task).performClick();
        assertEquals(NewbieTaskActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelAndCoinDetailShowTheWalletsFigures() {
        CoinWallet.getInstance(ctx).syncBalance(2600, 2500);
        LevelInfo.getInstance(ctx).addExperience(ctx, 150, "test");
        CoinManagerActivity coins = Robolectric.buildActivity(CoinManagerActivity.class).setup().get();
        assertEquals("2600", ((TextView) coins.findViewById(IdRes.tv_coin_balance)).getText().toString());
        // 2500 withdrawable coins show as ¥2.50, at 1000 coins to the yuan, while the balance
        // shows 2600.
        assertEquals("¥2.50", ((TextView) coins.findViewById(IdRes.tv_cash_value)).getText().toString());

        LevelActivity level = Robolectric.buildActivity(LevelActivity.class).setup().get();
        assertEquals("Lv.2", ((TextView) level.findViewById(IdRes.tv_level_current)).getText().toString());
        // 150 experience is past the 100 needed for level 2 and is shown against 300, the next
        // threshold.
        assertEquals("经验 150 / 300", ((TextView) level.findViewById(IdRes.tv_level_exp)).getText().toString());
    }
}
