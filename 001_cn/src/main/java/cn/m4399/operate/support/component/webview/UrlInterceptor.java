package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the loading of a URL in an {@link AlWebView}.
 */
public interface UrlInterceptor {
    /**
     * @return true when the URL was handled here and the page must not load it
     */
    boolean intercept(WebView view, String url);
}
