/*
 * Asks the server which external implementation fits this SDK, then downloads it on a background
 * thread before reporting. checkVersion posts the common params plus the interface name and the
 * builtin version code; the reply is parsed into ExternalDescriptor, which then drives
 * DownloadTask. The listener gets either the request failure or the download result carrying the
 * descriptor. Each phase is recorded through DLLTrack under the caller's track id.
 */
package cn.m4399.operate.dll;

import android.support.annotation.NonNull;

import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class DllChecker {
    /**
     * On success the listener is called from the new download thread, not from the request
     * callback, so callers cannot rely on one particular thread.
     */
    public static void checkVersion(final String trackId, final AlProgress<Descriptor> listener) {
        DLL.logger.v("check external dll version");

        // Params.
        ChainedMap<String, String> params = SdkProvider.instance().commonParams();
        // toMatch sends the same 652 that Descriptor.createDefault uses as versionCode, so the
        // server is asked for the implementation matching the builtin version.
        params.chain("sdk", "operate").chain("interfaceClass",
                IOperate.class.getName()).chain("toMatch",
                String.valueOf(652));

        final Request request = Request.post().api(CHECK_URL).loggable(DLL.logger).body(params);
        request.execute(ExternalDescriptor.class, new AlListener<ExternalDescriptor>() {
            @Override
            public void onFinished(AlResult<ExternalDescriptor> result) {
                // The check track starts when the reply arrives and records the URL the request
                // actually used.
                DLLTrack track = DLLTrack.startCheck(trackId).param("url", request.url());
                if (result.success()) {
                    ExternalDescriptor descriptor = result.data();
                    track.descriptor(descriptor).end(result);

                    // start new thread to download external dll,
                    final DLLTrack downloadTrack = DLLTrack.startDownload(trackId).descriptor(descriptor);
                    DLL.logger.v("parse external dll version: {0}", descriptor);
                    // DownloadTask does blocking network and file IO, so it runs on its own thread
                    // instead of inside the request callback.
                    new Thread(new DownloadTask(descriptor, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> stateResult) {
                            DLL.logger.v("download external dll: {0}", stateResult);
                            // Success here means the download and its md5 check passed, not only
                            // the version check; the data is the ExternalDescriptor, which
                            // LoadStrategy.External casts back.
                            listener.onFinished(new AlResult<>(stateResult, descriptor));
                            downloadTrack.end(stateResult);
                        }
                    })).start();
                } else {
                    track.end(result);
                    // A failed check reaches the listener without a descriptor, so result.data()
                    // is only usable after success.
                    listener.onFinished(new AlResult<>(result));
                }
            }
        });
    }

    static class ExternalDescriptor extends Descriptor implements ResponseModel {
        /**
         * The URL of external DLL to download.
         */
        String artUrl;

        @Override
        public boolean isSuccess(int code, JSONObject resp) {
            // Accepted only when both the HTTP status and the body's "code" field are 200 and
            // "result" is not empty.
            return code == 200 && new JSONLint().same(200, "code").notEmpty("result").on(resp);
        }

        @Override
        public void parse(JSONObject resp) {
            sdk = resp.optString("sdk");
            versionName = resp.optString("versionName");
            versionCode = resp.optInt("versionCode");
            createdAt = resp.optString("createdAt");
            implApk = resp.optString("implApk");
            implPkg = resp.optString("implPkg");
            implClass = resp.optString("implClass");
            artSize = resp.optLong("artSize");
            artMd5 = resp.optString("artMd5");
            artUrl = resp.optString("artUrl");
            // Fixed to "external" so downloads land in their own directory under the root, apart
            // from the internal copy; DownloadTask rejects paths that leave it.
            workspace = "external";
        }

        @NonNull
        @Override
        public String toString() {
            return "DescriptorExt{" +
                    "createdAt='" + createdAt + '\'' +
                    ", artUrl='" + artUrl + '\'' +
                    ", artSize=" + artSize +
                    "} " + super.toString();
        }
    }

    private static final String CHECK_URL = "https://dll.api.example/dll-check.html";
}
