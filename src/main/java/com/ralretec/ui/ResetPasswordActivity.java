/*
 * Password reset screen that sends a reset SMS code for a phone number, then submits the phone,
 * code and new password to ApiClient.resetPassword. The phone field can be prefilled from the
 * "prefill_phone" intent extra. A single CountDownTimer field drives the 60-second resend lockout
 * and is cancelled on destroy. Both network calls run on worker threads and return to the UI
 * thread. On success the screen goes back to LoginActivity, passing along any username the server
 * returns.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

import org.json.JSONObject;

import app.core.ApiClient;

/**
 * 重置密码页：通过短信验证码重置已注册用户密码。
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private EditText phoneInput, smsCodeInput, newPasswordInput, confirmPasswordInput;
    private Button sendCodeButton, submitButton;
    /**
     * The running resend countdown, or null before the first code is sent and after destroy. It is
     * replaced each time a code is sent.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_reset_password);

        phoneInput = findViewById(IdRes.et_reset_phone);
        smsCodeInput = findViewById(IdRes.et_reset_code);
        newPasswordInput = findViewById(IdRes.et_reset_new_pwd);
        confirmPasswordInput = findViewById(IdRes.et_reset_confirm_pwd);
        sendCodeButton = findViewById(IdRes.btn_reset_send_code);
        submitButton = findViewById(IdRes.btn_reset_submit);

        // 预填手机号
        String prefillPhone = getIntent() == null ? null : getIntent().getStringExtra("prefill_phone");
        // An empty or missing extra leaves the field as the layout defines it.
        if (prefillPhone != null && !prefillPhone.isEmpty()) {
            phoneInput.setText(prefillPhone);
        }

        findViewById(IdRes.tv_reset_back).setOnClickListener(v -> finish());

        sendCodeButton.setOnClickListener(v -> sendResetCode());

        submitButton.setOnClickListener(v -> submitReset());
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private void sendResetCode() {
        String phone = phoneInput.getText().toString().trim();
        // With matches(), the ^ and $ anchors add nothing. Exactly 11 digits beginning with 1
        // pass, the same rule as on the registration screen.
        if (!phone.matches("^1\\d{10}$")) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled during the request. The response handler then either starts
        // the countdown or restores the button.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("发送中...");

        new Thread(() -> {
            JSONObject response = ApiClient.requestSmsCode(phone, "reset");
            runOnUiThread(() -> handleSendCodeResponse(response));
        }).start();
    }

    private void handleSendCodeResponse(JSONObject response) {
        if (isDestroyed()) return; // 页面已关闭，不再启动倒计时
        // A missing "success" key counts as failure. The server message is shown if present,
        // otherwise a default retry message.
        if (response.optBoolean("success", false)) {
            Toast.makeText(this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
            startCountDown();
        } else {
            String msg = response.optString("message", "验证码发送失败，请稍后重试");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText("获取验证码");
        }
    }

    public final void startCountDown() {
        // Cancels any earlier timer so two timers never update the button at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Runs for 60 seconds with 1-second ticks. onTick shows whole seconds left using integer
        // division, so 45,300 ms remaining shows "45s 后重发". onFinish restores the send label.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(millisUntilFinished / 1000 + "s 后重发");
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Checks run in order and stop at the first failure: the phone number, a non-empty code, a new
     * password of at least 6 characters after trimming, then equality with the trimmed
     * confirmation.
     */
    private void submitReset() {
        String phone = phoneInput.getText().toString().trim();
        String smsCode = smsCodeInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        if (!phone.matches("^1\\d{10}$")) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsCode.isEmpty()) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPassword.length() < 6) {
            Toast.makeText(this, "新密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Submit stays locked until handleResetResponse enables it again on failure.
        submitButton.setEnabled(false);
        submitButton.setText("提交中...");

        new Thread(() -> {
            JSONObject response = ApiClient.resetPassword(phone, smsCode, newPassword);
            runOnUiThread(() -> handleResetResponse(response));
        }).start();
    }

    private void handleResetResponse(JSONObject response) {
        boolean success = response.optBoolean("success", false);
        if (success) {
            Toast.makeText(this, "密码重置成功，请使用新密码登录", Toast.LENGTH_LONG).show();
            // The server may return the username. With the default empty string, no extra is added
            // for the login screen.
            String username = response.optString("username", "");
            navigateToLogin(username);
        } else {
            String msg = response.optString("message", "重置失败，请重试");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            submitButton.setEnabled(true);
            submitButton.setText("确认重置");
        }
    }

    private void navigateToLogin(String username) {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the back stack: screens
        // above it are removed and this intent is delivered to the existing instance instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (username != null && !username.isEmpty()) {
            intent.putExtra("prefill_username", username);
        }
        startActivity(intent);
        finish();
    }
}
