package com.ralretec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

import logging.AppLogger;

/**
 * APK 签名完整性校验器（防二次打包）。
 *
 * <p>逻辑：动态读取当前包的签名证书，计算 SHA-256 摘要，
 * 与内置的期望摘要比对；不一致判定为“已被二次打包”，返回 false。</p>
 *
 * <p>设计要点：</p>
 * <ul>
 *   <li>校验失败仅抛 Toast 提示，绝不崩溃</li>
 *   <li>API 28+ 使用 {@link SigningInfo}，旧版本回落 {@code PackageInfo.signatures}</li>
 * </ul>
 */
public final class AppSignatureVerifier {

    private static final String TAG = "AppSignatureVerifier";

    /**
     * 基准签名证书 SHA-256 摘要（64 位小写 hex）。
     * 不一致即判定为二次打包。
     */
    private static final String EXPECTED_SIGNATURE_SHA256 =
            "d263e58c42c27fcb53b8c79d7bef7699982dfe96101ab8c95d118227ae3dbfda";

    private AppSignatureVerifier() {
    }

    /**
     * 获取当前 APK 签名证书的 SHA-256 摘要（64 位小写 hex）。
     *
     * @param context 任意 Context
     * @return 签名证书 SHA-256 小写 hex；获取失败返回空串
     */
    public static String getSignatureSha256Hex(Context context) {
        try {
            Signature[] signatures = getSignatures(context);
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, matching isSignatureValid. An empty result can
            // never equal the 64-character expected value.
            return sha256Hex(signatures[0].toByteArray());
        } catch (Throwable ex) {
            Log.e(TAG, "获取签名摘要失败: " + ex.getMessage());
            return "";
        }
    }

    /**
     * 获取当前包的签名证书数组。
     *
     * @param context 任意 Context
     * @return 签名证书数组；取不到返回 null
     * @throws Exception 包信息取不到等异常，由调用方 try/catch 兜底
     */
    private static Signature[] getSignatures(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // API 28 is Android 9, the level where SigningInfo and GET_SIGNING_CERTIFICATES were
        // added.
        if (Build.VERSION.SDK_INT >= 28) {
            // API 28+：使用 SigningInfo，区分多签 / 单签
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return null;
            }
            // With one signer and key rotation, the history lists certificates in rotation order
            // with the original at index 0. So hashing index 0 yields the original certificate.
            if (signingInfo.hasMultipleSigners()) {
                // 多个签名者：取完整的签名证书数组
                return signingInfo.getApkContentsSigners();
            } else {
                // 单签：取签名证书历史
                return signingInfo.getSigningCertificateHistory();
            }
        } else {
            // API < 28：回落 PackageInfo.signatures
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
        }
    }

    /**
     * 校验 APK 签名完整性是否通过。
     *
     * @param context 任意 Context
     * @return true 表示签名有效（未被二次打包）；false 表示二次打包或取不到签名
     */
    public static boolean isSignatureValid(Context context) {
        try {
            Signature[] signatures = getSignatures(context);
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "未获取到 APK 签名，按校验失败处理");
                return false;
            }

            // 取第一签名计算 SHA-256 摘要
            String actualHex = sha256Hex(signatures[0].toByteArray());
            // 与内置的期望摘要比对
            boolean valid = EXPECTED_SIGNATURE_SHA256.equalsIgnoreCase(actualHex);
            if (valid) {
                AppLogger.d(TAG, "APK 签名校验通过");
            } else {
                // This method only logs and shows a toast. The boolean result is the caller's only
                // signal to act on.
                Log.e(TAG, "APK 签名校验失败：包完整性校验未通过，已拒绝初始化核心业务");
                // 仅 Toast 提示，绝不崩溃
                try {
                    // Toast needs a thread with a Looper. On other threads makeText throws, and
                    // the catch keeps the false result.
                    Toast.makeText(context,
                            "APK 签名校验失败：包完整性校验未通过，已拒绝初始化核心业务",
                            Toast.LENGTH_LONG).show();
                } catch (Throwable ignore) {
                    // Toast 失败（如非主线程）：忽略，不影响返回结果
                }
            }
            return valid;
        } catch (Throwable ex) {
            Log.e(TAG, "APK 签名校验异常（按失败处理）: " + ex.getMessage());
            return false;
        }
    }

    /**
     * 计算字节数组的 SHA-256 摘要并转 64 位小写 hex。
     *
     * @param data 待摘要字节
     * @return SHA-256 小写 hex；异常返回空串（校验安全失败）
     */
    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Java bytes are signed, so >> 4 sign-extends; & 0xF keeps only the nibble. For
                // example, byte 0xA3 gives 'a' then '3', and forDigit always yields lowercase
                // letters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception ex) {
            Log.e(TAG, "SHA-256 计算失败", ex);
            return "";  // 异常按校验安全失败处理
        }
    }
}
