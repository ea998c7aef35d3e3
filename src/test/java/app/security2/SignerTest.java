/*
 * Checks the signing and encryption helpers and their hex codec against a fixed 16-byte key.
 * Signatures must be hex strings that repeat for the same input and change with the message or the
 * key, and encrypted output must open with a standard AES-GCM cipher built from the same key.
 */
package app.security2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignerTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signIsKeyedAndStable() {
        String sig = Signer.sign("device=1&coins=50", KEY);
        // 64 hex characters, so the signature is 32 bytes.
        assertEquals(64, sig.length());
        assertEquals(sig, Signer.signWithKey("device=1&coins=50", () -> KEY));
        assertNotEquals(sig, Signer.sign("device=1&coins=51", KEY));
        assertNotEquals(sig, Signer.sign("device=1&coins=50", "another-key-0000".getBytes(StandardCharsets.UTF_8)));
        // Upper-case hex decodes to the same bytes, and encoding those bytes gives back the
        // signature in the case it was issued in.
        assertArrayEquals(HexUtil.hexToBytes(sig), HexUtil.hexToBytes(sig.toUpperCase()));
        assertEquals(sig, HexUtil.bytesToHex(HexUtil.hexToBytes(sig)));
    }

    @Test
    public void encryptDecryptsWithTheSameKeyOnly() throws Exception {
        String sealed = Signer.encrypt("提现 12.50", KEY);
        // Sealing the same text twice gives different output, so each call draws a fresh nonce.
        assertNotEquals(sealed, Signer.encrypt("提现 12.50", KEY));
        // The sealed form is Base64 with no line breaks. It holds a 12-byte nonce followed by the
        // ciphertext and its 128-bit tag, and the decryption below splits it that way.
        byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(raw, 12)));
        byte[] plain = cipher.doFinal(raw, 12, raw.length - 12);
        assertEquals("提现 12.50", new String(plain, StandardCharsets.UTF_8));
        // A 5-byte key is not a valid AES key length, and encrypt answers with an empty string
        // instead of throwing.
        assertEquals("", Signer.encrypt("x", new byte[5]));
    }

    @Test
    public void hexRejectsNonHexInput() {
        assertEquals("", HexUtil.bytesToHex(null));
        assertEquals(0, HexUtil.hexToBytes("zz").length);
        // An odd-length input drops its trailing nibble, so "abc" decodes to the single byte 0xab.
        assertArrayEquals(new byte[]{(byte) 0xab}, HexUtil.hexToBytes("abc"));
    }
}
