/*
 * shouldOverrideUrlLoading asks the interceptors given to AlWebView.loadUrl in order and stops at
 * the first one that takes the URL. http and https links stay in the WebView. Any other link goes
 * to the system as an ACTION_VIEW intent. onReceivedError reports the failing URL and code to the
 * network recovery first, then to the view's error handler if one was given.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.network.NetworkContext;

/**
 * The web client of an {@link AlWebView}: gives links to its interceptors, opens non-web links
 * (tel:, mailto:, app schemes) in other apps, and reports load errors to the domain recovery and
 * to the view's error handler.
 */
public class AlWebClient extends WebViewClient {
    protected final Context context;
    protected final AlWebView webView;

    public AlWebClient(Context context, AlWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (UrlInterceptor interceptor : webView.interceptors) {
            if (interceptor.intercept(view, url)) {
                return true;
            }
        }
        // Returning false lets the WebView load the page itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            // NEW_TASK is set because context may not be an activity. When no app handles the
            // scheme, the exception is printed and the link still counts as handled.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        NetworkContext.recovery().reportWebView(failingUrl, errorCode);
        if (webView.errorHandler != null) {
            webView.errorHandler.onUrlError(failingUrl, description);
        }
    }
}
