/*
 * A JUnit rule that starts the local server and the extension's host, brings the SDK through init
 * and login on request, and undoes it all in after. Tests chain open, init and login, or call
 * start. Events arrive on host.events as "code | level" strings; await hands them out per level in
 * order, and the static helpers poll the main looper until a condition holds. reset restores the
 * SDK's static state by reflection: named static fields are cleared, singletons get the instance
 * fields of a new object, and FileProvider's root cache is emptied.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.NetworkContext;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;
import com.quaberel.ane.Ane4399Config;

import local.server.ActionServer;
import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The SDK started as the game starts it, for every test that starts it (a JUnit rule:
 * {@code @Rule public final SdkSession sdk = new SdkSession();}). {@link #open} starts the server and the
 * quaberel extension on the host with the SDK's static state as the process starts it (the sandbox keeps
 * static state across test classes); {@link #init} and {@link #login} each wait for their status event.
 * After the test the host and the server stop and the static state is reset again.
 */
public final class SdkSession extends ExternalResource {
    /**
     * The bound on every wait in this class: await fails after 20 s, and so does until.
     */
    private static final long TIMEOUT_MS = 20000;
    public Host host;
    /** How many events of each level {@link #await} has returned. */
    private final Map<String, Integer> taken = new HashMap<>();

    /** Server and host started, the SDK not inited, nobody signed in, no domains registered. */
    public SdkSession open() throws Exception {
        // reset runs before the server and host start, so the host's startup sees the initial
        // state.
        reset();
        LocalServer.start();
        host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
        // Counts from an earlier host refer to events the new host does not have.
        taken.clear(); // a new host's events
        return this;
    }

    /** Opened, inited with game key gk1 and no float button, and signed in if asked. */
    public SdkSession start(boolean login) throws Exception {
        // start always passes false for the float button; only explicit init calls turn it on.
        open().init("gk1", false);
        return login ? login() : this;
    }

    public SdkSession init(String gameKey, boolean floatButton) throws Exception {
        host.call("init", FREObject.newObject(gameKey), FREObject.newObject("secret"), FREObject.newObject(floatButton));
        await("initFinished");
        return this;
    }

    /** Signs in; fails unless the login answered code 200. */
    public SdkSession login() throws Exception {
        host.call("login");
        String code = await("Login_CB");
        // The event code is JSON text, so the check looks for the substring "resultCode":200 in
        // it.
        assertTrue(code, code.contains("\"resultCode\":200"));
        host.settle(300); // the popups that follow a login (coupons) come now, not during the test
        return this;
    }

    /** Calls a function of the extension with arguments given as words (see {@link Host#parse}). */
    public FREObject call(String function, Object... words) throws Exception {
        FREObject[] args = new FREObject[words.length];
        for (int i = 0; i < words.length; i++) {
            // String.valueOf turns null into the word "null" and numbers into their decimal text
            // before parsing.
            args[i] = Host.parse(String.valueOf(words[i]));
        }
        return host.call(function, args);
    }

    /**
     * The code of the next event of this level (the first one not returned yet), running the main looper
     * until it came and then until 100 ms passed quietly.
     */
    public String await(String level) throws Exception {
        // n is how many events of this level were already returned; the loop returns the one at
        // index n among the matches, e.g. the third Login_CB after two were taken.
        int n = taken.containsKey(level) ? taken.get(level) : 0;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        for (;;) {
            int seen = 0;
            for (String e : host.events) {
                // The post-increment compares the count before this event: the first match is
                // index 0.
                if (e.endsWith(" | " + level) && seen++ == n) {
                    taken.put(level, n + 1);
                    // Strips the " | " separator and the level: "x | initFinished" yields "x".
                    return e.substring(0, e.length() - level.length() - 3);
                }
            }
            // Fails only after the deadline passes, listing every event received so far.
            assertTrue("no " + level + " in " + host.events, System.currentTimeMillis() < end);
            host.settle(100);
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // The virtual clock advances 10 ms for posted tasks, and the real sleep lets work on
            // other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The first item of the queue, running the main looper until one comes. */
    public static <T> T take(final Queue<T> queue) throws Exception {
        until(() -> !queue.isEmpty());
        return queue.poll();
    }

    /** The first event report with this id (EventReporter) or name prefix (EventBuilder) the server has received. */
    public static JSONObject serverEvent(final Object id) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        until(() -> {
            // Iterates under the list's own monitor so it does not race with writers that lock it
            // as well.
            synchronized (ActionServer.events) {
                for (JSONObject e : ActionServer.events) {
                    // Matches an exact event_id, or an event name starting with the id and a dot,
                    // e.g. 203 matches "203" or "203.x".
                    if (String.valueOf(id).equals(e.optString("event_id")) || e.optString("event").startsWith(id + ".")) {
                        found[0] = e;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Installs an app whose activity answers the action (and the scheme, if given). */
    public static void install(String pkg, String version, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity calls resolve only to filters that declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without a scheme the filter matches intents that carry no data URI.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    public static void installBox(String version) {
        install(GameBoxBuilder.PACKAGE, version, GameBoxBuilder.ACTION_ROUTER, null);
    }

    /** The SDK's init flag, which nothing clears once set. */
    public static void setInited(boolean inited) throws Exception {
        // The flag is a private static field set through reflection.
        Field f = InitManager.class.getDeclaredField("inited");
        f.setAccessible(true);
        f.set(null, inited);
    }

    /** The SDK's static state as the process starts it. */
    public static void reset() throws Exception {
        clear(InitManager.class, "inited");
        clear(NetworkContext.class, "recovery");
        clear(ActionRouter.class, "resultCode", "fromPendingAction", "intentUnsupported", "cloudNotSupported",
                "dialogShowing", "externalTrace", "pendingAction");
        clear(Class.forName("cn.m4399.operate.extension.fab.FabPrefs"), "closed");
        // The singleton objects stay the same, so references held elsewhere remain valid; only
        // their fields are replaced.
        renew(SdkProvider.instance());
        renew(OperateCenter.getInstance());
        renew(DLLImplApk.singleton());
        // FileProvider caches its path roots statically, so roots built for an earlier application
        // are dropped.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Ane4399Config._autoUpdateUIBySdk = true;
    }

    @Override
    protected void after() {
        try {
            // The host is not stopped again if the test already destroyed its activity.
            if (host != null && !host.activity.isDestroyed()) {
                host.stop();
            }
            // Posted tasks run before the server stops, so they do not reach a stopped server
            // later.
            shadowOf(Looper.getMainLooper()).idle();
            LocalServer.stop();
            reset();
        } catch (Exception e) {
            // after cannot throw checked exceptions, so failures surface as assertion errors.
            throw new AssertionError(e);
        }
    }

    /** Gives the singleton the instance fields of a new instance. */
    private static void renew(Object singleton) throws Exception {
        // The singleton's class must have a no-argument constructor; static fields are left alone.
        Constructor<?> c = singleton.getClass().getDeclaredConstructor();
        c.setAccessible(true);
        Object fresh = c.newInstance();
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                // Each field takes the value the new instance holds, so objects it references are
                // shared with that instance.
                f.set(singleton, f.get(fresh));
            }
        }
    }

    /** Sets the static fields to false, 0 or null. */
    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // Only boolean, int and reference fields are supported: boolean gets false, int gets 0
            // and anything else null.
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : f.getType() == int.class ? (Object) 0 : null);
        }
    }

    /** One listener result: code, message, data. */
    public static final class Got<T> implements OpeDataListener<T>, OpeResultListener {
        /**
         * volatile so that until, polling from the test thread, sees a callback that ran on
         * another thread.
         */
        public volatile boolean done;
        public int code;
        public String msg;
        public T data;

        @Override
        public void onFinished(int code, String msg, T data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
            // done is set last, after code, message and data are stored.
            done = true;
        }

        @Override
        public void onResult(int code, String message) {
            // onResult carries no data, so data stays null and toString omits it.
            onFinished(code, message, null);
        }

        public Got<T> await() throws Exception {
            until(() -> done);
            return this;
        }

        @Override
        public String toString() {
            // E.g. "0 ok true", or "5 message" when data is null.
            return code + " " + msg + (data == null ? "" : " " + data);
        }
    }
}
