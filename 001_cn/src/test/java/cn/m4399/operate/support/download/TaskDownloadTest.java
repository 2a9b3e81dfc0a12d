/*
 * Downloads a 40000-byte body through TaskDownload and checks the MD5 it is given and the code and
 * message it reports. It also checks resuming from a partial file. The body is served by
 * FileHandler on LocalServer. FileHandler.ignoreRange is a static switch that makes the server
 * send the whole body in spite of a range request; it is reset after each test along with the
 * server.
 */
package cn.m4399.operate.support.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import local.server.FileHandler;
import local.server.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDownloadTest {
    /**
     * Filled in setUp with (byte)(i * 7), so the bytes vary and a shifted or repeated stretch
     * would not match.
     */
    private final byte[] content = new byte[40000];

    @Before
    public void setUp() throws Exception {
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        LocalServer.start();
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        // Served under the same path that the download URL names.
        LocalServer.handle("/files/game.apk", new FileHandler(content));
    }

    @After
    public void tearDown() {
        FileHandler.ignoreRange = false;
        LocalServer.stop();
    }

    private AlResult<Void> download(File file, String md5) throws Exception {
        final List<AlResult<Void>> box = new ArrayList<>();
        // Holds the latest current-byte count from progress, which is checked against the full
        // length once the task is done.
        final long[] last = {0};
        new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onProgress(long cur, long total) {
                last[0] = cur;
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                box.add(result);
            }
        }).execute("https://archive.sdk.example/files/game.apk", file.getPath(), md5);
        // Polls for up to 1000 rounds of 10 ms, idling the main looper each time so that callbacks
        // posted to it can run.
        for (int i = 0; i < 1000 && box.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(content.length, last[0]);
        return box.get(0);
    }

    @Test
    public void downloadsAndChecksMd5() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File good = new File(dir, "good.apk");
        File bad = new File(dir, "bad.apk");

        // Lowercase hex, zero-padded to 32 digits, the form that passes in the first download.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        AlResult<Void> ok = download(good, md5);
        assertTrue(ok.success());
        assertEquals(TaskDownload.SUCCESS, ok.code());
        assertArrayEquals(content, Files.readAllBytes(good.toPath()));

        // Every occurrence of the first digit is swapped for a or b, whichever differs, so the
        // hash always changes; for example, 3f3a becomes afaa.
        AlResult<Void> refused = download(bad, md5.replace(md5.charAt(0), md5.charAt(0) == 'a' ? 'b' : 'a'));
        assertFalse(refused.success());
        assertEquals(TaskDownload.FAILED, refused.code());
        assertEquals("下载的文件已损坏（MD5 不符）", refused.message());
    }

    @Test
    public void resumesAPartOrTakesTheWholeFileFromAServerIgnoringTheRange() throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        for (boolean ignoreRange : new boolean[]{false, true}) {
            FileHandler.ignoreRange = ignoreRange;
            File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part-" + ignoreRange + ".apk");
            // The partial file holds the first 10000 bytes of content.
            Files.write(part.toPath(), Arrays.copyOf(content, 10000));
            // Whether the server honours the range or sends all 40000 bytes, the file must end up
            // exactly equal to content, not the partial bytes followed by the whole body.
            assertTrue(download(part, md5).success());
            assertArrayEquals(content, Files.readAllBytes(part.toPath()));
        }
    }
}
