package com.norlelix.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AndNorleLixApiTest {
    private static final String LAYOUT = "res/layout/norlelix_permissions_request.xml";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start("com.norlelix.ane.AndNorleLixApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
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
        call("close");
        assertEquals("0", call("getFileCount"));
        ZipFile apk = new ZipFile(host.activity.getPackageCodePath());
        byte[] layout = new byte[(int) apk.getEntry(LAYOUT).getSize()];
        new java.io.DataInputStream(apk.getInputStream(apk.getEntry(LAYOUT))).readFully(layout);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(layout)));

        assertEquals("null", call("init"));
        assertEquals(String.valueOf(apk.size()), call("getFileCount"));
        assertEquals("\"AndroidManifest.xml\"", call("getFilenameByIdx", 0));
        assertEquals("null", call("getFilenameByIdx", apk.size()));
        FREByteArray ba = new FREByteArray(new byte[0]);
        assertEquals("0", call("loadFileByFilename", LAYOUT, ba));
        assertArrayEquals(layout, ba.toArray());
        int idx = 0;
        while (!call("getFilenameByIdx", idx).equals("\"" + LAYOUT + "\"")) {
            idx++;
        }
        ba = new FREByteArray(new byte[0]);
        assertEquals("0", call("loadFileByIdx", idx, ba));
        assertArrayEquals(layout, ba.toArray());
        ba = new FREByteArray(new byte[0]);
        assertEquals("0", call("checkApkFile", LAYOUT, layout.length, md5.toUpperCase(), ba));
        assertArrayEquals(layout, ba.toArray());

        assertEquals("-1", call("loadFileByFilename", "no/such", new FREByteArray(new byte[0])));
        assertEquals("-101", call("loadFileByFilename", LAYOUT));
        assertEquals("-100", call("loadFileByIdx", idx));
        assertEquals("-101", call("loadFileByIdx", -1, new FREByteArray(new byte[0])));
        assertEquals("-101", call("checkApkFile", LAYOUT, layout.length, md5));
        assertEquals("-1", call("checkApkFile", "no/such", 1, md5, new FREByteArray(new byte[0])));
        assertEquals("-2", call("checkApkFile", LAYOUT, layout.length + 1, md5, new FREByteArray(new byte[0])));
        assertEquals("-11", call("checkApkFile", LAYOUT, layout.length, "00" + md5.substring(2), new FREByteArray(new byte[0])));
        assertEquals("null", call("close"));
        assertEquals("0", call("getFileCount"));
        apk.close();
    }
}
