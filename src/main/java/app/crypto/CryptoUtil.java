/*
 * Two static helpers over the Java crypto API. sign computes an HMAC-SHA256 of the text and
 * returns it in hex. encrypt seals text with AES-GCM and returns Base64 of the IV followed by the
 * ciphertext and tag. Each logs exceptions through SecurityLog and returns "" instead of throwing,
 * so callers must treat "" as failure.
 */
package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.security2.HexUtil;
import app.security2.SecurityLog;

/**
 * 签名与加密：HmacSHA256 签名（十六进制），AES-GCM 加密（随机 IV 在前，Base64）。
 * 失败时返回空串。
 */
public abstract class CryptoUtil {

    private static final String TAG = "CryptoUtil";
    private static final int IV_LENGTH = 12;

    public static String sign(String source, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The text is encoded as UTF-8, and the 32-byte HMAC result is handed to HexUtil.
            return HexUtil.bytesToHex(mac.doFinal(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            SecurityLog.error(TAG, "sign exception : " + e.getMessage());
            return "";
        }
    }

    /** key 须为 16/24/32 字节。 */
    public static String encrypt(String plain, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random 12-byte IV on every call, so one key never reuses a nonce. A
            // decrypter reads it back from the first 12 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, which doFinal appends after the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, a 5-byte plaintext seals to 5 + 16 = 21 bytes, giving 33 bytes in total
            // and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            // NO_WRAP keeps the Base64 on one line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            SecurityLog.error(TAG, "encrypt exception : " + e.getMessage());
            return "";
        }
    }
}
