// Stand-in for the Adobe AIR runtime (the host program, which can't be had): the runtime's part in
// using one extension. It starts the AIR activity, creates the extension and its context, calls
// functions by name on the main thread, and shows every status event as it is dispatched.
package com.adobe.air.host;

import android.os.Looper;
import android.provider.Settings;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Host {
    public final ActivityController<AppEntry> controller;
    public final AppEntry activity;
    public final FREExtension extension;
    public final FREContext context;
    /** Every status event so far, as "code | level". */
    public final List<String> events = new ArrayList<String>();

    private Host(String extensionClass) throws Exception {
        // the device's part: a device has an ANDROID_ID from its first boot
        android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication()
                .getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID,
                    Long.toHexString(new java.security.SecureRandom().nextLong() | Long.MIN_VALUE));
        }
        controller = Robolectric.buildActivity(AppEntry.class).setup();
        activity = controller.get();
        extension = (FREExtension) Class.forName(extensionClass).newInstance();
        extension.initialize();
        context = extension.createContext("");
        context.setStatusEventListener(new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(FREContext ctx, String code, String level) {
                events.add(code + " | " + level);
                System.out.println("  event: code=" + code + " level=" + level);
            }
        });
    }

    public static Host start(String extensionClass) throws Exception {
        return new Host(extensionClass);
    }

    /** Calls a function of the context by name, as ActionScript's ExtensionContext.call does. */
    public FREObject call(String name, FREObject... args) {
        FREFunction function = context.getFunctions().get(name);
        if (function == null) {
            throw new IllegalArgumentException("no function " + name);
        }
        return function.call(context, args);
    }

    /** Runs the main looper until nothing has happened for quietMs (10 s at most). */
    public void settle(long quietMs) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        int seen = events.size();
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            boolean busy = !looper.isIdle();
            looper.idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            if (busy || events.size() != seen) {
                seen = events.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Ends the activity and disposes the context and the extension, as the runtime does on exit. */
    public void stop() {
        controller.pause().stop().destroy();
        context.dispose();
        extension.dispose();
    }

    /**
     * An ActionScript value from a command-line word: an int, true or false, "ba:TEXT" for a
     * ByteArray holding TEXT's bytes, "s:TEXT" for a String that would otherwise read as another
     * type, and any other word as a String.
     */
    public static FREObject parse(String word) throws Exception {
        if (word.startsWith("ba:")) {
            return new FREByteArray(word.substring(3).getBytes(StandardCharsets.UTF_8));
        }
        if (word.startsWith("s:")) {
            return FREObject.newObject(word.substring(2));
        }
        if (word.matches("-?\\d{1,9}")) {
            return FREObject.newObject(Integer.parseInt(word));
        }
        if (word.equals("true") || word.equals("false")) {
            return FREObject.newObject(Boolean.parseBoolean(word));
        }
        return FREObject.newObject(word);
    }
}
