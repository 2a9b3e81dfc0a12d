/*
 * A dialog that sets up its window, lays itself out, adjusts for notched screens and registers a
 * close receiver in initViews, then loads the user center page into its web view in initData.
 * pageUrl builds the page address, and a page that fails to load only shows a toast. dismiss
 * unregisters the receiver before the dialog closes, so the receiver goes away with the dialog.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.DialogLayoutUtils;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;

/**
 * The user center page in a side (or, horizontally, bottom) window laid out by DialogLayoutUtils.
 * tab picks the page's tab, query is appended to its address, and the window closes on the
 * SDK's close broadcasts: "userCenter" ones, or "vice" ones for a secondary window.
 */
public class UserCenterDialog extends AbsDialog {
    static final String USER_CENTER_URL = "https://m.api.example/user/center.html";
    private final String tab;
    private final String query;
    /**
     * Passed to the layout helper; UserCenter passes true.
     */
    private final boolean hasClose;
    private final boolean vice;
    private BroadcastReceiver closeReceiver;

    public UserCenterDialog(Activity activity, String tab, String query, boolean hasClose, boolean vice) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_user_center_dialog"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.tab = tab;
        this.query = query;
        this.hasClose = hasClose;
        this.vice = vice;
    }

    @Override
    protected void initViews() {
        DialogLayoutUtils.setupWindowFlags(getWindow());
        DialogLayoutUtils.applyDialogLayout(this, hasClose);
        DialogLayoutUtils.layoutDialog(this);
        NotchScreenHelper.applyToDialog(this);
        NotchScreenHelper.applyToOwnerWindow(this);
        closeReceiver = DialogLayoutUtils.registerCloseReceiver(getOwnerActivity(), this, vice ? "vice" : "userCenter");
    }

    @Override
    protected void initData() {
        AlWebView webView = (AlWebView) findViewById(Res.id("m4399_webview_parent"));
        webView.loadUrl(pageUrl(), new UrlErrorHandler() {
            @Override
            public void onUrlError(String url, String description) {
                ActivityExt.toast(Res.string("m4399_ope_support_webview_error_title"));
            }
        });
    }

    String pageUrl() {
        UserModel user = SdkProvider.getInstance().getUser();
        Uri.Builder b = Uri.parse(USER_CENTER_URL).buildUpon();
        // state is added only when a user with a state exists, and tab only when it is not empty.
        if (user != null && user.state != null) {
            b.appendQueryParameter("state", user.state);
        }
        if (!TextUtils.isEmpty(tab)) {
            b.appendQueryParameter("tab", tab);
        }
        String url = b.build().toString();
        // query is appended as given, without encoding, after the built address; e.g. query a=1
        // gives ...?tab=x&a=1 when a tab was added, but ...?a=1 when neither state nor tab was.
        return TextUtils.isEmpty(query) ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    @Override
    public void dismiss() {
        // Runs before super.dismiss and clears the field, so the owner activity keeps no receiver
        // for a closed dialog.
        DialogLayoutUtils.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        closeReceiver = null;
        super.dismiss();
    }
}
