/*
 * Tests the reportViolation call the host exposes. Its argument is a query-style string of Base64
 * values, which the extension decodes and passes, together with the user's uid, as query
 * parameters of the report page that OperateActivity loads in a web view. The second test checks
 * the null result for a missing argument and for a value that is not Base64. It also checks that,
 * with no signed-in user, a well-formed call still returns true but starts no activity.
 */
package cn.m4399.operate.extension.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcsExtensionTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    private FREObject report(String params) throws Exception {
        // Settles 50 ms after each call so any activity start is recorded before the test reads
        // it.
        FREObject result = host.call("reportViolation", FREObject.newObject(params));
        host.settle(50);
        return result;
    }

    @Test
    public void reportOpensTheReportPageWithTheDecodedFields() throws Exception {
        host = sdk.start(true).host;
        // role=角色, server=1; "bad=a=b" does not split in two and is dropped, "empty=" keeps ""
        assertTrue(report("role=6KeS6Imy&server=MQ==&bad=a=b&empty=").getAsBool());

        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        // The started page is built from the recorded intent so that the URL its web view loaded
        // can be read.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        WebView web = page.findViewById(Res.id("m4399_native_webview"));
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/ics/report.html", url.getPath());
        assertEquals(SdkProvider.instance().user().uid, url.getQueryParameter("uid"));
        assertEquals("角色", url.getQueryParameter("role"));
        assertEquals("1", url.getQueryParameter("server"));
        assertEquals("", url.getQueryParameter("empty"));
        assertFalse(url.getQueryParameterNames().contains("bad"));
    }

    @Test
    public void noArgumentOrNoUserOpensNothing() throws Exception {
        host = sdk.start(false).host;
        assertNull(host.call("reportViolation"));
        // a value left as plain text, not Base64: refused
        assertNull(report("role=角色&server=MQ=="));
        // A well-formed call returns true here although no page opens, as the next check shows.
        assertTrue(report("role=6KeS6Imy").getAsBool());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
