/*
 * The constructor inflates a layout holding the WebView and the progress bar into this frame, and
 * sets JavaScript, DOM storage and a download listener once. loadUrl records the error handler and
 * the interceptors in package-private fields that AlWebClient reads, and then loads the URL;
 * reloadUrl loads without changing them. Both pass the URL through the network recovery lookup
 * first. FileChooseWebChromeClient updates the bar through setProgress. Clients must be set
 * through the setters here so they reach the inner WebView.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

/**
 * A WebView (id m4399_native_webview) with a load progress bar. URLs go through the domain
 * recovery; load errors reach the {@link UrlErrorHandler} and links the {@link UrlInterceptor}s
 * given to {@link #loadUrl}; downloads go to {@link WebkitDownloader}.
 */
public class AlWebView extends FrameLayout {
    final WebView webView;
    private final ProgressBar progressBar;
    private int progressStyle;
    UrlErrorHandler errorHandler;
    /**
     * Starts as an empty array rather than null, so AlWebClient can loop over it before any
     * loadUrl call.
     */
    UrlInterceptor[] interceptors = {};

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, Res.layout("m4399_ope_support_webview"), this);
        webView = (WebView) findViewById(Res.id("m4399_native_webview"));
        progressBar = (ProgressBar) findViewById(Res.id("m4399_webview_progress"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setDownloadListener(new WebkitDownloader());
    }

    /**
     * @param style 0 shows a progress bar while a page loads, any other value shows none
     */
    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    void setProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar hides at 100, the finished value, and whenever the style is nonzero. For
        // example, style 0 with progress 40 shows the bar filled to 40.
        progressBar.setVisibility(progressStyle == 0 && progress < 100 ? View.VISIBLE : View.GONE);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * @return true when the page at url has web history to go back to
     */
    public boolean allowGoBack(String url) {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void reloadUrl(String url) {
        // The WebView loads whatever URL the recovery lookup returns, which may differ from the
        // argument.
        webView.loadUrl(NetworkContext.recovery().lookup(url));
    }

    public void loadUrl(String url, UrlErrorHandler errorHandler, UrlInterceptor... interceptors) {
        this.errorHandler = errorHandler;
        // Each call replaces the earlier handler and interceptors. Passing no interceptors sets an
        // empty array.
        this.interceptors = interceptors;
        reloadUrl(url);
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }
}
