/*
 * Shares one plain-text line through the system chooser: a string resource formatted with the
 * app's label, under a chooser title taken from another resource; nothing is returned or tracked.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.Res;

/**
 * 分享面板：用系统分享选择器分享一段推荐本游戏的文字
 */
public class ShareManager {

    public static void show(Activity activity) {
        CharSequence game = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, Res.getString(Res.string("m4399_ope_share_text"), game));
        activity.startActivity(Intent.createChooser(send, Res.getString(Res.string("m4399_ope_share_title"))));
    }
}
