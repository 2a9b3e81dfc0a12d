/*
 * Shows a full-screen web page for binding a phone number and passes the page's outcome to the
 * SDK's result listener. The page calls result or onResult through the "bindPhoneCallback"
 * JavaScript interface, and these store a code and a message. onDestroy then turns the stored code
 * into the listener's result and restores the configured orientation. If the page never reports,
 * the listener gets 1 with the cancel message.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.BindPhoneReportParams;
import cn.m4399.operate.BindPhoneReporter;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

public class BindPhoneFragment extends HtmlFullScreenFragment {

    // Private constants
    private static final int STATE_UNSET = -2;
    /**
     * Codes the page reports through result; STATE_UNSET is never sent by the page and only marks
     * that nothing was reported.
     */
    private static final int STATE_BOUND = 1;
    private static final int STATE_UNBOUND = 2;
    /**
     * Stays STATE_UNSET until the page calls result or onResult; the last call wins.
     */
    private int resultCode = STATE_UNSET;
    /**
     * Default message, sent with result 1 when the page closes without reporting.
     */
    private String resultMessage = Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind"));
    static final int BIND_PHONE_REQUEST = 201;

    @Override
    public void onDestroy() {
        OpeResultListener bindListener = SdkProvider.instance().resultListener();
        int result;
        // Maps the page's code to the listener's result: 1 or 2 count as success and become 0, an
        // unset code becomes 1, and any other code passes through unchanged, so a page reporting 5
        // gives the listener 5.
        switch (resultCode) {
            case STATE_BOUND:
            case STATE_UNBOUND:
                BindPhoneReporter.reportSuccess();
                result = 0;
                bindListener.onResult(result, resultMessage);
                break;

            case STATE_UNSET:
                result = 1;
                bindListener.onResult(result, resultMessage);
                break;

            default:
                result = resultCode;
                bindListener.onResult(result, resultMessage);
                break;
        }

        // Undoes the portrait lock set in onViewCreated before the fragment goes away.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    // Javascript callback
    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        // Stores the outcome first, so the onDestroy triggered by close finds it.
        result(code, message);
        close();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Exposes this fragment to the page's scripts as bindPhoneCallback.
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The report fields are static and are set before reportOpen, which reads them for this
        // open event.
        BindPhoneReportParams.source = Res.string("m4399_ope_report_bind_phone_number_source_main");
        BindPhoneReportParams.state = Res.string("m4399_ope_report_bind_phone_number_state_not_strong");
        BindPhoneReporter.reportOpen();

        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        // Records the outcome without closing, so the page can keep running and report again
        // later.
        resultCode = code;
        resultMessage = message;
    }
}
