/*
 * Only one file request is open at a time. A new request first answers the pending callback with
 * null, then keeps the new callback and starts the chooser through the fragment. The result
 * returns through onActivityResult, which answers the kept callback with the parsed URIs and
 * clears it. When no app can handle the chooser intent, the callback is cleared and false is
 * returned, so the WebView treats the request as unhandled.
 */
package cn.m4399.operate.support.component.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The chrome client of an {@link AlWebView}: shows the load progress and answers a page's file
 * input with the system's file chooser, started from the fragment, whose
 * {@link Fragment#onActivityResult} must hand the result to {@link #onActivityResult}.
 */
public class FileChooseWebChromeClient extends WebChromeClient {
    static final int REQUEST_FILE_CHOOSE = 0x4399;
    private final Fragment fragment;
    private final AlWebView webView;
    private ValueCallback<Uri[]> filePathCallback;

    public FileChooseWebChromeClient(Fragment fragment, AlWebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        webView.setProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (filePathCallback != null) {
            // The earlier request is answered as cancelled before it is replaced, so it is not
            // left without an answer.
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            fragment.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSE);
            return true;
        } catch (ActivityNotFoundException e) {
            filePathCallback = null;
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FILE_CHOOSE && filePathCallback != null) {
            // parseResult gives null when the user cancelled, which the page reads as no file
            // chosen.
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }
}
