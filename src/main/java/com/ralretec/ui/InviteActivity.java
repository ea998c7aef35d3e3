/*
 * Gates first use behind an invite code. If the device session is already verified it goes
 * straight to the main screen; otherwise it checks the entered code locally and sends it to the
 * server on a background thread. The JSON reply is handled back on the UI thread. Success stores
 * the code and any agent id in the device session and opens the main screen in a fresh task.
 * Failure re-enables the button and shows either an inline error or a network dialog, and the
 * system back key is refused until the session reports verified.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.res.IdRes;
import app.res.LayoutIds;

import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;

/**
 * 邀请码验证页面
 * 首次使用时验证邀请码，验证成功后进入主页面
 */
public class InviteActivity extends AppCompatActivity {

    private DeviceManager sessionManager;
    private EditText inviteCodeInput;
    private Button verifyButton;
    private Button backButton;
    private TextView errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_invite);

        // Shared session singleton; onBackPressed also reads it, which is why it checks for null
        // there.
        sessionManager = DeviceManager.getInstance(this);

        // 如果已验证，直接跳转主页面
        if (sessionManager.isVerified()) {
            // Returns before initViews, so the view fields stay null on this path; nothing reads
            // them because the activity finishes.
            goToMain();
            return;
        }

        initViews();
        bindListeners();
    }

    private void initViews() {
        inviteCodeInput = findViewById(IdRes.et_invite_code);
        verifyButton = findViewById(IdRes.btn_verify);
        backButton = findViewById(IdRes.btn_back);
        errorText = findViewById(IdRes.tv_error);
    }

    private void bindListeners() {
        // 返回按钮
        backButton.setOnClickListener(v -> finish());

        // 输入框清除错误
        inviteCodeInput.setOnClickListener(v -> {
            // The error is hidden only when the field is tapped, not while typing.
            if (errorText.getVisibility() == View.VISIBLE) {
                errorText.setVisibility(View.GONE);
            }
        });

        // 验证按钮
        verifyButton.setOnClickListener(v -> verifyCode());
    }

    private void verifyCode() {
        String code = inviteCodeInput.getText().toString().trim();

        if (code.isEmpty()) {
            showError("请输入邀请码");
            return;
        }

        // Only length is checked locally: a 21-character code is rejected here, while any code of
        // 1 to 20 characters goes to the server.
        if (code.length() > 20) {
            showError("邀请码格式不正确");
            return;
        }

        // 禁用按钮，防止重复点击
        verifyButton.setEnabled(false);
        // The button stays disabled until handleVerifyResult runs; on success it is never
        // re-enabled because the activity finishes.
        verifyButton.setText("验证中...");

        // 调用后台验证
        new Thread(() -> requestVerification(code)).start();
    }

    private void requestVerification(String code) {
        // Runs on the worker thread started in verifyCode, so the network call stays off the main
        // thread.
        JSONObject response = ApiClient.verifyInviteCode(sessionManager.getDeviceId(), code);

        // Session writes, toasts and view changes all happen back on the main thread.
        runOnUiThread(() -> handleVerifyResult(response, code));
    }

    private void handleVerifyResult(JSONObject response, String code) {
        try {
            // 兼容两种响应格式：{"success":true} 或 {"valid":true}
            boolean success = response.optBoolean("success", false);
            // Either flag counts as success, so a reply carrying only valid=true passes just as
            // one with success=true does.
            boolean valid = response.optBoolean("valid", false);
            String message = response.optString("message", "");

            if (success || valid) {
                // 验证成功，保存验证状态
                sessionManager.saveInviteCode(code);

                // 保存 agent_id
                String agentId = response.optString("agent_id", "");
                if (!agentId.isEmpty()) {
                    sessionManager.setAgentId(agentId);
                }

                Toast.makeText(this, "绑定成功！", Toast.LENGTH_SHORT).show();

                // 跳转到主页面
                goToMain();
            } else {
                // 检查是否是网络连接问题
                if (message.contains("网络连接失败") || message.contains("Unable to resolve") || message.contains("failed to connect")) {
                    // Chosen by substring match on the message, so only those three phrases raise
                    // the dialog; any other message is shown inline.
                    showNetworkError(message);
                } else {
                    // An empty message falls back to a generic invalid-code text.
                    showError(message.isEmpty() ? "邀请码无效" : message);
                }
                verifyButton.setEnabled(true);
                verifyButton.setText("完成");
            }
        } catch (Exception e) {
            // Catches anything thrown while reading the reply, including a null response, and
            // restores the button so the user can retry.
            showError("验证失败，请重试");
            verifyButton.setEnabled(true);
            verifyButton.setText("完成");
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void showNetworkError(String message) {
        showError(message);
        // 弹出详细提示
        new AlertDialog.Builder(this)
                .setTitle("网络连接失败")
                .setMessage("无法连接到服务器，请检查网络后重试。")
                .setPositiveButton("确定", null)
                .show();
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity and everything under it, so back from the
        // main screen can't return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // 如果未验证，不允许返回
        if (sessionManager == null || !sessionManager.isVerified()) {
            // While unverified, the back key only shows a toast and stays; the on-screen back
            // button still calls finish().
            Toast.makeText(this, "请先完成邀请码验证", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }
}
