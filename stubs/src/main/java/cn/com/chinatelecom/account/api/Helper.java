// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.api), which can't be
// had: encryption of the log data with KeyProvider's key (AES-GCM; a random 12-byte IV before the
// cipher text; Base64 as text).
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;

import cn.com.chinatelecom.account.api.util.KeyProvider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Helper {
    private Helper() {
    }

    /** The upload's data, encrypted, as Base64 text. */
    public static String guulam(Context context, String data) throws GeneralSecurityException {
        return eneulret(data);
    }

    /** Data to keep on the device, encrypted, as Base64 text. */
    public static String eneulret(String data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The plain bytes of eneulret's output (Base64-decoded); empty when they were not sealed with this key. */
    public static byte[] dneulret(byte[] data) {
        try {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(KeyProvider.getKey(), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
