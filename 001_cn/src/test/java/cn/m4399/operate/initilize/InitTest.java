/*
 * Checks what SDK init sets up beyond its config by driving the SdkSession rule through start,
 * stop and init. One test crashes two threads and expects only the crash whose frame lies in the
 * SDK's package to be written to the crash directory. It then reopens the session and waits until
 * that crash is reported to OneKeyServer and the file is gone. The other tests run init on a
 * debuggable host to read the startup lint dialog, and with the launcher intent filter removed to
 * show that init still completes.
 */
package cn.m4399.operate.initilize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.support.AlContext;

import com.adobe.air.AppEntry;

import local.server.OneKeyServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** What init starts besides the config: the crash reporter and the startup lint. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    /**
     * Read when JUnit constructs the test, before the rule starts anything, so it holds the
     * handler that was in place before this test's init installs any reporter.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // Init replaces the JVM-wide default handler; putting the earlier one back stops a
        // reporter from this test catching crashes in later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** An uncaught exception on a thread of its own, thrown from the given frame. */
    private static void crash(String className) throws InterruptedException {
        final RuntimeException e = new IllegalStateException("crash in " + className);
        // A single frame makes the given class the crash's only origin, which is all the reporter
        // has to tell an SDK crash from a game crash.
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Main.java", 7)});
        Thread t = new Thread(() -> {
            throw e;
        });
        // Thrown on a fresh thread, the exception reaches the default uncaught handler; join waits
        // for that thread to end before the caller lists the crash directory.
        t.start();
        t.join();
    }

    @Test
    public void anSdkCrashIsWrittenThenSentAndRemovedAtTheNextStart() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null); // the reporters of earlier tests' starts
        sdk.start(false);
        File dir = new File(AlContext.options().mainDir(), "crash");
        crash("com.game.Level");
        crash("cn.m4399.operate.coupon.CouponDialog");
        File[] written = dir.listFiles();
        // Two crashes but one file: the crash thrown from com.game.Level was not written.
        assertEquals(1, written.length);
        String crash = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(crash, crash.contains("crash in cn.m4399.operate.coupon.CouponDialog"));

        // Stopping the host and opening a new session acts as the app's next launch, where init
        // picks up the stored file.
        sdk.host.stop();
        sdk.open().init("gk1", false);
        final String[] sent = new String[1];
        SdkSession.until(() -> {
            // The server fills this list from its own thread, so it is read under the list's lock.
            synchronized (OneKeyServer.reports) {
                for (Map<String, String> report : OneKeyServer.reports) {
                    if ("onekey_report_error".equals(report.get("event"))) {
                        sent[0] = report.get("data");
                    }
                }
            }
            // Both conditions are awaited, since the file is expected to be removed only after its
            // report has been sent.
            return sent[0] != null && dir.listFiles().length == 0;
        });
        assertTrue(sent[0], sent[0].contains("crash in cn.m4399.operate.coupon.CouponDialog"));
        assertFalse(sent[0], sent[0].contains("com.game.Level"));
    }

    @Test
    public void aDebuggableStartShowsTheLintDialogNamingWhatTheManifestLacks() throws Exception {
        // The debuggable flag is what makes this init run the startup lint and show its dialog.
        sdk.open().host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        sdk.init("gk1", false);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SDK 接入检查发现问题", dialog.getTitle());
        String text = dialog.getMessage().toString();
        // RechargeActivity is expected to be missing from the test manifest, while OperateActivity
        // is declared and must not be listed.
        assertTrue(text, text.contains("请在清单中声明以下 Activity：\n\tcn.m4399.operate.recharge.RechargeActivity\n"));
        assertFalse(text, text.contains("\tcn.m4399.operate.component.OperateActivity")); // declared
        assertTrue(text, text.contains("应用处于调试状态"));
    }

    @Test
    public void anAppWithoutLauncherActivityStillFinishesInit() throws Exception {
        sdk.open();
        // With this filter gone, AppEntry is no longer a launcher activity, so the lint's lookup
        // finds none.
        shadowOf(sdk.host.activity.getPackageManager())
                .clearIntentFilterForActivity(new ComponentName(sdk.host.activity, AppEntry.class));
        sdk.init("gk1", false); // the startup lint looks for the launcher activity
        // Init must still complete when that lookup comes back empty.
        assertTrue(InitManager.isInited());
    }
}
