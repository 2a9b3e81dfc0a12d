package cn.m4399.operate.support.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.m4399.operate.support.AlContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkPreferenceTest {

    @Test
    public void storesAndReadsBackEncrypted() {
        Context app = RuntimeEnvironment.getApplication();
        AlContext.init(app, new AlContext.Options());
        SdkPreference.set("coupon_connects", "a,b");
        SdkPreference.set("count", 3);

        assertEquals("a,b", SdkPreference.get("coupon_connects", ""));
        assertEquals(3, SdkPreference.get("count", 0));
        // Stored under the encrypted key, not the plain one.
        assertFalse(app.getSharedPreferences("operate_pref", Context.MODE_PRIVATE).contains("coupon_connects"));
    }
}
