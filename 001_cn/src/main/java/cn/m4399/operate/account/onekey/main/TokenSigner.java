/*
 * Builds a request signature by joining the five values with '|', hashing the UTF-8 bytes of the
 * joined text with SHA-256, and returning the digest as lowercase hex.
 */
package cn.m4399.operate.account.onekey.main;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Signs a token exchange: SHA-256 (hex) of token, client id, package, service and user id joined by
 * '|'.
 */
public class TokenSigner {
    public static String sign(String token, String clientId, String pkg, String service, String userId) {
        String text = token + '|' + clientId + '|' + pkg + '|' + service + '|' + userId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte as two lowercase hex digits, so byte 0x0a becomes "0a" and
                // a 32-byte digest becomes 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
