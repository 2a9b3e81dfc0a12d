/*
 * Checks which implementation of the operate DLL is loaded after init: the built-in QuitGame when
 * nothing is published, or an external apk fetched from the bind server. Before starting, the
 * download test leaves the first 20000 bytes of a 50000-byte apk in the download folder, so the
 * loader must complete the file. It does so either by resuming with a range request or, with
 * FileHandler.ignoreRange set, by taking the whole file the server returns; both paths must end
 * with exactly the published bytes. tearDown withdraws the published DLL and resets the range flag
 * so neither reaches later tests.
 */
package cn.m4399.operate.dll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.main.QuitGame;

import local.server.BindServer;
import local.server.FileHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DllTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @After
    public void tearDown() {
        BindServer.withdrawDll("operate", 652);
        FileHandler.ignoreRange = false;
    }

    /** Waits until the DLL loaded after init has the strategy. */
    private void awaitStrategy(String strategy) throws Exception {
        // Polls until the singleton reports the given strategy, because the DLL is loaded after
        // init returns.
        SdkSession.until(() -> strategy.equals(DLLImplApk.singleton().strategy()));
    }

    @Test
    public void withNoPublishedDllTheBuiltinQuitGameIsLoaded() throws Exception {
        host = sdk.start(false).host;
        awaitStrategy("Builtin");
        assertTrue(DLLImplApk.singleton().getImplObject(IOperate.class) instanceof QuitGame);
    }

    @Test
    public void aPublishedDllIsDownloadedResumedCheckedAndLoaded() throws Exception {
        loadsTheDllBrokenOffHalfWay();
    }

    @Test
    public void aServerIgnoringTheRangeGivesTheWholeDllInPlaceOfThePart() throws Exception {
        FileHandler.ignoreRange = true;
        loadsTheDllBrokenOffHalfWay();
    }

    private void loadsTheDllBrokenOffHalfWay() throws Exception {
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) {
            // The bytes follow a position-based pattern, so a resumed download joined at the wrong
            // offset produces different bytes.
            apk[i] = (byte) (i * 31);
        }
        // The metadata names the apk file, package and class to load, and versionCode 653 is
        // checked once loading finishes.
        BindServer.publishDll("operate", 652, new JSONObject().put("sdk", "operate").put("versionName", "3.16.1")
                .put("versionCode", 653).put("implApk", "impl-653.apk")
                .put("implPkg", "cn.m4399.operate.main").put("implClass", "QuitGame"), apk);
        // a download broken off half way: the rest is fetched from where it stopped
        File local = new File(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "m4399_dll/external"), "impl-653.apk");
        local.getParentFile().mkdirs();
        // The partial file goes under the apk name from the metadata, in the folder the loader
        // uses for external apks.
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(Arrays.copyOf(apk, 20000));
        }

        host = sdk.start(false).host;
        awaitStrategy("External");
        assertEquals(653, DLLImplApk.singleton().versionCode());
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        assertTrue(DLLImplApk.singleton().getImplObject(IOperate.class) instanceof QuitGame);
    }
}
