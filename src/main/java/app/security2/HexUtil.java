/*
 * Converts between byte arrays and hex strings, and logs parse failures through SecurityLog.
 */
package app.security2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class HexUtil {

    /**
     * Null or empty input gives an empty string. Otherwise each byte becomes two lowercase hex
     * digits, e.g. {10, -1} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            if (bytes.length != 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bytes.length; i++) {
                    // Masking with 255 turns signed bytes into 0..255, so -1 gives "ff" and not a
                    // negative value.
                    String hexString = Integer.toHexString(bytes[i] & 255);
                    // Single-digit values are left-padded so every byte always takes exactly two
                    // characters.
                    if (hexString.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hexString);
                }
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Null or empty input, an uppercasing failure, or a non-hex character all give an empty array;
     * lowercase input is accepted.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (TextUtils.isEmpty(hexStr)) {
            return new byte[0];
        }
        String upperCase;
        try {
            upperCase = hexStr.toUpperCase(Locale.ENGLISH);
        } catch (Throwable th) {
            SecurityLog.error("HexUtil", "hex string toUpperCase exception : " + th.getMessage());
            return new byte[0];
        }
        // The output has length/2 bytes, so a trailing unpaired character is not read; "ABC" gives
        // the single byte 0xAB.
        int length = upperCase.length() / 2;
        byte[] result = new byte[length];
        try {
            byte[] charArray = upperCase.getBytes("UTF-8");
            for (int i = 0; i < length; i++) {
                // High nibble: "1F" decodes '1' as 0x1 and shifts it to 0x10; the XOR below adds
                // the low nibble 0xF, giving 0x1F.
                result[i] = (byte) (Byte.decode("0x" + new String(new byte[]{charArray[i * 2]}, "UTF-8")).byteValue() << 4);
                result[i] = (byte) (result[i] ^ Byte.decode("0x" + new String(new byte[]{charArray[(i * 2) + 1]}, "UTF-8")).byteValue());
            }
            return result;
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            SecurityLog.error("HexUtil", "hex string 2 byte array exception : " + e.getMessage());
            return new byte[0];
        }
    }
}
