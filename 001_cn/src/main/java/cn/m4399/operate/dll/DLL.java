/*
 * Front of the DLL code. load runs a LoadStrategy, logs the result and forwards it. Each call into
 * the loaded implementation is bracketed by onInvokeStart and onInvokeEnd. onInvokeStart opens an
 * invoke track tagged with the singleton's track id, strategy and version. onInvokeEnd closes that
 * track with the call's result, or with a failure built from the thrown error.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

/**
 * Entry of the DLL: loads the implementation by a {@link LoadStrategy} into {@link DLLImplApk},
 * and tracks each call made on it.
 */
public class DLL {
    public static final JULLogger logger = JUL.getLogger("DLL");

    /**
     * Loads the implementation; the listener (may be null) gets the loaded apk, whose data is
     * null when not even the builtin implementation could be created.
     */
    public static void load(Context context, LoadStrategy strategy, final AlListener<DLLImplApk> listener) {
        logger.v("load DLL by strategy {0}", strategy);
        strategy.load(context, new AlProgress<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                logger.v("DLL loaded: {0}", result.data());
                if (listener != null) {
                    listener.onFinished(result);
                }
            }
        });
    }

    public static DLLTrack onInvokeStart(String method) {
        DLLImplApk apk = DLLImplApk.singleton();
        // Strategy and version are read from the singleton at call time, so they describe
        // whichever implementation was set most recently.
        return DLLTrack.startInvoke(apk.trackId()).param("method", method)
                .param("strategy", apk.strategy()).param("version", String.valueOf(apk.versionCode()));
    }

    public static void onInvokeEnd(DLLTrack track, AlResult<?> result) {
        track.end(result);
    }

    public static void onInvokeEnd(DLLTrack track, String method, Throwable th) {
        logger.e("invoke {0} failed: {1}", method, th);
        // A throw is reported with BAD's code, success false, and a message made of the method
        // name, a colon and the throwable's text.
        track.end(new AlResult<Void>(AlResult.BAD.code(), false, method + ": " + th));
    }
}
