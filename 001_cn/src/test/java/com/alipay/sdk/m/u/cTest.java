/*
 * Runs three static calls on c under Robolectric with the zh-rCN resource qualifier. The active
 * network of a shadowed ConnectivityManager is switched between connected LTE mobile, Wi-Fi and
 * none, and each state is expected to give its own constant from g.
 */
package com.alipay.sdk.m.u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class cTest {
    @Test
    @Config(qualifiers = "zh-rCN")
    public void networkTypeLocaleAndId() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes the detailed state, type, subtype, availability and
        // state in that order, so the LTE subtype is what the first assertion depends on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals(g.NETWORK_4G, c.d(ctx));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(g.WIFI, c.d(ctx));
        // Both a cleared active network and a null context are expected to give g.NONE rather than
        // throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(g.NONE, c.d(ctx));
        assertEquals(g.NONE, c.d(null));

        // The zh-rCN qualifier is what makes the context's locale read as zh_CN, and a null
        // context is expected to give an empty string.
        assertEquals("zh_CN", c.c(ctx));
        assertEquals("", c.c(null));
        assertEquals("00000000", c.a(ctx));
    }
}
