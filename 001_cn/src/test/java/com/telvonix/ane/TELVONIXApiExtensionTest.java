/*
 * Drives the extension through a Host started before and stopped after each test, calling its
 * functions by name and reading back an int, text or boolean. The session that initEx and
 * onUserLogin build is checked through ioctl, and its history through the report buffer that
 * getReportData drains. Lifecycle changes go through host.controller, and argument failures are
 * read from host.events once settle has run.
 */
package com.telvonix.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TELVONIXApiExtensionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start("com.telvonix.ane.TELVONIXApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only Integer and String values are wrapped; anything else fails the String cast.
     */
    private static FREObject v(Object value) throws Exception {
        return value instanceof Integer ? FREObject.newObject((Integer) value) : FREObject.newObject((String) value);
    }

    @Test
    public void initLoginAndIoctlAnswerFromWhatTheSdkWasTold() throws Exception {
        assertEquals(0, host.call("initEx", v(1001), v("open1")).getAsInt());
        assertEquals(0, host.call("onUserLogin", v(1001), v(7), v("open1"), v("knight")).getAsInt());
        assertEquals("knight", host.call("ioctl", v("role")).getAsString());
        // The state keeps the order of its sources: gameId and openId from initEx, foreground true
        // while the activity runs, then sectionId and role added by onUserLogin.
        assertEquals("gameId=1001&openId=open1&foreground=true&sectionId=7&role=knight",
                host.call("ioctl", v("state")).getAsString());
    }

    @Test
    public void reportDataFillsTheByteArrayThenEmptiesIt() throws Exception {
        host.call("initEx", v(5), v("p"));
        // The array starts with a stray byte, so the full-string match shows the call replaces the
        // contents instead of appending to them.
        FREByteArray data = new FREByteArray(new byte[] {9});
        assertEquals(0, host.call("getReportData", data).getAsInt());
        assertEquals("init gameId=5&openId=p&foreground=true\n", new String(data.toArray(), StandardCharsets.UTF_8));
        // The first call drained the only buffered line, so this one answers -2 and empties the
        // array.
        assertEquals(-2, host.call("getReportData", data).getAsInt());
        assertEquals(0, data.toArray().length);
        assertEquals(-1, host.call("getReportData").getAsInt());

        FREByteArray state = new FREByteArray(new byte[0]);
        assertEquals(0, host.call("getReportData2", state).getAsInt());
        // Unlike getReportData, the state comes with no event word in front and no trailing
        // newline.
        assertEquals("gameId=5&openId=p&foreground=true", new String(state.toArray(), StandardCharsets.UTF_8));
        assertEquals(-1, host.call("getReportData2").getAsInt());
    }

    @Test
    public void pauseAndResumeReachTheSdkThroughTheActivityWrapper() throws Exception {
        host.call("initEx", v(5), v("p"));
        host.controller.pause();
        assertEquals("false", host.call("ioctl", v("foreground")).getAsString());
        host.controller.resume();
        assertEquals("true", host.call("ioctl", v("foreground")).getAsString());
        FREByteArray data = new FREByteArray(new byte[0]);
        host.call("getReportData", data);
        // endsWith skips the init line still at the front of the buffer; each later line carries
        // the state as it was then, e.g. foreground=false for pause.
        assertTrue(new String(data.toArray(), StandardCharsets.UTF_8)
                .endsWith("pause gameId=5&openId=p&foreground=false\nresume gameId=5&openId=p&foreground=true\n"));
    }

    @Test
    public void missingArgumentsAnswerMinusOneOrFalseWithAnEvent() throws Exception {
        assertEquals(-1, host.call("initEx", v(1)).getAsInt());
        assertEquals(false, host.call("ioctl").getAsBool());
        assertEquals(-1, host.call("onUserLogin", v(1), v(2), v("o")).getAsInt());
        host.settle(100);
        // The text before " | " names the function's class and the part after it is args.length,
        // one event per call in call order.
        assertEquals("[ACEAneFunc_initEx | args.length, ACEAneFunc_ioctl | args.length, "
                + "ACEAneFunc_onUserLogin | args.length]", host.events.toString());
    }

    @Test
    public void wrongTypeSendsTheStackTraceAndSkipsTheSdk() throws Exception {
        assertEquals(0, host.call("initEx", v(1001), v("open1")).getAsInt());
        // the game id read fails: -1, and the session stays as it was
        assertEquals(-1, host.call("initEx", v("1001"), v("open2")).getAsInt());
        assertEquals(false, host.call("ioctl", v(3)).getAsBool());
        // the section id read fails: -1, and no login with empty strings is reported
        assertEquals(-1, host.call("onUserLogin", v(1001), v("7"), v("open1"), v("knight")).getAsInt());
        assertEquals("gameId=1001&openId=open1&foreground=true", host.call("ioctl", v("state")).getAsString());
        host.settle(100);
        assertEquals(3, host.events.size());
        String[] names = {"initEx", "ioctl", "onUserLogin"};
        for (int i = 0; i < 3; i++) {
            String event = host.events.get(i);
            // A type failure puts the stack trace before " | " and the class name with _Error
            // after it; the trace must name the exception and a frame in that function's call
            // method.
            assertTrue(event, event.endsWith(" | ACEAneFunc_" + names[i] + "_Error"));
            assertTrue(event, event.contains("FRETypeMismatchException"));
            assertTrue(event, event.contains("\tat com.telvonix.ane.ACEAneFunc_" + names[i] + ".call(ACEAneFunc_"));
        }
    }
}
