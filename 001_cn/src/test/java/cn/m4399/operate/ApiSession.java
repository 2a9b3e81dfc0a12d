package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.api.OpeDataListener;

import com.adobe.air.host.Host;

import local.server.LocalServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The SDK started as the game starts it: the quaberel extension on the host, init, login; then the
 * results of the public calls, awaited on the main looper.
 */
final class ApiSession {
    private ApiSession() {
    }

    static Host start() throws Exception {
        LocalServer.start();
        final Host host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
        host.call("init", Host.parse("gk1"), Host.parse("secret"));
        awaitEvent(host, "initFinished");
        host.call("login");
        awaitEvent(host, "Login_CB");
        return host;
    }

    /** Ends the host and the server, and leaves the SDK's init and host routing as before init. */
    static void stop(Host host) throws Exception {
        if (host != null && !host.activity.isDestroyed()) {
            host.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer.stop();
        setInited(false);
        Field recovery = Class.forName("cn.m4399.operate.support.network.NetworkContext").getDeclaredField("recovery");
        recovery.setAccessible(true);
        recovery.set(null, null);
    }

    /** The SDK's init flag, which nothing clears once set. */
    static void setInited(boolean inited) throws Exception {
        Field f = Class.forName("cn.m4399.operate.initilize.InitManager").getDeclaredField("inited");
        f.setAccessible(true);
        f.set(null, inited);
    }

    static void awaitEvent(final Host host, final String level) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String e : host.events) {
                    if (e.endsWith("| " + level)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** One listener result: code, message, data. */
    static final class Got<T> implements OpeDataListener<T>, OpeResultListener {
        volatile boolean done;
        int code;
        String msg;
        T data;

        @Override
        public void onFinished(int code, String msg, T data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
            done = true;
        }

        @Override
        public void onResult(int code, String message) {
            onFinished(code, message, null);
        }

        Got<T> await() throws Exception {
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }

        @Override
        public String toString() {
            return code + " " + msg + (data == null ? "" : " " + data);
        }
    }
}
