/*
 * Checks the update flow against the local UpgradeServer, whose static settings choose the version
 * it offers, a wrong digest and a compulsory update. Each step's outcome arrives as an event whose
 * JSON names a msgType or whose level names the step, and await pumps the main looper until it
 * appears. With the SDK's own UI on, the check result shows in an AlertDialog whose buttons lead
 * to the end events. With the UI off, the test calls doDownload and doInstall itself, then checks
 * the file by MD5 and the installer Intent.
 */
package com.quaberel.ane;

import cn.m4399.operate.SdkSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.adobe.air.host.Host;

import local.server.LocalServer;
import local.server.UpgradeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The app update jobs from the quaberel extension: checkUpdate, doDownload, doInstall. */
@RunWith(RobolectricTestRunner.class)
public class QuabeRelUpgradeTest {
    private static final String PKG = "air.FPS.MOBILE.fpsMProduct";
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = sdk.start(false).host;
    }

    @After
    public void tearDown() {
        // These server settings are static, so they are restored after each test to the default of
        // an optional update to version 936 with a correct digest.
        UpgradeServer.latestVersionCode = 936;
        UpgradeServer.wrongMd5 = false;
        UpgradeServer.compel = false;
    }

    /** Runs the main looper until an event's code or level holds the text; returns its code as JSON. */
    private JSONObject await(String text) throws Exception {
        // The test gives up after 20 s and reports every event seen, so a missing step fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String e : host.events) {
                if (e.contains("\"msgType\":\"" + text + "\"") || e.endsWith("| " + text)) {
                    // The matched event is removed so a later await for the same text needs a new
                    // event. Removing inside the for-each loop is harmless because the method
                    // returns straight away.
                    host.events.remove(e);
                    // The JSON code is everything before the last " | ", and the level follows it.
                    String code = e.substring(0, e.lastIndexOf(" | "));
                    // JSON has no raw line break: one in a text comes escaped
                    assertFalse(code, code.contains("\n"));
                    return new JSONObject(code);
                }
            }
            // Between scans, 40 ms of main-looper work runs so that posted callbacks and dialogs
            // can advance.
            host.settle(40);
        }
        throw new AssertionError("no " + text + " in " + host.events);
    }

    private JSONObject check() throws Exception {
        host.call("checkUpdate");
        return await("upgradeInfo");
    }

    private static String md5(File file) throws Exception {
        return md5(Files.readAllBytes(file.toPath()));
    }

    private static String md5(byte[] bytes) throws Exception {
        // The MD5 is printed as 32 hex digits with leading zeros kept, so two files compare equal
        // only if their digests match.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** The downloaded file: cache or external files directory, as the free space decides. */
    private static File downloaded(String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getCacheDir(), "operate/" + name);
        // The cache copy wins when it exists. Otherwise the file is looked for under the external
        // files directory.
        return cache.exists() ? cache : new File(app.getExternalFilesDir(null), "operate/" + name);
    }

    private static Intent installer() {
        // Returns null when no activity has been started, which the patch test relies on while it
        // polls.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void newerVersionGivesUpgradeInfoAndTheResultDialog() throws Exception {
        UpgradeServer.compel = true;
        JSONObject info = check();
        assertEquals(200, info.getInt("resultCode"));
        assertEquals("936", info.getString("versionCode"));
        assertEquals("0.9.36", info.getString("versionName"));
        // compel on the server makes isCompel "true".
        assertEquals("true", info.getString("isCompel"));
        assertEquals("false", info.getString("haveLocalSrc"));
        assertTrue(info.getString("upgradeMsg").contains("更新内容：\r\n1. 修复已知问题\r\n2. 从 0.9.35"));
        // The size is the APK's byte length divided by 1048576, printed with two decimals under
        // Locale.US so that the separator is a dot. For example, 3,145,728 bytes gives "3.00".
        assertEquals(String.format(java.util.Locale.US, "%.2f", UpgradeServer.apk(PKG, 936).length / 1048576f),
                info.getString("newApkSizeMB"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message shows the version as versionName-versionCode.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("0.9.36-936"));
        // The negative button on the result dialog ends the flow with the cancelUpdate event.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("cancelUpdate");
    }

    @Test
    public void startingTheUpdateInTheResultDialogShowsProgressUntilTheDownloadEnds() throws Exception {
        check();
        // The positive button starts the download and shows a ProgressDialog. Once downSuccess has
        // arrived, that dialog must already be dismissed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("downSuccess");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
    }

    @Test
    public void upToDateGives10501() throws Exception {
        // With no newer version on the server, both resultCode and code are 10501.
        UpgradeServer.latestVersionCode = 935;
        JSONObject info = check();
        assertEquals(10501, info.getInt("resultCode"));
        assertEquals(10501, info.getInt("code"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("noupdateEnd");
    }

    @Test
    public void failedCheckGivesItsCodeThenCheckUpdateFailEnd() throws Exception {
        // With the server stopped, the request fails with whatever code that failure gives. So the
        // test only rules out 200, 10501 and 0 and checks that the dialog shows "code: " with the
        // same number.
        LocalServer.stop();
        JSONObject info = check();
        int code = info.getInt("resultCode");
        assertTrue(code != 200 && code != 10501 && code != 0);
        assertEquals(code, info.getInt("code"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("code: " + code));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("checkUpdateFailEnd");
    }

    @Test
    public void downloadReportsProgressAndKeepsTheCheckedFile() throws Exception {
        // Turning the SDK's UI off means no dialog appears, so the test has to call doDownload
        // itself.
        Ane4399Config._autoUpdateUIBySdk = false;
        check();
        host.call("doDownload");
        await("downStart");
        long max = UpgradeServer.apk(PKG, 936).length;
        JSONObject progress = await("downProgress");
        // The progress event's max is the full APK length in bytes.
        assertEquals(max, progress.getLong("max"));
        await("downSuccess");
        File apk = downloaded(PKG + "-936.apk");
        assertEquals(md5(UpgradeServer.apk(PKG, 936)), md5(apk));
        // the next check finds the file ready to install
        assertEquals("true", check().getString("haveLocalSrc"));
    }

    @Test
    public void wrongMd5GivesDownFailAndDropsTheFile() throws Exception {
        Ane4399Config._autoUpdateUIBySdk = false;
        // With a wrong digest from the server, the download ends in downFail and the file is
        // deleted rather than kept.
        UpgradeServer.wrongMd5 = true;
        check();
        host.call("doDownload");
        await("downFail");
        assertFalse(downloaded(PKG + "-936.apk").exists());
    }

    @Test
    public void installStartsTheInstallerForTheDownloadedApk() throws Exception {
        Ane4399Config._autoUpdateUIBySdk = false;
        check();
        host.call("doDownload");
        await("downSuccess");
        host.call("doInstall");
        await("updateDownInstEnd");
        Intent intent = installer();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer gets a content URI from the PKG.operate.FileProvider authority with read
        // permission granted, not a file path.
        assertEquals(PKG + ".operate.FileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/" + PKG + "-936.apk"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void patchIsMergedThenInstalled() throws Exception {
        Ane4399Config._autoUpdateUIBySdk = false;
        // the installed APK is the one the server published for 935, so the server offers a patch
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), UpgradeServer.apk(PKG, 935));
        // Pointing sourceDir at the copy makes it the installed APK as the application info
        // reports it.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = installed.getAbsolutePath();
        check();
        host.call("doDownload");
        await("downSuccess");
        // A download under a quarter of the full APK's size shows that a patch, not the whole APK,
        // was fetched.
        assertTrue(downloaded(PKG + "-936.apk.patch").length() < UpgradeServer.apk(PKG, 936).length / 4);
        host.call("doInstall");
        await("updateDownInstEnd");
        Intent intent = null;
        // The merge finishes later than the updateDownInstEnd event, so the test polls for up to
        // 10 s for the installer Intent.
        for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
            host.settle(40);
            intent = installer();
        }
        assertNotNull(intent);
        assertTrue(intent.getData().getPath().endsWith("/" + PKG + "-936.apk"));
        // The merged file must match the server's 936 APK byte for byte, judged by MD5.
        assertEquals(md5(UpgradeServer.apk(PKG, 936)), md5(downloaded(PKG + "-936.apk")));
    }
}
