package cn.m4399.operate;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import cn.m4399.operate.initilize.InitManager;

import java.lang.reflect.Field;

/**
 * Test helper (not a test): starts the quaberel extension on the host as the game does, and waits
 * for its status events.
 */
public final class SdkStart {
    private SdkStart() {
    }

    /** The host with the extension started, the SDK initialised and, if asked, a user signed in. */
    public static Host start(boolean login) throws Exception {
        Host host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
        call(host, "initFinished", "init", FREObject.newObject("gk1"), FREObject.newObject("secret"));
        if (login) {
            call(host, "Login_CB", "login");
        } else {
            host.call("logout");
            host.settle(100);
        }
        return host;
    }

    /** As in a new process, before init: the SDK's init flag is down. */
    public static void notInited() throws Exception {
        Field inited = InitManager.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
    }

    /**
     * Calls the function, then runs the main looper until an event of the level arrives (15 s at
     * most): its code, or null.
     */
    public static String call(Host host, String level, String function, FREObject... args) throws InterruptedException {
        int seen = host.events.size();
        host.call(function, args);
        return await(host, level, seen);
    }

    /** Waits as {@link #call} does for an event of the level dispatched after the first `seen`. */
    public static String await(Host host, String level, int seen) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < host.events.size(); i++) {
                String event = host.events.get(i);
                if (event.endsWith(" | " + level)) {
                    return event.substring(0, event.length() - level.length() - 3);
                }
            }
            host.settle(50);
        }
        return null;
    }
}
