// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.report), which can't
// be had: where the log queue waits (encrypted by its caller) for the next upload, in SharedPreferences.
package cn.com.chinatelecom.account.report;

import android.content.Context;

final class Storage {
    private static final String FILE = "ct_account_report";

    private Storage() {
    }

    static void save(Context context, String data) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("queue", data).commit();
    }

    static String load(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("queue", "");
    }
}
