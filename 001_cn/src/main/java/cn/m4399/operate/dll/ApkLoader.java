/*
 * Loads an implementation apk. loadApk checks the file the descriptor names and creates a
 * DexClassLoader with an optimized-output folder under the descriptor's workspace. It then hands
 * that loader to the DLLImplApk singleton, which clears the previous object. newImplObject builds
 * an object of a named class through such a loader.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileNotFoundException;

import dalvik.system.DexClassLoader;

/**
 * Loads a DLL apk from the workspace under {@link #rootDir()} and creates its entry object.
 */
class ApkLoader {
    private static final String ROOT = "m4399_dll";

    static String rootDir() {
        return new File(AlContext.appContext().getFilesDir(), ROOT).getAbsolutePath();
    }

    static DLLImplApk loadApk(Context context, Descriptor descriptor) throws Exception {
        File apk = new File(descriptor.getImplApkPath());
        // A missing or empty file fails with FileNotFoundException before any loader is created.
        if (!apk.isFile() || apk.length() == 0) {
            throw new FileNotFoundException("no impl apk: " + apk);
        }
        // The optimized output goes into an odex folder joined under rootDir and the workspace,
        // and the folder is created if it does not exist yet.
        File optimized = new File(SdkFileIO.join(rootDir(), descriptor.workspace, "odex"));
        SdkFileIO.mkdirsIfNeed(optimized);
        // The app's class loader is the parent, so classes the app already has resolve to the same
        // types, which the getImplObject type check depends on.
        ClassLoader loader = new DexClassLoader(apk.getAbsolutePath(), optimized.getAbsolutePath(), null,
                context.getClassLoader());
        DLL.logger.v("[DLL] load apk {0}", apk);
        return DLLImplApk.singleton().supply(loader);
    }

    static Object newImplObject(ClassLoader loader, String className) throws Exception {
        // The class needs an accessible no-argument constructor, and any lookup or construction
        // failure is thrown to the caller.
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
}
