/*
 * Opens the report page full screen in OperateActivity through HtmlFragment's creator. The page
 * address carries the current user's uid and state, followed by every caller entry as a query
 * parameter.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Map;

/**
 * The report ("ICS") page: a web page that files a report about the given content, opened with the
 * caller's fields and the current user.
 */
public class IcsExtension {
    static final String ICS_URL = "https://m.api.example/ics/report.html";

    public static void show(Activity activity, Map<String, String> extras) {
        UserModel user = SdkProvider.instance().user();
        Uri.Builder url = Uri.parse(ICS_URL).buildUpon()
                .appendQueryParameter("uid", user.uid)
                .appendQueryParameter("state", user.state);
        // extras may be null; entries follow the map's iteration order, and a key equal to uid or
        // state adds a second parameter rather than replacing the first.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                url.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        HtmlFragment.Creator().clazz(HtmlFullScreenFragment.class)
                .title(Res.getString(Res.string("m4399_ope_ics_title")))
                .url(url.build().toString())
                .start(activity, OperateActivity.class);
    }
}
