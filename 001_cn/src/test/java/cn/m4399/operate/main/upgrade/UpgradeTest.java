/*
 * Covers the SDK's upgrade path from two ends. Init with the check enabled reaches UpgradeServer
 * and shows an ApkUpgradeDialog. Its positive button downloads the package and starts the
 * installer with a package-archive intent for version 936. TaskMerge, which applies an xdelta
 * patch to an installed package, is also run directly. The test checks which code its progress
 * receives when the patch does not fit the source or the source is missing, and that no output is
 * left behind.
 */
package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.SdkSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.Res;

import com.adobe.air.host.Host;

import local.server.UpgradeServer;
import local.xdelta.XDelta3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The SDK's own upgrade: the auto check at init with its dialog, and the patch merge's failures. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Package name that UpgradeServer builds packages for; the downloaded and merged files are
     * named after it and the version, as PKG-936.apk.
     */
    private static final String PKG = "air.FPS.MOBILE.fpsMProduct";
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Opens the session without init, so each test decides how init is configured.
        host = sdk.open().host;
    }

    @Test
    public void checkEnabledInitShowsTheApkDialogThatDownloadsAndInstalls() throws Exception {
        OperateCenter center = OperateCenter.getInstance();
        // setCheckEnable(true) is what turns on the automatic upgrade check during init.
        center.setConfig(new OperateConfig.Builder(host.activity).setGameKey("gk1").setCheckEnable(true).build());
        // The listener's callbacks are not used; the test waits for the dialog instead.
        center.init(host.activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogined, User userInfo) {
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
            }
        });
        Dialog dialog = null;
        // Polls for up to 20 s of wall-clock time, settling 40 ms each round, until the latest
        // dialog is an ApkUpgradeDialog.
        for (long end = System.currentTimeMillis() + 20000; !(dialog instanceof ApkUpgradeDialog)
                && System.currentTimeMillis() < end; ) {
            host.settle(40);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(String.valueOf(dialog), dialog instanceof ApkUpgradeDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        Intent intent = null;
        // The download has to finish before the installer intent is started, so the application's
        // started activities are polled in the same way.
        for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; ) {
            host.settle(40);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The path ends in the package name and version 936, the same name that the merge test
        // uses for its expected output.
        assertTrue(intent.getData().getPath().endsWith("/" + PKG + "-936.apk"));
    }

    /** Runs a merge and returns the code its progress got, "5" when the installer was started. */
    private String merge(String source, String patch) throws Exception {
        final List<String> got = new ArrayList<>();
        TaskMerge merge = new TaskMerge();
        // A progress value of 5 is recorded as "5", so a merge that started the installer gives a
        // different first entry from one that finished with a code.
        merge.setProgress(new UpgradeProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                if (values[0] == 5) got.add("5");
            }

            @Override
            public void onFinished(int code, String message, Void result) {
                got.add(String.valueOf(code));
            }
        });
        merge.execute(source, patch);
        // Waits up to 10 s; if nothing is recorded, the result is "none".
        for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; ) {
            host.settle(40);
        }
        return got.isEmpty() ? "none" : got.get(0);
    }

    @Test
    public void mergeFailuresReportTheirCodeAndLeaveNoOutput() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "installed.apk");
        File patch = new File(dir, PKG + "-936.apk.patch");
        File dest = new File(dir, PKG + "-936.apk");
        // The source is the 934 package.
        Files.write(source.toPath(), UpgradeServer.apk(PKG, 934));
        // a patch made for another source (935) does not apply to the installed 934
        Files.write(patch.toPath(), XDelta3.makePatch(UpgradeServer.apk(PKG, 935), UpgradeServer.apk(PKG, 936)));
        // Code 2 for a patch made against a different source, and no merged file is written.
        assertEquals("2", merge(source.getPath(), patch.getPath()));
        assertFalse(dest.exists());
        // Code 1 when the source file does not exist.
        assertEquals("1", merge(new File(dir, "missing.apk").getPath(), patch.getPath()));
    }
}
