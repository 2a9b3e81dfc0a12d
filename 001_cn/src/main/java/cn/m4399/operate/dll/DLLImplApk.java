/*
 * The single shared holder of the loaded implementation. supply sets the class loader and clears
 * the previous object. setImplInfo then records the new object with its strategy, version and
 * track id. getImplObject hands the object out only when it has the requested type. The writes and
 * the typed read are synchronized on the instance.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The loaded DLL: its class loader and the implementation object created from it.
 */
public class DLLImplApk {
    private static final DLLImplApk INSTANCE = new DLLImplApk();

    private ClassLoader classLoader;
    private String strategy;
    private String versionName;
    private int versionCode;
    private String trackId;
    private Object impl;

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    /**
     * Uses the SDK's own class loader (the builtin implementation).
     */
    DLLImplApk supply(Context context) {
        return supply(context.getClassLoader());
    }

    synchronized DLLImplApk supply(ClassLoader loader) {
        classLoader = loader;
        // A new loader invalidates the old object, so until setImplInfo runs again getImplObject
        // returns null.
        impl = null;
        return this;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    synchronized void setImplInfo(String strategy, String versionName, int versionCode, String trackId, Object impl) {
        this.strategy = strategy;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.trackId = trackId;
        this.impl = impl;
    }

    /**
     * @return the implementation object when it is one of the given type, else null
     */
    public synchronized <T> T getImplObject(Class<T> type) {
        // A missing object and an object of another type both give null, so callers must check for
        // null.
        return type.isInstance(impl) ? type.cast(impl) : null;
    }

    String strategy() {
        return strategy;
    }

    int versionCode() {
        return versionCode;
    }

    String trackId() {
        return trackId;
    }

    @NonNull
    @Override
    public String toString() {
        return "DLLImplApk{strategy='" + strategy + "', versionName='" + versionName + "', versionCode="
                + versionCode + ", impl=" + (impl == null ? null : impl.getClass().getName()) + '}';
    }
}
