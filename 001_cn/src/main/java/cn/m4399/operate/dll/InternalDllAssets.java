/*
 * Turns the bundled dll_version.json into an InternalDescriptor and returns it only if the entry
 * fields are present and the named apk asset is not empty. LoadStrategy.Internal then passes its
 * implApk and workspace to extractAsset, which rewrites the apk under the root directory. IO and
 * JSON failures become null or false rather than exceptions, and the caller falls back to the
 * builtin implementation on either.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the descriptor of the internal DLL from the assets and copies its impl apk
 * into the private workspace.
 */
class InternalDllAssets {
    /**
     * Returns null when the asset is missing, the JSON is bad, an entry field is empty or the apk
     * asset is empty; only a descriptor that passes all of these is returned.
     */
    public static Descriptor readDescriptor(Context context) {
        InputStream is = null;
        ByteArrayOutputStream os = null;

        try {
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(DESCRIPTOR_ASSET);
            os = new ByteArrayOutputStream();

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int bytes;
            while ((bytes = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytes);
            }
            os.flush();

            // ByteArrayOutputStream.toString() decodes with the platform default charset, and the
            // text is trimmed before parsing.
            JSONObject descriptor = new JSONObject(os.toString().trim());
            InternalDescriptor config = new InternalDescriptor();
            // InternalDescriptor.isSuccess ignores the code and checks only that implApk, implPkg
            // and implClass are not empty.
            if (!config.isSuccess(200, descriptor)) {
                return null;
            }
            config.parse(descriptor);
            // Check whether impl apk available.
            SdkIO.close(is);
            // The descriptor stream is closed first because is is reused for the apk asset, which
            // the finally block then closes; available() of 0 or less counts as no apk.
            if ((is = assetManager.open(config.implApk)).available() <= 0) {
                return null;
            }

            return config;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(is);
            SdkIO.close(os);
        }

        return null;
    }

    /**
     * Copy the impl apk from the assets into the workspace.
     *
     * @return whether success to copy
     */
    public static boolean extractAsset(Context context, String implApk, String implApkDir) {
        // File io
        BufferedOutputStream os = null;
        InputStream is = null;

        // The directory is rootDir/implApkDir, created if needed; LoadStrategy passes the
        // descriptor's workspace, "internal".
        final File fileDir = new File(new File(ApkLoader.rootDir()), implApkDir);
        SdkFileIO.mkdirsIfNeed(fileDir);

        final File apkImplFile = new File(fileDir, implApk);
        // Any earlier copy is deleted, so every call copies the apk again; no md5 is compared on
        // this path.
        if (apkImplFile.exists()) {
            boolean deleted = apkImplFile.delete();
            DLL.logger.v("[DLL] remove existing impl apk success: %s", deleted);
        }

        try {
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(implApk);
            os = new BufferedOutputStream(new FileOutputStream(apkImplFile));

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int bytes;
            while ((bytes = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytes);
            }

            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            SdkIO.close(is);
            SdkIO.close(os);
        }

        // Success needs a non-empty file to be present after the copy.
        return apkImplFile.exists() && apkImplFile.length() > 0;
    }

    private static class InternalDescriptor extends Descriptor implements ResponseModel {
        @Override
        public boolean isSuccess(int code, JSONObject resp) {
            // Only the entry fields are required; version, md5 and size may be missing, and
            // optString and optLong then give empty strings and 0.
            return new JSONLint().notEmpty("implApk").notEmpty("implPkg").notEmpty("implClass").on(resp);
        }

        @Override
        public void parse(JSONObject resp) {
            // The SDK name is read from "name", not from "sdk" as in the external reply.
            sdk = resp.optString("name");
            versionName = resp.optString("versionName");
            versionCode = resp.optInt("versionCode");
            createdAt = resp.optString("createdAt");
            implPkg = resp.optString("implPkg");
            implClass = resp.optString("implClass");
            implApk = resp.optString("implApk");
            artMd5 = resp.optString("artMd5");
            artSize = resp.optLong("artSize");
            // "internal" keeps the unpacked apk apart from the external downloads.
            workspace = "internal";
        }

        @NonNull
        @Override
        public String toString() {
            return "DescriptorIn{" +
                    "sdk='" + sdk + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    ", createdAt='" + createdAt + '\'' +
                    ", artMd5='" + artMd5 + '\'' +
                    ", artSize=" + artSize +
                    ", implApk='" + implApk + '\'' +
                    ", implPkg='" + implPkg + '\'' +
                    ", implClass='" + implClass + '\'' +
                    ", workspace='" + workspace + '\'' +
                    '}';
        }
    }

    /**
     * For copying impl apk to private store, copy buffer size.
     */
    private static final int COPY_BUFFER_SIZE = 0x8000;
    /**
     * Descriptor json of the internal DLL in the assets.
     */
    private static final String DESCRIPTOR_ASSET = "dll_version.json";
}
