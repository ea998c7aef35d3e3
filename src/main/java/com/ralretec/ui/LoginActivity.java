/*
 * Runs a login screen with two modes, password and SMS code, switched by tabs that show one input
 * group and set isPasswordMode. One login button serves both modes and routes by that flag. Each
 * path checks input on the UI thread, disables the button, calls ApiClient on a new Thread, and
 * hands the JSON back through runOnUiThread. On success the handler stores the username and invite
 * code, notifies ApiClient and opens MainActivity in a cleared task; on failure it shows a message
 * and re-enables the button. Sending an SMS code follows the same thread pattern and then starts a
 * 60-second resend countdown.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ApiClient;
import app.core.DeviceManager;

import app.security.LoginStateStore;

import res.ColorRes;
import res.IdRes;
import res.LayoutIds;

import wallet.CoinWallet;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
  public EditText usernameField;
  public EditText passwordField;
  public Button loginButton;

  public EditText phoneField;
  public EditText smsCodeField;
  public Button sendSmsButton;
  public TextView passwordTab;
  public TextView smsTab;
  public View passwordGroup;
  public View smsGroup;

  public EditText inviteCodeField;
  public EditText smsInviteCodeField;

  /**
   * Kept so that a new countdown can cancel a running one, and so onDestroy can stop ticks from
   * updating the button after the screen is gone.
   */
  public CountDownTimer countdownTimer;
  /**
   * Starts true to match the switchLoginMode(true) call in onCreate; attemptPasswordLogin reads it
   * to choose the login path.
   */
  public boolean isPasswordMode = true;
  /**
   * Set by the first navigation and never cleared, so a repeated success callback does not start
   * MainActivity a second time.
   */
  public volatile boolean isNavigatingToMain = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_login);

    usernameField = findViewById(IdRes.et_username);
    passwordField = findViewById(IdRes.et_password);
    loginButton = findViewById(IdRes.btn_login);

    phoneField = findViewById(IdRes.et_login_phone);
    smsCodeField = findViewById(IdRes.et_login_sms);
    sendSmsButton = findViewById(IdRes.btn_send_sms_code);
    passwordTab = findViewById(IdRes.tv_tab_password);
    smsTab = findViewById(IdRes.tv_tab_sms);
    passwordGroup = findViewById(IdRes.group_password);
    smsGroup = findViewById(IdRes.group_sms);

    inviteCodeField = findViewById(IdRes.et_invite_code);
    smsInviteCodeField = findViewById(IdRes.et_sms_invite_code);

    // The same button submits both modes; attemptPasswordLogin sends it to the SMS path when the
    // SMS tab is active.
    loginButton.setOnClickListener(v -> attemptPasswordLogin());
    passwordTab.setOnClickListener(this::onPasswordTabClick);
    smsTab.setOnClickListener(this::onSmsTabClick);
    sendSmsButton.setOnClickListener(this::onSendSmsButtonClick);
    findViewById(IdRes.tv_goto_register).setOnClickListener(this::onRegisterClick);
    findViewById(IdRes.tv_forgot_password).setOnClickListener(this::onForgotPasswordClick);

    switchLoginMode(true);
    setupAgreementText();
    // Handles the launching intent here; intents that arrive later go through onNewIntent.
    handlePrefillIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls return this newer one.
    setIntent(intent);
    handlePrefillIntent(intent);
  }

  /**
   * Acts only when the "prefill_username" extra is present and non-empty; it fills the username,
   * clears any typed password and forces password mode.
   */
  public final void handlePrefillIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String prefillUsername = intent.getStringExtra("prefill_username");
    if (prefillUsername == null || prefillUsername.isEmpty()) {
      return;
    }

    usernameField.setText(prefillUsername);
    passwordField.setText("");
    switchLoginMode(true);
  }

  public final void attemptPasswordLogin() {
    if (!isPasswordMode) {
      attemptSmsLogin();
      return;
    }

    String username = usernameField.getText().toString().trim();
    // Both values are trimmed, so leading or trailing spaces in a password are not sent.
    String password = passwordField.getText().toString().trim();
    // The invite code is optional; if the field is absent it is sent as an empty string.
    String inviteCode = inviteCodeField == null
        ? ""
        : inviteCodeField.getText().toString().trim();

    if (username.isEmpty()) {
      Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
      return;
    }
    if (password.isEmpty()) {
      Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
      return;
    }

    // Disabling before the thread starts blocks a second submit; only the failure paths in the
    // response handler re-enable it.
    loginButton.setEnabled(false);
    loginButton.setText("登录中...");
    new Thread(() -> loginWithPassword(username, password, inviteCode)).start();
  }

  private void onPasswordTabClick(View v) {
    switchLoginMode(true);
  }

  private void onSmsTabClick(View v) {
    switchLoginMode(false);
  }

  private void onSendSmsButtonClick(View v) {
    sendSmsCode();
  }

  public final void attemptSmsLogin() {
    String phone = phoneField.getText().toString().trim();
    String code = smsCodeField.getText().toString().trim();
    String inviteCode =
        smsInviteCodeField == null
            ? ""
            : smsInviteCodeField.getText().toString().trim();

    if (phone.isEmpty()) {
      Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
      return;
    }
    // Accepts exactly eleven digits starting with 1: "13800138000" passes, while "+8613800138000"
    // and "1380013800" fail.
    if (!phone.matches("^1\\d{10}$")) {
      Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
      return;
    }
    if (code.isEmpty()) {
      Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
      return;
    }

    loginButton.setEnabled(false);
    loginButton.setText("登录中...");
    new Thread(() -> loginBySms(phone, code, inviteCode)).start();
  }

  public final void sendSmsCode() {
    String phone = phoneField.getText().toString().trim();
    if (!phone.matches("^1\\d{10}$")) {
      Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
      return;
    }

    // Re-enabled either by a failed response or when the resend countdown finishes.
    sendSmsButton.setEnabled(false);
    sendSmsButton.setText("发送中...");
    new Thread(() -> requestSmsCodeRemote(phone)).start();
  }

  public final void requestSmsCodeRemote(String phone) {
    // Runs on the worker thread; the "login" argument is passed as the code's purpose, and the
    // result goes back to the UI thread.
    JSONObject json = ApiClient.requestSmsCode(phone, "login");
    runOnUiThread(() -> handleSmsCodeResponse(json));
  }

  public final void handleSmsCodeResponse(JSONObject json) {
    if (json.optBoolean("success", false)) {
      Toast.makeText(this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
      startSmsCountdown();
      return;
    }

    // The server's message is shown when present, otherwise the default text, and the button is
    // restored so the user can retry immediately.
    String msg = json.optString("message", "验证码发送失败，请稍后重试");
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    sendSmsButton.setEnabled(true);
    sendSmsButton.setText("发送验证码");
  }

  public final void startSmsCountdown() {
    // Cancelling first stops an older timer from also writing to the button.
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
    // Runs for 60 s with a tick each second; the label uses integer seconds, so 59,500 ms left
    // shows "59s 后重发".
    countdownTimer =
        new CountDownTimer(60_000, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            sendSmsButton.setEnabled(false);
            sendSmsButton.setText((millisUntilFinished / 1000) + "s 后重发");
          }

          @Override
          public void onFinish() {
            sendSmsButton.setEnabled(true);
            sendSmsButton.setText("发送验证码");
          }
        }.start();
  }

  /**
   * The null checks let this run even when the layout lacks a tab or group; the login button label
   * follows the mode.
   */
  public final void switchLoginMode(boolean passwordMode) {
    isPasswordMode = passwordMode;

    if (passwordGroup != null) {
      passwordGroup.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
    }
    if (smsGroup != null) {
      smsGroup.setVisibility(passwordMode ? View.GONE : View.VISIBLE);
    }

    int activeColor = getResources().getColor(ColorRes.ml_orange);
    int inactiveColor = Color.parseColor("#999999");

    if (passwordTab != null) {
      passwordTab.setTextColor(passwordMode ? activeColor : inactiveColor);
      passwordTab.setTypeface(null, passwordMode ? Typeface.BOLD : Typeface.NORMAL);
    }
    if (smsTab != null) {
      smsTab.setTextColor(passwordMode ? inactiveColor : activeColor);
      smsTab.setTypeface(null, passwordMode ? Typeface.NORMAL : Typeface.BOLD);
    }
    if (loginButton != null) {
      loginButton.setText(passwordMode ? "登 录" : "验证码登录");
    }
  }

  /**
   * Runs on the worker thread, so the device id lookup and the network call stay off the UI
   * thread.
   */
  public final void loginWithPassword(String username, String password, String inviteCode) {
    DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext());
    String deviceId = deviceManager.getDeviceId();

    JSONObject json = ApiClient.passwordLogin(username, password, deviceId, inviteCode);
    runOnUiThread(() -> handlePasswordLoginResponse(json, username, deviceManager, inviteCode));
  }

  public final void handlePasswordLoginResponse(
      JSONObject json, String username, DeviceManager deviceManager, String inviteCode) {
    // Any exception while handling the result, including in saving or navigation, ends in a
    // generic toast with the button restored.
    try {
      if (json.optBoolean("success", false)) {
        saveUsername(username);

        // When the server flags a test account, the literal "test_account" is stored instead of
        // whatever invite code was typed.
        boolean isTestAccount = json.optBoolean("test_account", false);
        if (isTestAccount) {
          deviceManager.saveInviteCode("test_account");
        } else {
          deviceManager.saveInviteCode(inviteCode);
        }

        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        ApiClient.onLoginSuccess();
        navigateToMain();
      } else {
        String msg = json.optString("message", "用户名或密码错误");
        // Any server message containing "邀请码" is replaced by a fixed prompt, and focus moves to
        // the invite field.
        if (msg.contains("邀请码")) {
          Toast.makeText(this, "请填写有效邀请码后重试（已绑定老用户可留空）", Toast.LENGTH_LONG)
              .show();
          if (inviteCodeField != null) {
            inviteCodeField.requestFocus();
          }
        } else {
          Toast.makeText(this, "登录失败：" + msg, Toast.LENGTH_SHORT).show();
        }
        loginButton.setEnabled(true);
        loginButton.setText("登 录");
      }
    } catch (Exception e) {
      Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
      loginButton.setEnabled(true);
      loginButton.setText("登 录");
    }
  }

  public final void loginBySms(String phone, String code, String inviteCode) {
    String deviceId = DeviceManager.getInstance(getApplicationContext()).getDeviceId();

    JSONObject json = ApiClient.smsLogin(phone, code, deviceId, inviteCode);
    runOnUiThread(() -> handleSmsLoginResponse(json, inviteCode, phone, deviceId));
  }

  public final void handleSmsLoginResponse(
      JSONObject json, String inviteCode, String phone, String deviceId) {
    if (json.optBoolean("success", false)) {
      boolean isTestAccount = json.optBoolean("test_account", false);
      if (isTestAccount) {
        DeviceManager.getInstance(getApplicationContext()).saveInviteCode("test_account");
      } else {
        DeviceManager.getInstance(getApplicationContext()).saveInviteCode(inviteCode);
      }

      // Stores the server's "username" when present, otherwise the phone number.
      saveUsername(json.optString("username", phone));

      // Prefers the server's "device_id" over the local one; the balance sync runs on its own
      // thread and is not awaited, so navigation happens at once.
      String returnedDeviceId = json.optString("device_id", deviceId);
      new Thread(() -> syncCoinBalance(returnedDeviceId)).start();

      Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
      ApiClient.onLoginSuccess();
      navigateToMain();
      return;
    }

    String msg = json.optString("message", "验证码错误");
    if (msg.contains("邀请码")) {
      Toast.makeText(this, "请填写有效邀请码后重试（已绑定老用户可留空）", Toast.LENGTH_LONG)
          .show();
      if (smsInviteCodeField != null) {
        smsInviteCodeField.requestFocus();
      }
    } else {
      Toast.makeText(this, "登录失败：" + msg, Toast.LENGTH_SHORT).show();
    }
    loginButton.setEnabled(true);
    loginButton.setText("验证码登录");
  }

  /**
   * Runs off the UI thread and updates CoinWallet only when the call succeeds, "data" exists and
   * total_coins is zero or more. withdrawable_amount is rounded to whole coins: 35.6 gives 36, and
   * a missing or negative value falls back to the total, so 1200 total gives 1200. Errors are
   * logged and then dropped.
   */
  public final void syncCoinBalance(String deviceId) {
    try {
      JSONObject json = ApiClient.fetchBalance(deviceId);
      if (json != null && json.optBoolean("success", false)) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
          int total = data.optInt("total_coins", -1);
          if (total >= 0) {
            double withdrawable = data.optDouble("withdrawable_amount", -1);
            int withdrawableCoin =
                withdrawable >= 0 ? (int) Math.round(withdrawable) : total;
            CoinWallet.getInstance(getApplicationContext())
                .syncBalance(total, withdrawableCoin);
          }
        }
      }
    } catch (Exception e) {
      Log.w("LoginActivity", "登录同步服务端余额失败", e);
    }
  }

  public final void saveUsername(String username) {
    LoginStateStore.saveLogin(this, username);
  }

  /**
   * Makes the two bracketed titles in the notice tappable, opening the agreement and privacy
   * screens.
   */
  public final void setupAgreementText() {
    TextView tvAgreement = findViewById(IdRes.tv_login_agreement);
    if (tvAgreement == null) {
      return;
    }

    String fullText = "登录即代表您已阅读并同意《用户服务协议》和《隐私政策》";
    SpannableString span = new SpannableString(fullText);

    int agreeStart = fullText.indexOf("《用户服务协议》");
    int privacyStart = fullText.indexOf("《隐私政策》");

    final int agreementColor = Color.parseColor("#4A90D9");
    final int privacyColor = Color.parseColor("#4A90D9");

    ClickableSpan agreementSpan =
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(agreementColor);
            // Keeps the link color but removes the default underline.
            ds.setUnderlineText(false);
          }
        };

    ClickableSpan privacySpan =
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            startActivity(new Intent(LoginActivity.this, PrivacyActivity.class));
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(privacyColor);
            ds.setUnderlineText(false);
          }
        };

    // indexOf returns -1 if a title no longer appears in fullText, and the span is skipped instead
    // of being set at a bad range.
    if (agreeStart >= 0) {
      span.setSpan(
          agreementSpan, agreeStart, agreeStart + "《用户服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (privacyStart >= 0) {
      span.setSpan(
          privacySpan, privacyStart, privacyStart + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    tvAgreement.setText(span);
    // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
    tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    // Hides the background that would otherwise flash on a pressed link.
    tvAgreement.setHighlightColor(Color.TRANSPARENT);
  }

  public final void navigateToMain() {
    if (isNavigatingToMain) {
      return;
    }
    isNavigatingToMain = true;
    Intent intent = new Intent(this, MainActivity.class);
    // Clearing the task removes this screen from the back stack, so Back from MainActivity does
    // not return to login.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  public final void onRegisterClick(View view) {
    startActivity(new Intent(this, RegisterActivity.class));
    // Finishing lets the register screen take this screen's place.
    finish();
  }

  public final void onForgotPasswordClick(View view) {
    openResetPassword();
  }

  public final void openResetPassword() {
    Intent intent = new Intent(this, ResetPasswordActivity.class);
    String phone = phoneField == null ? "" : phoneField.getText().toString().trim();
    // The phone is passed on only when it matches the same eleven-digit pattern used elsewhere;
    // otherwise the reset screen opens empty.
    if (phone.matches("^1\\d{10}$")) {
      intent.putExtra("prefill_phone", phone);
    }
    startActivity(intent);
  }
}
