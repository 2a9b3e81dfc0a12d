// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.api), which can't be
// had: the key the SDK shares with its server for the log data (AES-128), made at random once per process.
package cn.com.chinatelecom.account.api.util;

import java.security.SecureRandom;

public final class KeyProvider {
    private static byte[] key;

    private KeyProvider() {
    }

    public static synchronized byte[] getKey() {
        if (key == null) {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
        }
        return key.clone();
    }
}
