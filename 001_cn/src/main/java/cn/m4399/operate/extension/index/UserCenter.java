/*
 * Shows the user center dialog on its default tab, with no query, a close control and the main
 * close broadcast, and tells the ball's controller when the dialog opens and when it closes.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;

/**
 * The user center as OperateGate.showUserCenter and the floating ball open it: the home tab in a
 * UserCenterDialog, with the ball hidden while it is shown.
 */
public class UserCenter {

    public void show(Activity activity) {
        UserCenterDialog dialog = new UserCenterDialog(activity, "", "", true, false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                SdkProvider.getInstance().getFab().onSourceClosed(FabController.ShowSource.USER_CENTER);
            }
        });
        dialog.show();
        // Posted to the main looper, so the shown notice comes after show() and after the current
        // main-thread work; the dismiss listener above sends the matching closed notice.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SdkProvider.getInstance().getFab().onSourceShown(FabController.ShowSource.USER_CENTER);
            }
        });
    }
}
