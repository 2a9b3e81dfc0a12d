/*
 * Registers and unregisters broadcast receivers on the application context taken from AlContext.
 * Both methods do nothing when that context is null.
 */
package cn.m4399.operate.support.compat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import cn.m4399.operate.support.AlContext;

public class ReceiverCompat {
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = AlContext.appContext();
        if (context != null) {
            // From API 33 a receiver for non-system broadcasts must state whether it is exported;
            // this passes RECEIVER_EXPORTED, so broadcasts from other apps are received.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
        }
    }


    /**
     * Unregistering uses the application context on both branches, matching the context used in
     * registerReceiver.
     */
    public static void unRegisterReceiver(BroadcastReceiver receiver) {
        Context context = AlContext.appContext();
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().unregisterReceiver(receiver);
            } else {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        }
    }
}
