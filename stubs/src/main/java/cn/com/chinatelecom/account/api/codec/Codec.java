// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.api), which can't be
// had: its text codec (Base64) for encrypted data.
package cn.com.chinatelecom.account.api.codec;

import android.util.Base64;

public final class Codec {
    private Codec() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
