/*
 * Reads the SIM operator code from TelephonyManager, and shows a short toast built from a string
 * resource with that code as its format argument.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

/**
 * The SIM's operator code (MCC+MNC, e.g. 46000) and the notice that a carrier serves the login.
 */
public class MNC {
    public static String value() {
        TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm != null ? tm.getSimOperator() : null;
        // Never returns null: a missing telephony service or operator gives "".
        return op != null ? op : "";
    }

    /**
     * Shows the third-party service notice (a string resource with the MNC as its argument).
     */
    public static void showP3rdAndMNC(int strRes) {
        Toast.makeText(AlContext.appContext(), Res.getString(strRes, value()), Toast.LENGTH_SHORT).show();
    }
}
