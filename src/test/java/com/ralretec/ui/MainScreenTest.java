/*
 * Covers the home screen and the start-up gates that send a new user to consent and then
 * registration. On the home screen it checks the balance, the cash estimate and the category tabs
 * loaded from the server. It also checks that a finished task is claimed once and how the quiz
 * awards coins. home() first registers a fresh account through ApiClient and sets the local flag
 * and invite code, so MainActivity opens straight to the home screen. Balances are read from
 * CoinWallet and from the test server's ledger.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ApiClient;
import app.core.DeviceManager;
import res.IdRes;
import testing.TestServer;
import wallet.CoinWallet;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Counts accounts across tests so each registration uses a new phone number, 1 becoming the
     * four-digit suffix 0001.
     */
    private static int users;

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * findViewsWithText also matches views whose text only contains the given text, so the list is
     * narrowed to exact matches; it throws when none is found and expects every match to be a
     * TextView.
     */
    private static View withText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(text));
        return found.get(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private MainActivity home() {
        pastTheGates();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Past the three gates as the consent, register and invite screens leave it. */
    private void pastTheGates() {
        TestServer.consent(ctx);
        DeviceManager devices = DeviceManager.getInstance(ctx);
        String phone = String.format("1360000%04d", ++users);
        // The test server returns the code in debug_code, so registration can pass it straight
        // back.
        String code = ApiClient.sendRegisterCode(phone).optString("debug_code");
        ApiClient.register("home" + phone, "secret1", phone, code, "RT8888", devices.getDeviceId());
        // commit() writes the flag synchronously, so it is on disk before MainActivity is built.
        ctx.getSharedPreferences("user_profile", 0).edit().putBoolean("is_registered", true).commit();
        devices.saveInviteCode("RT8888");
    }

    @Test
    public void aFirstStartAsksForConsentThenRegistration() {
        // a gate finishes the activity in onCreate, so it is only created
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // With no consent yet, the first gate MainActivity starts is the consent screen.
        Intent consent = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), consent.getComponent().getClassName());

        PrivacyConsentActivity screen = Robolectric.buildActivity(PrivacyConsentActivity.class, consent).setup().get();
        withText(screen, "同意并继续").performClick();
        // Agreeing starts a new intent, and a MainActivity built from it moves on to registration,
        // the next gate.
        Intent back = shadowOf(screen).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).create().get();
        assertEquals(RegisterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVerifiedUserLandsHomeWithTheBalanceAndTheServersDramas() {
        pastTheGates();
        // a watch credited on the server, the wallet synced from its answer as the reward screen does
        JSONObject watched = ApiClient.reportAdWatch(DeviceManager.getInstance(ctx).getDeviceId(), "A", "reward",
                "home-watch", System.currentTimeMillis(), 0, "", 0);
        // The server's answer carries the new balance and withdrawable amount; syncing both into
        // the wallet lets the home screen show the same numbers.
        int coins = watched.optInt("server_balance");
        CoinWallet.getInstance(ctx).syncBalance(coins, watched.optInt("withdrawable_amount"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(String.valueOf(coins), text(main, IdRes.tv_home_balance));
        assertEquals("可提现约 ¥" + CoinWallet.getInstance(ctx).getCashValue(), text(main, IdRes.tv_home_cash));

        LinearLayout tabs = main.findViewById(IdRes.category_tabs);
        // Category tabs arrive from the server; the fifth, at index 4, has a child tagged label
        // holding its name.
        TestServer.await(() -> tabs.getChildCount() == 5);
        assertEquals("悬疑", ((TextView) tabs.getChildAt(4).findViewWithTag("label")).getText().toString());
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(4).performClick(); // while the first tab's page still loads
        RecyclerView list = main.findViewById(IdRes.content_list);
        // Nine items are expected once both tab clicks have been answered, and a known title must
        // then show in the window.
        TestServer.await(() -> list.getAdapter().getItemCount() == 9);
        assertEquals(View.VISIBLE, list.getVisibility());
        ArrayList<View> shown = new ArrayList<>();
        TestServer.await(() -> {
            main.getWindow().getDecorView().findViewsWithText(shown, "午夜来电", View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
    }

    @Test
    public void aFinishedTaskIsClaimedOnce() {
        MainActivity main = home();
        String deviceId = DeviceManager.getInstance(ctx).getDeviceId();
        // The watch is reported before the ledger balance is read, so the later +20 comes from the
        // claim alone.
        ApiClient.reportAdWatch(deviceId, "A", "reward", "task-1-watch", System.currentTimeMillis(), 0, "", 1);
        backend.Ledger.Device device = TestServer.get().ledger.devices.get(deviceId);
        int before = device.balance;
        main.findViewById(IdRes.tab_earn).performClick();
        // The task button is looked up by tag and may not exist yet, so the wait checks for null
        // before reading its claim label.
        TestServer.await(() -> main.findViewById(IdRes.task_list_earn).findViewWithTag("task_earn_btn_1") != null
                && ((Button) main.findViewById(IdRes.task_list_earn).findViewWithTag("task_earn_btn_1")).getText().toString().equals("领取"));
        Button claim = main.findViewById(IdRes.task_list_earn).findViewWithTag("task_earn_btn_1");
        claim.performClick();
        TestServer.await(() -> claim.getText().toString().equals("继续观看赚金币"));
        assertEquals("领取成功，+20 金币", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(before + 20, device.balance);
        // A second claim through the API must fail, so the task pays only once.
        assertFalse(ApiClient.claimTask(deviceId, 1).optBoolean("success"));
    }

    @Test
    public void aRightQuizAnswerEarnsCoinsAndAWrongOneNone() {
        MainActivity main = home();
        main.findViewById(IdRes.tab_quiz).performClick();
        TestServer.await(() -> text(main, IdRes.tv_quiz_question).equals("一年有多少个月？"));
        withText(main, "C. 12").performClick();
        TestServer.await(() -> text(main, IdRes.tv_quiz_feedback).equals("回答正确！+50 金币已到账"));
        // The wallet ends at exactly 50 after the right answer, so it started empty.
        assertEquals(50, CoinWallet.getInstance(ctx).getBalance());

        main.findViewById(IdRes.btn_quiz_next).performClick();
        TestServer.await(() -> text(main, IdRes.tv_quiz_question).equals("中国的首都是哪座城市？"));
        withText(main, "A. 上海").performClick();
        TestServer.await(() -> text(main, IdRes.tv_quiz_feedback).equals("回答错误，再接再厉"));
        assertEquals(50, CoinWallet.getInstance(ctx).getBalance());
    }
}
