/*
 * Computes MD5 digests of text or of file contents, and compares a file against an expected
 * digest. Every failure becomes an empty string rather than an exception.
 */
package cn.m4399.operate.support.security;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex.
 */
public class Sign {

    public static String md5(String text) {
        try {
            return Crypt.byte2hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Null text also ends here, because its getBytes call throws inside the try.
            return "";
        }
    }

    /* Empty when the file can't be read. */
    public static String md5(File file) {
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            // Reads in 16 KB chunks (16 << 10 = 16384 bytes) and feeds the digest only the bytes
            // each read returned.
            byte[] buffer = new byte[16 << 10];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return Crypt.byte2hex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            SdkIO.close(is);
        }
    }

    /* True when the file at filePath has the given MD5 (any case). */
    public static boolean equalMd5(String filePath, String md5) {
        String actual = md5(new File(filePath));
        // The emptiness check keeps an unreadable file from matching an expected empty digest.
        return !actual.isEmpty() && actual.equalsIgnoreCase(md5);
    }
}
