/*
 * Chooses where the implementation object comes from: Builtin uses classes already in the SDK,
 * Internal unpacks a bundled apk, and External downloads one after a server check. Each path ends
 * in a progress.onFinished call with AlResult.OK, asynchronously for External. Failures fall back
 * to loadBuiltinImpl, whose data is null when even the builtin object cannot be created. The
 * external steps are recorded through DLLTrack under one track id from createTrackId.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.security.Sign;

/**
 * Load strategy of the DLL.
 */
public enum LoadStrategy {
    /**
     * Load the builtin implementation of DLL.
     */
    Builtin {
        @Override
        void load(Context context, AlProgress<DLLImplApk> progress) {
            // This path never reports failure itself; only the data can be null, when
            // loadBuiltinImpl fails.
            progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
        }
    },

    /**
     * Load the internal implementation of DLL from the assets.
     */
    Internal {
        @Override
        void load(Context context, AlProgress<DLLImplApk> progress) {
            // On this path the track id only reaches setImplInfo; no DLLTrack events are recorded.
            String trackId = createTrackId();

            // 1. Read descriptor from assets.
            Descriptor descriptor = InternalDllAssets.readDescriptor(context);
            DLL.logger.v("Internal DLL: read descriptor json {0}", descriptor);
            // null covers a missing or bad descriptor and an empty apk asset alike.
            if (null == descriptor) {
                // The internal implementation is not available.
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }

            // 2. Unpack apk.
            boolean unpacked = InternalDllAssets.extractAsset(context, descriptor.implApk,
                    descriptor.workspace);
            DLL.logger.v("Internal DLL: extract assets {0}", descriptor);
            if (!unpacked) {
                // Unpack failed.
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }

            // Catching Throwable also catches errors raised while loading classes, such as
            // NoClassDefFoundError, so they too fall back to the builtin implementation.
            try {
                // 3. loadApk impl apk.
                DLLImplApk apk = ApkLoader.loadApk(context, descriptor);

                // 4. Create impl object
                Object object = ApkLoader.newImplObject(apk.getClassLoader(), descriptor.getImplClassFullName());
                // name() is "Internal" here, which records in the apk which strategy produced the
                // object.
                apk.setImplInfo(name(), descriptor.versionName, descriptor.versionCode, trackId, object);
                DLL.logger.v("Internal DLL: create implementation success");
                progress.onFinished(new AlResult<>(AlResult.OK, apk));
            } catch (Throwable e) {
                DLL.logger.e("Internal DLL: create implementation apk failed", e);
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
            }
        }
    },

    /**
     * Load the external DLL downloaded from network.
     */
    External {
        @Override
        void load(Context context, AlProgress<DLLImplApk> progress) {
            String trackId = createTrackId();

            // 1. Download the external DLL from network if missing or obsolete.
            DllChecker.checkVersion(trackId, new AlProgress<Descriptor>() {
                @Override
                public void onFinished(AlResult<Descriptor> result) {
                    if (!result.success()) {
                        // Check external DLL version failed, using builtin store.
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }
                    DllChecker.ExternalDescriptor descriptor =
                            (DllChecker.ExternalDescriptor) result.data();

                    DLLTrack track = DLLTrack.startLoadApk(trackId).descriptor(descriptor).
                            param("implApk", descriptor.getImplApkPath());
                    // 2. loadApk impl apk.
                    DLLImplApk apk;
                    // Loading and object creation have separate tracks, so a failure is recorded
                    // against the step that caused it.
                    try {
                        apk = ApkLoader.loadApk(context, descriptor);
                        track.end(new AlResult<>(AlResult.OK));
                    } catch (Throwable e) {
                        DLL.logger.e("External DLL: loadApk implementation apk failed", e);
                        track.end(new AlResult<>(AlResult.BAD, e.getMessage()));
                        // Loading external dll apk failed, using builtin store.
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }

                    // 3. Create impl object
                    DLLTrack trackCreateObj = DLLTrack.startCreateObject(trackId).descriptor(descriptor);
                    try {
                        Object object = ApkLoader.newImplObject(apk.getClassLoader(), descriptor.getImplClassFullName());
                        apk.setImplInfo(name(), descriptor.versionName, descriptor.versionCode, trackId, object);
                        // The class name of the created object is recorded with the track before
                        // progress is reported.
                        trackCreateObj.param("implObject", object.getClass().getName()).
                                end(new AlResult<>(AlResult.OK));
                        progress.onFinished(new AlResult<>(AlResult.OK, apk));
                    } catch (Throwable e) {
                        DLL.logger.e("External DLL: create external implementation object failed", e);
                        trackCreateObj.end(new AlResult<>(AlResult.BAD, e.getMessage()));
                        // Creating external dll impl object failed, using builtin store.
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                    }
                }
            });
        }
    };

    abstract void load(Context context, AlProgress<DLLImplApk> progress);

    /**
     * An md5 of the device's unique id and the current milliseconds; two calls in the same
     * millisecond give the same id.
     */
    protected String createTrackId() {
        return Sign.md5(SdkProvider.instance().uniqueId() + System.currentTimeMillis());
    }

    /**
     * Always records Builtin as the strategy, even when reached as a fallback from Internal or
     * External, so the apk info names the source that was actually loaded. It makes its own track
     * id instead of using the caller's. A failure to create the object yields null rather than an
     * exception.
     */
    protected DLLImplApk loadBuiltinImpl(Context context) {
        String trackId = createTrackId();
        Descriptor descriptor = Descriptor.createDefault();
        DLLImplApk apk = DLLImplApk.singleton().supply(context);
        try {
            Object object = ApkLoader.newImplObject(apk.getClassLoader(), descriptor.getImplClassFullName());
            apk.setImplInfo(Builtin.name(), descriptor.versionName, descriptor.versionCode, trackId, object);
        } catch (Throwable e) {
            DLL.logger.e("create builtin implementation object failed", e);
            apk = null;
        }
        return apk;
    }
}
