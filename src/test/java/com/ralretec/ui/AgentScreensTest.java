/*
 * Checks the agent screens against the backend server, with this device's own account acting as
 * the agent and a second device id binding to it as downline. Before each test, a fresh agent
 * account is registered through the API and its invite code is saved as the device's agent id. The
 * tests then cover the panel's invite code and downline count, the commission rate limit and
 * password check, earnings history grouped by day, and approving a withdrawal into a settlement
 * row.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import app.core.ApiClient;
import app.core.DeviceManager;
import p9.WithdrawRecord;
import res.IdRes;
import testing.TestServer;
import wallet.CoinWallet;

@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest {

    /**
     * Counts agents across tests, because JUnit creates a new instance for each test, so every
     * registration gets its own phone number.
     */
    private static int agents;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String inviteCode;
    private String friendDevice;

    /** This device's account is the agent; its invite code is its agent id, as invite verification saves it. */
    @Before
    public void anAgent() {
        // The first agent gets 13700000001, the second 13700000002, and so on.
        String phone = String.format("1370000%04d", ++agents);
        DeviceManager devices = DeviceManager.getInstance(ctx);
        String code = ApiClient.sendRegisterCode(phone).optString("debug_code");
        inviteCode = ApiClient.register("agent" + phone, "secret1", phone, code, "RT8888", devices.getDeviceId())
                .optString("invite_code");
        devices.setAgentId(inviteCode);
        // A device id separate from this device, used as the downline member.
        friendDevice = "friend-" + phone;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void thePanelShowsTheInviteCodeAndTheDownline() {
        // The friend binds to the agent's code, which gives a downline count of 1.
        assertTrue(ApiClient.verifyInviteCode(friendDevice, inviteCode).optBoolean("success"));
        AgentPanelActivity panel = Robolectric.buildActivity(AgentPanelActivity.class).setup().get();
        assertEquals(inviteCode, text(panel, IdRes.tv_agent_invite_code));
        TestServer.await(() -> text(panel, IdRes.tv_downline_count).equals("1"));

        panel.findViewById(IdRes.btn_agent_downline).performClick();
        AgentDownlineActivity downline = Robolectric.buildActivity(AgentDownlineActivity.class,
                org.robolectric.Shadows.shadowOf(panel).getNextStartedActivity()).setup().get();
        // The downline screen's list is the first child of its content view.
        ListView members = (ListView) ((ViewGroup) downline.findViewById(android.R.id.content)).getChildAt(0);
        View first = members.getAdapter().getView(0, null, members);
        // Each member row's second line includes the coins that member contributed.
        assertTrue(((TextView) first.findViewById(android.R.id.text2)).getText().toString().contains("\n贡献金币 "));
    }

    @Test
    public void theCommissionRateNeedsThePasswordAndStaysUnderTheMaximum() {
        // 31 is above the 30% maximum, so the API refuses it with the range message.
        assertEquals("抽成比例需在 0-30% 之间", ApiClient.postCommissionRate(inviteCode, 31, "secret1").optString("message"));
        AgentPanelActivity panel = Robolectric.buildActivity(AgentPanelActivity.class).setup().get();
        TestServer.await(() -> text(panel, IdRes.tv_max_commission).equals("（最大可调: 30%）"));
        ((SeekBar) panel.findViewById(IdRes.seekbar_commission)).setProgress(25);
        // The slider sits at 25, inside the range. A wrong password is refused first, and the
        // right one then saves the rate.
        EditText password = panel.findViewById(IdRes.et_commission_password);
        password.setText("wrong1");
        panel.findViewById(IdRes.btn_save_commission).performClick();
        TestServer.await(() -> "密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        password.setText("secret1");
        panel.findViewById(IdRes.btn_save_commission).performClick();
        TestServer.await(() -> "抽成比例已更新为 25%".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The server now reports the new rate of 25.
        assertEquals(25, ApiClient.fetchCommissionInfo(DeviceManager.getInstance(ctx).getDeviceId()).optInt("commission_rate"));
    }

    @Test
    public void earningsFromTheDownlinesWatchesAreListedByDay() {
        ApiClient.verifyInviteCode(friendDevice, inviteCode);
        // One reward watch by the downline member gives the agent earnings for today.
        JSONObject watched = ApiClient.reportAdWatch(friendDevice, "A", "reward", "friend-watch-1",
                System.currentTimeMillis(), 0, "", 0);
        assertTrue(watched.optBoolean("success"));
        AgentEarningsHistoryActivity history = Robolectric.buildActivity(AgentEarningsHistoryActivity.class).setup().get();
        LinearLayout rows = history.findViewById(IdRes.ll_history_list);
        TestServer.await(() -> rows.getChildCount() > 0);
        assertEquals(View.GONE, history.findViewById(IdRes.tv_history_empty).getVisibility());
        // There is one row per day, headed by today's date in yyyy-MM-dd form and showing a count
        // of 1 笔.
        assertEquals(1, rows.getChildCount());
        ViewGroup today = (ViewGroup) rows.getChildAt(0);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()),
                ((TextView) today.getChildAt(0)).getText().toString());
        assertEquals("1 笔", ((TextView) today.getChildAt(1)).getText().toString());
    }

    @Test
    public void approvingAPendingWithdrawWritesASettlementRow() {
        CoinWallet wallet = CoinWallet.getInstance(ctx);
        wallet.recordWithdraw("13800000011", 1000, "张三");
        AgentWithdrawReviewActivity review = Robolectric.buildActivity(AgentWithdrawReviewActivity.class).setup().get();
        java.util.ArrayList<View> pass = new java.util.ArrayList<>();
        // The approve button is found by its text 通过, and only Button views are kept because other
        // views on the screen may hold the same text.
        review.getWindow().getDecorView().findViewsWithText(pass, "通过", View.FIND_VIEWS_WITH_TEXT);
        pass.removeIf(v -> !(v instanceof Button));
        pass.get(0).performClick();

        // The first record is the withdrawal just recorded, and it is now approved.
        WithdrawRecord record = wallet.getWithdrawRecords().get(0);
        assertEquals("approved", record.getStatus());
        String[] row = wallet.getSettlementRecords().get(0);
        assertEquals("提现审核", row[1]);
        // The 1000 recorded appears as 1.00 in the amount column of the settlement row.
        assertEquals("1.00", row[2]);
        // The remark names the withdrawal's id and says it is approved and awaiting payment.
        assertEquals("提现单 #" + record.getId() + " 审核已通过·待打款", row[4]);
    }
}
