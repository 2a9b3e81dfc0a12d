// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.api), which can't be
// had: its settings store, on the app's SharedPreferences.
package cn.com.chinatelecom.account.api.util;

import android.content.Context;

public final class PrefsStore {
    private static final String FILE = "ct_account_prefs";

    private PrefsStore() {
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
