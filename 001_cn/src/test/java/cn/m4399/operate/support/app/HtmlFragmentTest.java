/*
 * Starts an HtmlFragment through its Creator into an AbsActivity and builds that activity from the
 * intent the Creator fired. It checks that the WebView loaded the URL and that the navigation bar
 * shows the title. It then feeds a load error to the page's WebViewClient to see the error view
 * appear and then hide again on click. Finally it presses back with no web history, which closes
 * the activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {

    @Test
    public void opensUrlInItsHostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlContext.init(activity, new AlContext.Options());
        String url = "https://api.example/openapiv2/help.html";

        HtmlFragment.Creator().title("Help").url(url).start(activity, AbsActivity.class);
        // start only fires an intent at the given activity class; nothing runs until an activity
        // is built from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        AbsActivity host = Robolectric.buildActivity(AbsActivity.class, started).setup().get();
        // Idling the main looper lets the fragment attach and start its load.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = host.findViewById(Res.id("m4399_native_webview"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("Help", ((TextView) host.findViewById(Res.id("m4399_navigation_title"))).getText().toString());

        // A load error swaps the page for the error view; retry brings the page back.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        View error = host.findViewById(Res.id("m4399_webview_error_view_container"));
        assertTrue(error.isShown());
        error.performClick();
        assertFalse(error.isShown());

        // With no web history, back closes the page.
        host.findViewById(Res.id("m4399_navigation_back")).performClick();
        assertTrue(host.isFinishing());
    }
}
