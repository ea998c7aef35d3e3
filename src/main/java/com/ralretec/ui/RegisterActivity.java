/*
 * Registration screen that collects a username, password, phone, SMS code and invite code, and
 * calls ApiClient on background threads. Sending a code first checks the phone number and disables
 * the send button. On a successful response it starts a 60-second countdown, run through
 * mainHandler, that re-enables the button at the end. Submitting checks all five fields, then
 * calls ApiClient.register with the device id from DeviceManager. On success it stores the
 * username and a registered flag in the "user_profile" preferences, saves the invite code and
 * opens MainActivity in a fresh task. Both network results come back through runOnUiThread before
 * any view is touched.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;

public class RegisterActivity extends AppCompatActivity {

    /**
     * A singleton obtained in onCreate. It supplies the device id sent with registration and
     * stores the invite code after a successful registration.
     */
    private DeviceManager authManager;
    private EditText usernameInput, passwordInput, phoneInput, smsCodeInput, inviteCodeInput;
    private Button sendCodeButton, submitButton;
    private TextView smsHintView;

    /**
     * Bound to the main looper so countdown ticks run on the UI thread and can change the button
     * text. onDestroy clears its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before the send button is enabled again.
     */
    private int countdown = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_register);

        authManager = DeviceManager.getInstance(this);
        usernameInput = findViewById(IdRes.et_username);
        passwordInput = findViewById(IdRes.et_password);
        phoneInput = findViewById(IdRes.et_phone);
        smsCodeInput = findViewById(IdRes.et_code);
        inviteCodeInput = findViewById(IdRes.et_invite_code);
        sendCodeButton = findViewById(IdRes.btn_send_code);
        submitButton = findViewById(IdRes.btn_submit_register);
        smsHintView = findViewById(IdRes.tv_sms_hint);

        sendCodeButton.setOnClickListener(v -> sendVerificationCode());
        submitButton.setOnClickListener(this::onSubmitClicked);
        findViewById(IdRes.tv_goto_login).setOnClickListener(this::onLoginLinkClicked);
        // Adds the clickable agreement links. This is skipped quietly when the layout has no
        // agreement view.
        setupAgreementText();
    }

    private void onSubmitClicked(View v) {
        submitRegistration();
    }

    private void onLoginLinkClicked(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending countdown runnable, which would otherwise keep reposting itself every
        // second and update the buttons of a destroyed screen.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void sendVerificationCode() {
        String phone = phoneInput.getText().toString().trim();
        // matches() requires the whole string to fit, so only exactly 11 digits starting with 1
        // pass. A "1" followed by ten digits passes; ten digits in total, or a leading 2, is
        // rejected with a toast.
        if (!phone.matches("1\\d{10}")) {
            Toast.makeText(this, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the request so repeated taps cannot send several codes. It is enabled
        // again on failure or when the countdown ends.
        sendCodeButton.setEnabled(false);

        // The network call runs off the main thread, and its result is handed back to the UI
        // thread for any view changes.
        new Thread(() -> {
            JSONObject response = ApiClient.sendRegisterCode(phone);
            runOnUiThread(() -> handleSendCodeResponse(response));
        }).start();
    }

    private void handleSendCodeResponse(JSONObject response) {
        try {
            // A missing "success" key counts as failure. On success, the server message (or the
            // default "code sent" text) becomes the hint shown to the user.
            boolean success = response.optBoolean("success", false);
            String message = response.optString("message", "验证码已发送");

            if (success) {
                startCountdown();
                response.optString("channel", "");
                response.optString("debug_code", "");
                smsHintView.setText(message + "，请注意查收");
            } else {
                Toast.makeText(this, "发送失败：" + message, Toast.LENGTH_SHORT).show();
                sendCodeButton.setEnabled(true);
            }
        } catch (Exception e) {
            Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
            sendCodeButton.setEnabled(true);
        }
    }

    /**
     * Each run shows the remaining seconds, decrements the counter and reposts itself one second
     * later. With a start of 60 it shows "60s 后重发", then 59 and so on down to 1. The run that sees
     * 0 enables the button and shows "重新发送", roughly 60 seconds after the start.
     */
    private void startCountdown() {
        countdown = 60;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (countdown <= 0) {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("重新发送");
                    return;
                }
                sendCodeButton.setText(countdown + "s 后重发");
                countdown--;
                mainHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failing field with a toast: username of 3–20
     * characters after trimming, password of at least 6, phone as in sendVerificationCode, a
     * non-empty SMS code, and an invite code of 1–20 characters. For example, the username "ab"
     * fails first even if every other field is empty.
     */
    private void submitRegistration() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String code = smsCodeInput.getText().toString().trim();
        String invite = inviteCodeInput.getText().toString().trim();

        if (username.length() < 3 || username.length() > 20) {
            Toast.makeText(this, "用户名需 3-20 个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 6) {
            Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!phone.matches("1\\d{10}")) {
            Toast.makeText(this, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (invite.isEmpty()) {
            Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (invite.length() > 20) {
            Toast.makeText(this, "邀请码格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        // Locks submit and shows a progress label. handleRegisterResponse restores both on
        // failure.
        submitButton.setEnabled(false);
        submitButton.setText("注册中...");
        // Read on the UI thread before the worker starts, and captured by the lambda.
        String deviceId = authManager.getDeviceId();

        new Thread(() -> {
            JSONObject response = ApiClient.register(username, password, phone, code, invite, deviceId);
            // username and invite are passed along so the success path stores exactly the values
            // that were submitted.
            runOnUiThread(() -> handleRegisterResponse(response, username, invite));
        }).start();
    }

    private void handleRegisterResponse(JSONObject response, String username, String invite) {
        try {
            boolean success = response.optBoolean("success", false);
            String message = response.optString("message", "");

            if (success) {
                // commit() writes synchronously, so the registered flag and username are stored
                // before MainActivity is started.
                SharedPreferences profile = getSharedPreferences("user_profile", MODE_PRIVATE);
                profile.edit()
                        .putBoolean("is_registered", true)
                        .putString("username", username)
                        .commit();

                authManager.saveInviteCode(invite);

                Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
                navigateToMain();
            } else {
                // On failure the user stays on this screen with the button restored, so the same
                // form can be submitted again.
                Toast.makeText(this, "注册失败：" + message, Toast.LENGTH_SHORT).show();
                submitButton.setEnabled(true);
                submitButton.setText("提交注册");
            }
        } catch (Exception e) {
            Toast.makeText(this, "注册失败：数据解析错误", Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            submitButton.setText("提交注册");
        }
    }

    /**
     * Builds the agreement sentence with two clickable titles: one opens UserAgreementActivity and
     * the other opens PrivacyActivity.
     */
    private void setupAgreementText() {
        TextView tvAgreement = findViewById(IdRes.tv_register_agreement);
        if (tvAgreement == null) return;

        SpannableString span = new SpannableString("注册即代表您已阅读并同意《用户服务协议》和《隐私政策》");
        // indexOf finds each title together with its book-title brackets. A result of -1 skips
        // that span further down.
        int userStart = span.toString().indexOf("《用户服务协议》");
        int privacyStart = span.toString().indexOf("《隐私政策》");
        int linkColor = Color.parseColor("#4A90D9");

        ClickableSpan userClick = new ClickableSpan() {
            @Override public void onClick(View widget) {
                startActivity(new Intent(RegisterActivity.this, UserAgreementActivity.class));
            }
            // Draws the link in the fixed link colour with no underline, instead of the theme's
            // default link look.
            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override public void onClick(View widget) {
                startActivity(new Intent(RegisterActivity.this, PrivacyActivity.class));
            }
            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        };
        // The span lengths match the bracketed titles: 8 characters for 《用户服务协议》 and 6 for 《隐私政策》.
        // The brackets are therefore part of each tappable link.
        if (userStart >= 0) span.setSpan(userClick, userStart, userStart + 8, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (privacyStart >= 0) span.setSpan(privacyClick, privacyStart, privacyStart + 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(span);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the background highlight shown while a link is pressed.
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from MainActivity does
        // not return to registration or login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
