/*
 * Supplies raw signing key bytes through its single getKey method.
 */
package app.security2;

/**
 * 签名密钥。
 */
public interface SigningKey {

    byte[] getKey();
}
