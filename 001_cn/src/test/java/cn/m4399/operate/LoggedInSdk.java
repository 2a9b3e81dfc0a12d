package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.support.network.NetworkContext;

import com.adobe.air.host.Host;

import local.server.ActionServer;
import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** Starts the quaberel extension, calls init and login, and waits for both events. */
abstract class LoggedInSdk {
    Host host;

    @Before
    public void startSdk() throws Exception {
        LocalServer.start();
        host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
        host.call("init", Host.parse("gk1"), Host.parse("secret"));
        await("initFinished");
        host.call("login");
        await("Login_CB");
    }

    @After
    public void stopSdk() throws Exception {
        host.stop();
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer.stop();
        // the next test class starts as the process would: not inited, no domains registered
        setStatic(InitManager.class, "inited", false);
        setStatic(NetworkContext.class, "recovery", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    void await(String level) throws Exception {
        for (int i = 0; i < 200 && !String.valueOf(host.events).contains("| " + level); i++) {
            host.settle(50);
        }
    }

    /** The first item of the queue, running the main looper until one comes (10 s at most). */
    <T> T take(java.util.Queue<T> queue) throws Exception {
        for (int i = 0; i < 200 && queue.isEmpty(); i++) {
            host.settle(50);
        }
        return queue.poll();
    }

    /** The first event report with this id (EventReporter) or name prefix (EventBuilder) the server has received, waiting up to 5 s. */
    static JSONObject event(Object id) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (ActionServer.events) {
                for (JSONObject e : ActionServer.events) {
                    if (String.valueOf(id).equals(e.optString("event_id")) || e.optString("event").startsWith(id + ".")) {
                        return e;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Installs an app whose activity answers the action (and the scheme, if given). */
    void install(String pkg, String version, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    void installBox(String version) {
        install(GameBoxBuilder.PACKAGE, version, GameBoxBuilder.ACTION_ROUTER, null);
    }
}
