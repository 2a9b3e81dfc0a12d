/*
 * A confirm dialog with a subclass hook that runs before the base views are set up. It also has a
 * static helper that reports a click event with a trace.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * 提示下载游戏盒的确认框；按钮点击由调用方经 {@link #reportClick} 上报
 */
public class BoxDownloadDialog extends ConfirmDialog {

    public BoxDownloadDialog(Activity activity, AbsDialog.Builder builder, String prompt) {
        super(activity, builder, prompt);
    }

    @Override
    protected void initViews() {
        // init runs before super.initViews, so a subclass can prepare state that the base views
        // then use.
        init();
        super.initViews();
    }

    /* Hook for subclasses, called once when the dialog is first shown. */
    protected void init() {
    }

    /**
     * @param event 196/198 下载（不同入口），197 取消
     * @param trace 来源追踪
     */
    public static void reportClick(int event, String trace) {
        try {
            // The trace is sent as intent_external_trace in a one-key JSON payload.
            EventReporter.report(event, new JSONObject().put("intent_external_trace", trace).toString());
        } catch (JSONException e) {
            // On failure the stack trace is printed and no event is sent.
            e.printStackTrace();
        }
    }
}
