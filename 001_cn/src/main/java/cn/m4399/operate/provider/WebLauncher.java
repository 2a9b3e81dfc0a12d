/*
 * Opens a URL with an ACTION_VIEW intent started from the current game activity. It only logs and
 * returns when the URL is empty, when the activity is gone, or when no app can handle the intent.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;

/**
 * Opens a web page for the SDK outside the game, in the device's browser.
 */
public class WebLauncher {

    /**
     * @param url      the page
     * @param newTask  start the browser in a task of its own
     */
    public void open(String url, boolean newTask) {
        Activity activity = SdkProvider.instance().getActivity();
        if (TextUtils.isEmpty(url) || !AlChecker.isActivityValid(activity)) {
            AlLog.e("web page not opened: %s", url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Resolving the intent first keeps startActivity from throwing ActivityNotFoundException
        // when no app can open the URL.
        if (AlChecker.isIntentSupported(intent)) {
            activity.startActivity(intent);
        } else {
            AlLog.e("no browser for %s", url);
        }
    }
}
