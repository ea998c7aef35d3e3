/*
 * Walks through the account screens against the backend server: registration, password and SMS
 * login, logout from the profile, password reset, invite-code binding, and the local check for
 * empty fields. Server calls finish off the click, so each step waits on a visible result, either
 * a toast or a hint text, through TestServer.await before asserting. SMS codes are read from the
 * server's account store, or from the debug_code field in its reply, instead of from a real
 * message. Each test uses its own phone number and username so that accounts made by other tests
 * do not collide.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.ApiClient;
import app.core.AuthSession;
import app.core.DeviceManager;
import app.security.LoginStateStore;
import res.IdRes;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void awaitToast(String text) {
        // Polls until the newest toast shows exactly this text.
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An account made through the API, the way the register screen makes one. */
    private JSONObject registered(String phone, String username, String password) {
        // The reply to the code request carries the code as debug_code. The register call then
        // uses it together with invite code RT8888 and this device's id.
        String code = ApiClient.sendRegisterCode(phone).optString("debug_code");
        return ApiClient.register(username, password, phone, code, "RT8888", DeviceManager.getInstance(ctx).getDeviceId());
    }

    @Test
    public void registerWithTheIssuedCodeThenLogInWithThePassword() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, IdRes.et_username, "viewer01");
        type(register, IdRes.et_password, "secret1");
        type(register, IdRes.et_phone, "13800000001");
        register.findViewById(IdRes.btn_send_code).performClick();
        TextView hint = register.findViewById(IdRes.tv_sms_hint);
        // The hint starts with 验证码已发送 once the server has issued the code.
        TestServer.await(() -> hint.getText().toString().startsWith("验证码已发送"));
        // The code comes from the server's record of the last code issued for this phone and the
        // register purpose.
        type(register, IdRes.et_code, TestServer.get().accounts.lastSmsCode("13800000001", "register"));
        type(register, IdRes.et_invite_code, "RT8888");
        register.findViewById(IdRes.btn_submit_register).performClick();
        awaitToast("注册成功");
        // A successful registration moves on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // Registering with an invite code also marks the device as verified.
        assertTrue(DeviceManager.getInstance(ctx).isVerified());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, IdRes.et_username, "viewer01");
        type(login, IdRes.et_password, "secret1");
        login.findViewById(IdRes.btn_login).performClick();
        awaitToast("登录成功");
        // Password login sets the stored flag that the registration gate reads, and it leaves a
        // non-empty access token.
        assertTrue("the registration gate passes", LoginStateStore.isRegistered(ctx));
        assertFalse(AuthSession.getAccessToken().isEmpty());
    }

    @Test
    public void afterLoggingOutFromTheProfileTheLoginScreenLogsInAgain() {
        registered("13800000005", "viewer05", "secret5");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(resources.IdRes.btn_logout).performClick();
        // Logout asks for confirmation first. Pressing the positive button logs out, and the idle
        // runs the work posted to the main looper, including starting the next screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());

        // The login screen is built from the intent the profile started, as it would be after a
        // real logout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        type(login, IdRes.et_username, "viewer05");
        type(login, IdRes.et_password, "secret5");
        login.findViewById(IdRes.btn_login).performClick();
        awaitToast("登录成功");
    }

    @Test
    public void smsLoginRefusesAWrongCodeWithTheServersMessage() {
        registered("13800000002", "viewer02", "secret2");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(IdRes.tv_tab_sms).performClick();
        type(login, IdRes.et_login_phone, "13800000002");
        login.findViewById(IdRes.btn_send_sms_code).performClick();
        awaitToast("验证码已发送，请注意查收");
        // 12345 is not the issued code, so the server refuses it and its message follows the 登录失败：
        // prefix in the toast.
        type(login, IdRes.et_login_sms, "12345");
        login.findViewById(IdRes.btn_login).performClick();
        awaitToast("登录失败：验证码错误或已过期");

        // The real code then logs in on the same screen, so a refused attempt leaves the screen
        // usable.
        type(login, IdRes.et_login_sms, TestServer.get().accounts.lastSmsCode("13800000002", "login"));
        login.findViewById(IdRes.btn_login).performClick();
        awaitToast("登录成功");
        assertTrue(LoginStateStore.isRegistered(ctx));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        registered("13800000003", "viewer03", "oldpass");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, IdRes.et_reset_phone, "13800000003");
        reset.findViewById(IdRes.btn_reset_send_code).performClick();
        awaitToast("验证码已发送，请注意查收");
        type(reset, IdRes.et_reset_code, TestServer.get().accounts.lastSmsCode("13800000003", "reset"));
        type(reset, IdRes.et_reset_new_pwd, "newpass");
        type(reset, IdRes.et_reset_confirm_pwd, "newpass");
        reset.findViewById(IdRes.btn_reset_submit).performClick();
        awaitToast("密码重置成功，请使用新密码登录");

        String deviceId = DeviceManager.getInstance(ctx).getDeviceId();
        // Through the API, the old password is now refused and the new one accepted for the same
        // device.
        assertFalse(ApiClient.passwordLogin("viewer03", "oldpass", deviceId, "").optBoolean("success"));
        assertTrue(ApiClient.passwordLogin("viewer03", "newpass", deviceId, "").optBoolean("success"));
    }

    @Test
    public void anInviteCodeIsVerifiedAndAnUnknownOneRefused() {
        String ownCode = registered("13800000004", "viewer04", "secret4").optString("invite_code");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        TextView error = invite.findViewById(app.res.IdRes.tv_error);
        // ZZ0000 belongs to no account. The refusal appears in the error text rather than a toast,
        // and the device stays unverified.
        type(invite, app.res.IdRes.et_invite_code, "ZZ0000");
        invite.findViewById(app.res.IdRes.btn_verify).performClick();
        TestServer.await(() -> error.getText().toString().equals("邀请码无效，请核对后重试"));
        assertFalse(DeviceManager.getInstance(ctx).isVerified());

        // RT8888 is a known code, so binding shows a toast and verifies the device.
        type(invite, app.res.IdRes.et_invite_code, "RT8888");
        invite.findViewById(app.res.IdRes.btn_verify).performClick();
        awaitToast("绑定成功！");
        assertTrue(DeviceManager.getInstance(ctx).isVerified());
        // The agent id saved on the device equals the invite code this device's own account
        // received at registration, not the code typed in.
        assertEquals(ownCode, DeviceManager.getInstance(ctx).getAgentId());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, IdRes.et_username, "viewer05");
        login.findViewById(IdRes.btn_login).performClick();
        // The empty password is caught before any request, so the toast is present at once with no
        // waiting.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // The button stays enabled because no request was started.
        assertTrue("no request holds the button", login.findViewById(IdRes.btn_login).isEnabled());
    }
}
