package cn.m4399.operate;

import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import local.server.LocalServer;

/**
 * The SDK started as the game starts it: the quaberel extension's init (with or without the float button) and
 * login, each settled until its event arrived. For the floating ball, coupon, comment and notch tests.
 */
public final class SdkSession {
    public final Host host;

    private SdkSession(Host host) {
        this.host = host;
    }

    public static SdkSession start(boolean floatButton) throws Exception {
        LocalServer.start();
        Host host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
        host.call("init", FREObject.newObject("gk1"), FREObject.newObject("secret"), FREObject.newObject(floatButton));
        awaitEvent(host, "initFinished");
        host.call("login");
        awaitEvent(host, "Login_CB");
        assertTrue(host.events.toString(), host.events.get(host.events.size() - 1).contains("\"resultCode\":200"));
        return new SdkSession(host);
    }

    static void awaitEvent(Host host, String level) throws Exception {
        for (int i = 0; i < 100 && !last(host).endsWith("| " + level); i++) {
            host.settle(100);
        }
    }

    private static String last(Host host) {
        return host.events.isEmpty() ? "" : host.events.get(host.events.size() - 1);
    }

    /** Signs out (the SDK's user outlives the test, and a login within 3 s of the last one signs in nothing). */
    public void stop() throws Exception {
        OperateGate.logout();
        if (!host.activity.isDestroyed()) {
            host.stop();
        }
        LocalServer.stop();
        // the process-wide state that init leaves, which the sandbox keeps for the next test classes
        clear(cn.m4399.operate.support.network.NetworkContext.class, "recovery", null);
        clear(cn.m4399.operate.initilize.InitManager.class, "inited", false);
    }

    private static void clear(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
