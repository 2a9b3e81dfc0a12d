/*
 * Keeps one process-wide AES key derived from an account string and seals text with it. setup must
 * run before encrypt: it hashes the account with SHA-256, keeps the first 16 bytes as an AES-128
 * key and stores the account so each output can be prefixed with it. The fields are volatile so
 * another thread sees a new setup, and encrypt reads the key once into a local so a concurrent
 * setup cannot swap it in the middle of a call.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the bodies of the game-service requests (achievements, charts) with the game-service
 * account given by AchievementApi.setAccount: AES-128/CBC/PKCS5 with a key of the first 16 bytes of
 * SHA-256(account) and a fresh IV. The body is "account:" followed by Base64 of IV and cipher text,
 * so the server knows whose key opens it. instance and cipher are the same helper.
 */
public class CryptoHelper {
    public static final CryptoHelper instance = new CryptoHelper();
    public static final CryptoHelper cipher = instance;

    private final SecureRandom random = new SecureRandom();
    private volatile String account;
    private volatile SecretKeySpec key;

    private CryptoHelper() {
    }

    /**
     * An empty or null account clears both fields, so isReady turns false and encrypt throws until
     * a non-empty account is set.
     */
    public void setup(String account) {
        if (TextUtils.isEmpty(account)) {
            this.key = null;
            this.account = null;
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            this.account = account;
        } catch (GeneralSecurityException e) {
            // Only the key is cleared here, and encrypt refuses to run without a key.
            this.key = null;
        }
    }

    public boolean isReady() {
        return key != null;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        SecretKeySpec key = this.key;
        if (key == null) {
            throw new GeneralSecurityException("no account set up");
        }
        // A new random 16-byte IV on every call makes the same text encrypt differently each time,
        // and the IV is put in front of the output so the receiver can read it back.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The layout is the IV (16 bytes) followed by the cipher text. For example, a 5-byte text
        // pads to one 16-byte block, which gives 32 bytes, and NO_WRAP Base64 turns those into 44
        // characters on a single line.
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return account + ":" + Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
