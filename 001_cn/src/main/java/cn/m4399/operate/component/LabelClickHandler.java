/*
 * Acts on the target of a tapped link in a prompt. "close" dismisses the given dialog, and an http
 * or https address opens in the SDK's web launcher; any other label is ignored.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;

/**
 * What a tapped label in a prompt's text does: "close" closes the prompt, a web address opens
 * in the SDK's web page.
 */
public final class LabelClickHandler {
    private LabelClickHandler() {
    }

    public static void handle(Activity activity, Dialog dialog, String label) {
        // Nothing happens for an empty label or when the activity is no longer usable, and then
        // the dialog is left untouched.
        if (TextUtils.isEmpty(label) || !AlChecker.isActivityValid(activity)) {
            return;
        }
        if ("close".equals(label)) {
            dialog.dismiss();
        } else if (label.startsWith("http://") || label.startsWith("https://")) {
            SdkProvider.instance().webLauncher().open(label, false);
        }
    }
}
