/*
 * Encrypts strings to hex text and back with one fixed key. Each call builds its own Cipher
 * through cipher(), because a Cipher keeps state between init and doFinal. byte2hex also serves
 * Sign for its digests.
 */
package cn.m4399.operate.support.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The preference cipher: DES (ECB, PKCS5 padding, so the same text always gives the same cipher
 * text, and keys can be looked up encrypted), hex encoded.
 */
public class Crypt {

    /**
     * Eight ASCII bytes, the length DESKeySpec takes as a DES key.
     */
    private static final byte[] KEY = "al.sdk.p".getBytes(StandardCharsets.US_ASCII);

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        return cipher;
    }

    /* Null stays null. */
    public static String desEncrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return byte2hex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Failures here come from the cipher setup rather than from the text, so they surface
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /* Null for null or for text that is not a cipher text of desEncrypt. */
    public static String desDecrypt(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            // Each pair of hex digits gives one byte. An odd trailing digit is dropped, and a pair
            // that is not hex throws, so the method returns null.
            byte[] raw = new byte[hex.length() / 2];
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /* Lower-case hex. */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the sign-extending shift keeps each nibble in the range 0 to 15: byte
            // -1 gives ff, and byte 10 gives 0a.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
