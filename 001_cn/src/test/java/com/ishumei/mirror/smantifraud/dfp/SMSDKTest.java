/*
 * Runs the SMSDK wrappers where the native library cannot be loaded and checks that each one
 * degrades instead of crashing. The load failure goes to the ErrorReporter log tag, v1 returns the
 * error's text, v3 returns an empty string, and x3 throws an IOException whose cause is the
 * UnsatisfiedLinkError. getCodePath needs no native code and still answers.
 */
package com.ishumei.mirror.smantifraud.dfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SMSDKTest {
    @Test
    public void withoutTheNativeLibraryTheWrappersFallBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String info = SMSDK.v1(ctx, "org", "app", "key", "/cache", "share", "", "0", 1L, true);
        // the class's load of libsmsdk_mirror failed and was reported, not thrown
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).throwable instanceof UnsatisfiedLinkError);
        assertTrue(info, info.startsWith("java.lang.UnsatisfiedLinkError"));
        assertEquals("", SMSDK.v3(ctx, "org", "app", "key", "dev"));
        try {
            SMSDK.x3("in", "red");
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        }
        assertEquals(ctx.getPackageCodePath(), SMSDK.getCodePath(ctx));
        // A null context gives the marker string rather than a NullPointerException.
        assertEquals("ctx_is_null", SMSDK.getCodePath(null));
    }
}
