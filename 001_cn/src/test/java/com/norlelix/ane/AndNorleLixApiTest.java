/*
 * Calls the extension functions of com.norlelix.ane by name inside a Host activity and compares
 * each result as text. The tests read entries of the app's own APK as a zip, write a new zip,
 * check and request runtime permissions through PermissionsRequestActivity, and install an APK
 * through PackageInstaller and the unknown-sources setting. They also cover ringer and volume
 * broadcasts and lifecycle logging. Events the extension dispatches collect in host.events, and
 * host.settle lets pending main-thread work run before those events are read.
 */
package com.norlelix.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.adobe.air.host.Host;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndNorleLixApiTest {
    private static final String LAYOUT = "res/layout/norlelix_permissions_request.xml";
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh Host around the extension class named here.
        host = Host.start("com.norlelix.ane.AndNorleLixApiExtension");
    }

    @After
    public void tearDown() {
        // logsLifecycle stops the host itself, and stopping a destroyed activity again is avoided.
        // Idling the main looper afterwards runs any posted work before the next test begins.
        if (!host.activity.isDestroyed()) {
            host.stop();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Calls a function with words as the host example reads them, or FREObjects. */
    private String call(String name, Object... args) throws Exception {
        FREObject[] a = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i] instanceof FREObject ? (FREObject) args[i] : Host.parse(String.valueOf(args[i]));
        }
        return String.valueOf(host.call(name, a));
    }

    @Test
    public void readsOwnApk() throws Exception {
        // The open zip lives in the static AneFuncBase._zf, which can outlive a test, so the test
        // closes it first to make the count of 0 hold before init.
        call("close");
        assertEquals("0", call("getFileCount"));
        ZipFile apk = new ZipFile(host.activity.getPackageCodePath());
        // getSize gives the entry's uncompressed length, and readFully fills exactly that many
        // bytes.
        byte[] layout = new byte[(int) apk.getEntry(LAYOUT).getSize()];
        new java.io.DataInputStream(apk.getInputStream(apk.getEntry(LAYOUT))).readFully(layout);
        // The digest is printed as 32 hex digits, and %032x keeps leading zeros, so a digest
        // starting with byte 0x0a prints as "0a…" rather than losing the zero.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(layout)));

        assertEquals("null", call("init"));
        assertEquals(String.valueOf(apk.size()), call("getFileCount"));
        // Index 0 is expected to be AndroidManifest.xml, so names follow the APK's entry order. An
        // index equal to the entry count is past the end and gives null.
        assertEquals("\"AndroidManifest.xml\"", call("getFilenameByIdx", 0));
        assertEquals("null", call("getFilenameByIdx", apk.size()));
        FREByteArray ba = new FREByteArray(new byte[0]);
        assertEquals("0", call("loadFileByFilename", LAYOUT, ba));
        assertArrayEquals(layout, ba.toArray());
        int idx = 0;
        // The layout's index is found by scanning the names, because the test cannot assume where
        // the entry sits.
        while (!call("getFilenameByIdx", idx).equals("\"" + LAYOUT + "\"")) {
            idx++;
        }
        ba = new FREByteArray(new byte[0]);
        assertEquals("0", call("loadFileByIdx", idx, ba));
        assertArrayEquals(layout, ba.toArray());
        ba = new FREByteArray(new byte[0]);
        // An upper-case digest is accepted here, while the wrong digest two calls below gives -11.
        assertEquals("0", call("checkApkFile", LAYOUT, layout.length, md5.toUpperCase(), ba));
        assertArrayEquals(layout, ba.toArray());

        // Expected codes: -1 for an unknown name, -101 when the byte-array argument is missing
        // from loadFileByFilename or checkApkFile or the index is -1, -100 when loadFileByIdx
        // lacks the array, and -2 when the expected size is off by one.
        assertEquals("-1", call("loadFileByFilename", "no/such", new FREByteArray(new byte[0])));
        assertEquals("-101", call("loadFileByFilename", LAYOUT));
        assertEquals("-100", call("loadFileByIdx", idx));
        assertEquals("-101", call("loadFileByIdx", -1, new FREByteArray(new byte[0])));
        assertEquals("-101", call("checkApkFile", LAYOUT, layout.length, md5));
        assertEquals("-1", call("checkApkFile", "no/such", 1, md5, new FREByteArray(new byte[0])));
        assertEquals("-2", call("checkApkFile", LAYOUT, layout.length + 1, md5, new FREByteArray(new byte[0])));
        assertEquals("-11", call("checkApkFile", LAYOUT, layout.length, "0123456789abcdef0123456789abcdef", new FREByteArray(new byte[0])));
        // After close, getFileCount drops back to 0, so the next test starts without an open zip.
        assertEquals("null", call("close"));
        assertEquals("0", call("getFileCount"));
        apk.close();
    }

    @Test
    public void unreadableEntryGivesErrorCode() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("a.txt"));
        out.write("hello hello hello".getBytes("UTF-8"));
        out.close();
        byte[] b = Files.readAllBytes(zip.toPath());
        // A local file header has 30 fixed bytes, followed by the name (length at offset 26) and
        // the extra field (length at offset 28). The first data byte is therefore at 30 plus both
        // lengths, for example 30 + 5 + 0 = 35 for "a.txt" with no extra field. Only the low
        // length bytes are read, which holds while both lengths stay under 256.
        b[30 + (b[26] & 0xff) + (b[28] & 0xff)] = (byte) 0xff; // first deflate block: invalid type
        Files.write(zip.toPath(), b);

        // Assigning the static field directly skips init, so loadFileByFilename reads this damaged
        // file. The close at the end releases it for later tests.
        AneFuncBase._zf = new ZipFile(zip);
        assertEquals("-10", call("loadFileByFilename", "a.txt", new FREByteArray(new byte[0])));
        assertEquals("null", call("close"));
    }

    @Test
    public void writesZip() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/new.zip");
        // Without a path, newZipFile gives false. With one, it also creates the missing "out"
        // directory, which the permission check below needs in order to find the file.
        assertEquals("false", call("newZipFile"));
        assertEquals("true", call("newZipFile", zip.getPath(), true));
        assertEquals("rw----rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(zip.toPath())));
        // The "ba:" prefix turns the rest of the text into a byte array, as the 5-byte and 6-byte
        // entries read back below show.
        assertEquals("true", call("writeFileDataToZip", "a.txt", "ba:hello"));
        assertEquals("true", call("writeFileDataToZip", "dir/b.bin", "ba:world!"));
        // With no data argument, the call gives false and adds no entry, which is why the zip ends
        // with 2 entries.
        assertEquals("false", call("writeFileDataToZip", "c.txt"));
        assertEquals("true", call("endZipFile"));
        // A second endZipFile gives false because the zip is already finished.
        assertEquals("false", call("endZipFile"));

        ZipFile read = new ZipFile(zip);
        assertEquals(2, read.size());
        byte[] a = new byte[5];
        new java.io.DataInputStream(read.getInputStream(read.getEntry("a.txt"))).readFully(a);
        assertEquals("hello", new String(a, "UTF-8"));
        assertEquals(6, read.getEntry("dir/b.bin").getSize());
        read.close();
    }

    @Test
    public void checksAndRequestsPermissions() throws Exception {
        Activity activity = host.activity;
        // Without storage permissions, the call gives false and asks for both
        // READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE from the host activity.
        assertEquals("false", call("verifyPermissions"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting WRITE_EXTERNAL_STORAGE alone is enough for true.
        assertEquals("true", call("verifyPermissions"));
        // checkPermission returns the platform's check result, 0 for granted and -1 for denied.
        // With no name it gives -101.
        assertEquals("0", call("checkPermission", Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("-1", call("checkPermission", Manifest.permission.CAMERA));
        assertEquals("-101", call("checkPermission"));
        // requestPermisions, spelled as registered, gives -101 with only a request code, and also
        // when the second argument is a number rather than a permission name.
        assertEquals("-101", call("requestPermisions", 5));
        assertEquals("-101", call("requestPermisions", 5, 3));

        // A valid request starts PermissionsRequestActivity instead of asking from the host
        // activity. Robolectric does not launch started activities, so the test builds that
        // activity itself from the recorded Intent.
        assertEquals("0", call("requestPermisions", 5, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(), started.getComponent().getClassName());
        PermissionsRequestActivity request = Robolectric.buildActivity(PermissionsRequestActivity.class, started).setup().get();
        asked = shadowOf(request).getLastRequestedPermission();
        assertEquals(5, asked.requestCode);
        // The grant results are taken from the real permission state, so CAMERA reports -1 and
        // WRITE_EXTERNAL_STORAGE reports 0 in the dispatched event.
        int[] grants = new int[asked.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = request.checkSelfPermission(asked.requestedPermissions[i]);
        }
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
        // The result event is posted, so the host settles before the request activity's finish and
        // the event are checked.
        host.settle(100);
        assertTrue(request.isFinishing());
        assertEquals(Arrays.asList("onRequestPermissionsResult | {\"requestCode\":5,"
                + "\"android.permission.CAMERA\":-1,\"android.permission.WRITE_EXTERNAL_STORAGE\":0}"), host.events);
    }

    @Test
    public void installsApk() throws Exception {
        Activity activity = host.activity;
        File apk = new File(activity.getFilesDir(), "update.apk");
        // A copy of the app's own APK gives the installer a valid package to install.
        Files.copy(new File(activity.getPackageCodePath()).toPath(), apk.toPath());

        // without the unknown-sources right: the settings page, then the retry on its result
        assertEquals("true", call("installApk", apk.getPath()));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // back without granting it: not sent to the page again
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A cancelled result starts nothing new, so the user is not sent back to the settings
        // page.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle(100);
        // The second event is the extension's log of the OK result, and it carries the request
        // code the settings page was started with.
        assertEquals("DEBUG_LOG | [onActivityResult] requestCode:43990001 , resultCode:-1 , Intent:null", host.events.get(1));

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Exactly one install session is expected once the permission is in place.
        assertEquals(1, sessions.size());
        // When the session succeeds, Robolectric fires the status IntentSender, and that sender
        // targets the host activity itself, as the component check shows.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getComponentName(), status.getComponent());
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS); // the installer's fill-in
        // The status Intent reaches the extension as a new intent. onNewIntent then reports the
        // action, the status extra and the return value it derived, here status 0 and value 0.
        host.controller.newIntent(status);
        assertEquals("\"[AneFunc_OnNewIntent] intentgetAction:" + AneFunc_InstallApk.PACKAGE_INSTALLED_ACTION
                + " , status:0 , iRetValue:0\"", call("onNewIntent"));

        // the installer asks the user to confirm: shown only through a system activity
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        status.putExtra(Intent.EXTRA_INTENT, confirm);
        host.controller.newIntent(status);
        // A pending user action whose confirm Intent resolves to no activity gives -100.
        assertTrue(call("onNewIntent").endsWith("status:-1 , iRetValue:-100\""));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.packageinstaller";
        info.activityInfo.name = "com.android.packageinstaller.InstallStart";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(confirm, info);
        // Once a system-flagged activity resolves the confirm Intent, the value becomes 100 and
        // that activity is started.
        assertTrue(call("onNewIntent").endsWith("status:-1 , iRetValue:100\""));
        assertEquals(info.activityInfo.name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // STATUS_FAILURE_STORAGE (6) comes through as 6, an unknown status 99 gives -100, and an
        // Intent without the install action reads status -1 and value -1.
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE);
        host.controller.newIntent(status);
        assertTrue(call("onNewIntent").endsWith("status:6 , iRetValue:6\""));
        status.putExtra(PackageInstaller.EXTRA_STATUS, 99);
        host.controller.newIntent(status);
        assertTrue(call("onNewIntent").endsWith("status:99 , iRetValue:-100\""));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(call("onNewIntent").endsWith("status:-1 , iRetValue:-1\""));
    }

    @Test
    public void reportsSound() throws Exception {
        Activity activity = host.activity;
        // The values are AudioManager ringer modes: 2 is normal (the default) and 1 is vibrate.
        assertEquals("2", call("getRingerMode"));
        ((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("1", call("getRingerMode"));

        // listenVolumeMute registers the receivers, and only broadcasts sent after it turn into
        // events.
        assertEquals("null", call("listenVolumeMute"));
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 7));
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        host.settle(100);
        // Stream type 3 is STREAM_MUSIC, and ringer mode 0 is silent.
        assertEquals(Arrays.asList("onVolumeChanged | {\"streamType\":3,\"volume\":0,\"prevVolume\":7}",
                "onRingerModeChanged | {\"ringerMode\":0}"), host.events);
    }

    @Test
    public void logsLifecycle() throws Exception {
        // A restart runs onRestart, then onStart, before onResume, so five entries come from four
        // controller steps.
        host.controller.pause().stop().restart().resume();
        host.settle(100);
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume"), lifecycle());
        // host.stop adds pause, stop and destroy. Because the activity is then destroyed, tearDown
        // skips stopping it again.
        host.stop();
        host.settle(100);
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onPause", "onStop",
                "onDestroy"), lifecycle());
    }

    /**
     * The lifecycle log prefix is stripped from each event so that only the callback name is left.
     * Events without that prefix are kept whole.
     */
    private List<String> lifecycle() {
        List<String> names = new java.util.ArrayList<String>();
        for (String event : host.events) {
            names.add(event.replace("DEBUG_LOG | [onActivityStateChanged] activity.", ""));
        }
        return names;
    }
}
