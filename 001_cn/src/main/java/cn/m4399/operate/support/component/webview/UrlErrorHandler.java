/*
 * AlWebClient calls this from onReceivedError with the failing URL and the error description.
 */
package cn.m4399.operate.support.component.webview;

/**
 * Told when the page of an {@link AlWebView} fails to load.
 */
public interface UrlErrorHandler {
    void onUrlError(String url, String description);
}
