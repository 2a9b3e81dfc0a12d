/*
 * Drives the hub extension through a Host: it loads a module jar, calls the module's functions by
 * name, and checks both the return codes and the lines the hub appends to jextHub.log in the
 * activity's files directory. One test covers the success path from load to dump. The other covers
 * the error codes: -101 for missing arguments or id 0, -2 for an absent class, and null for an
 * unknown id or function.
 */
package ane.firefps.jextHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The module is the 002 extension's classes in a jar (the build's target/pridavex-ane.jar). Robolectric's
 * DexClassLoader reads no classes from a jar (Android reads dex), so its class resolves through the
 * parent loader that the hub gives it, the app's; the rest of the job runs as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class JExtHubExtensionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test starts a new host with the hub's extension class and stops it afterwards, so
        // module ids and the log begin afresh per test.
        host = Host.start("ane.firefps.jextHub.JExtHubExtension");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] fre = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only Integer and String arguments are converted; any other type would fail the
            // String cast.
            fre[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
        }
        return host.call(name, fre);
    }

    @Test
    public void loadsAndRunsAModule() throws Exception {
        assertEquals("air.FPS.MOBILE.fpsMProduct", call("getPackageName").getAsString());
        String opt = host.activity.getCodeCacheDir().getPath();
        // The arguments are the jar path, the optimised-code directory and the extension class to
        // instantiate. The returned id is what later calls use to pick the module.
        int id = call("loadAneJavaLib", "target/pridavex-ane.jar", opt, "com.pridavex.ane.PridaVexApiExtension").getAsInt();
        assertTrue(id >= 1);
        assertEquals("air.FPS.MOBILE.fpsMProduct", call("execModuleFunc", id, "getPackageName").getAsString());
        assertEquals(System.getProperty("os.arch"), call("execModuleFunc", id, "getAndroidSystemProperty", "os.arch").getAsString());
        // A dump returns 0 and writes the module's function names into the log, one per line, each
        // ending in CRLF.
        assertEquals(0, call("moduleDumpFuncList", id).getAsInt());
        String log = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "jextHub.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("funcList for javaAneMod:[" + id + "]\r\ngetAndroidSystemProperty\r\n"));
    }

    @Test
    public void errorPaths() throws Exception {
        // With the class name omitted, the missing-argument code -101 comes back.
        assertEquals(-101, call("loadAneJavaLib", "target/pridavex-ane.jar", "").getAsInt());
        // If the jar loads but the named class does not exist, the code is -2.
        assertEquals(-2, call("loadAneJavaLib", "target/pridavex-ane.jar", "target", "com.pridavex.ane.NoSuchExtension").getAsInt());
        // Both the missing function name (with id 1) and the id of 0 (on the next line) give -101.
        assertEquals(-101, call("execModuleFunc", 1).getAsInt());
        assertEquals(-101, call("execModuleFunc", 0, "getPackageName").getAsInt());
        // An id that no module has returns null rather than a code, and the log records "id out of
        // range".
        assertNull(call("execModuleFunc", 9999, "getPackageName"));
        int id = call("loadAneJavaLib", "target/pridavex-ane.jar", "target", "com.pridavex.ane.PridaVexApiExtension").getAsInt();
        // For a known module with an unknown function name, the call returns null and the log
        // records "func==null".
        assertNull(call("execModuleFunc", id, "noSuchFunction"));
        assertEquals(-101, call("moduleDumpFuncList").getAsInt());
        String log = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "jextHub.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("execModFunc funcName=getPackageName, id out of range.\r\n"));
        assertTrue(log, log.contains("execLibFunc funcName=noSuchFunction, func==null.\r\n"));
    }
}
