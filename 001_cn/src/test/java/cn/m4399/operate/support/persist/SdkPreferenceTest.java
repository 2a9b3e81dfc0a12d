/*
 * Checks SdkPreference and SdkFileIO under Robolectric, each test calling AlContext.init first.
 * The first test round-trips a string and an int through SdkPreference, then opens the raw
 * "operate_pref" shared preferences to show the plain key is absent. The second writes a UTF-8
 * file, reads it back through SdkFileIO.read and then checks the permission bits left by
 * SdkFileIO.chmod.
 */
package cn.m4399.operate.support.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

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

        // Reads apply the same key transform as writes, so the plain names still find their
        // values.
        assertEquals("a,b", SdkPreference.get("coupon_connects", ""));
        assertEquals(3, SdkPreference.get("count", 0));
        // Stored under the encrypted key, not the plain one.
        assertFalse(app.getSharedPreferences("operate_pref", Context.MODE_PRIVATE).contains("coupon_connects"));
    }

    @Test
    public void fileHelpersReadUtf8WholeAndChmodKeepsWriteToOwner() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlContext.init(app, new AlContext.Options());
        StringBuilder text = new StringBuilder();
        // 1400 repetitions of two 3-byte characters make 8400 bytes, just over 8192, so the read
        // spans two chunks and splits a character.
        for (int i = 0; i < 1400; i++) {
            text.append("中文"); // 3 bytes a character, so some fall across the 8 KiB reads
        }
        File file = new File(app.getCacheDir(), "text.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(text.toString(), SdkFileIO.read(file));

        SdkFileIO.chmod(file.getPath());
        Thread.sleep(500); // a chmod still running has ended by now
        // Files.getPosixFilePermissions throws on a file system without POSIX attributes, so this
        // check needs a POSIX host.
        Set<PosixFilePermission> mode = Files.getPosixFilePermissions(file.toPath());
        assertTrue(mode.toString(), mode.contains(PosixFilePermission.OTHERS_READ)); // the installer reads it
        assertFalse(mode.toString(), mode.contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(mode.toString(), mode.contains(PosixFilePermission.GROUP_WRITE));
    }
}
