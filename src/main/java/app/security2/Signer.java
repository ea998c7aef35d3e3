/*
 * Thin entry points that pass strings and keys straight to CryptoUtil; signWithKey first takes the
 * raw key bytes from a SigningKey.
 */
package app.security2;

import app.crypto.CryptoUtil;

public abstract class Signer {

    /**
     * signingKey must be non-null, because getKey() is called on it directly.
     */
    public static String signWithKey(String source, SigningKey signingKey) {
        return CryptoUtil.sign(source, signingKey.getKey());
    }

    public static String sign(String source, byte[] key) {
        return CryptoUtil.sign(source, key);
    }

    public static String encrypt(String plain, byte[] key) {
        return CryptoUtil.encrypt(plain, key);
    }
}
