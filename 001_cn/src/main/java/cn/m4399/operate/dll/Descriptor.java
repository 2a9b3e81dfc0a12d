/*
 * Holds the metadata of a loadable implementation apk and derives from it the local apk path and
 * the fully qualified entry class name. createDefault describes the implementation compiled into
 * the SDK, while the subclasses in DllChecker and InternalDllAssets fill the same fields from
 * JSON. workspace and implApk must be set before getImplApkPath is called, and toString calls it
 * too.
 */
package cn.m4399.operate.dll;

import android.support.annotation.NonNull;

import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * Property of the DLL.
 */
class Descriptor {
    /**
     * The name of the DLL.
     */
    String sdk;
    /**
     * The version name of the DLL.
     */
    String versionName;
    /**
     * The version code of the DLL.
     */
    int versionCode;
    /**
     * The date of creating the DLL.
     */
    String createdAt;
    /**
     * The md5 of the DLL apk.
     */
    String artMd5;
    /**
     * The file size of the DLL apk.
     */
    long artSize;
    /**
     * The file name of the DLL apk.
     */
    String implApk;
    /**
     * The package name of entry class for the DLL apk.
     */
    String implPkg;
    /**
     * The entry class for the DLL apk.
     */
    protected String implClass;
    /**
     * The workspace where the DLL stored.
     */
    String workspace;

    /**
     * Describes the builtin implementation: only sdk, the version fields and the entry class are
     * set, so workspace, implApk and artMd5 stay null and artSize stays 0.
     */
    static Descriptor createDefault() {
        Descriptor descriptor = new Descriptor();
        descriptor.sdk = "operate";
        descriptor.versionName = "3.16.0-SNAPSHOT";
        descriptor.versionCode = 652;
        descriptor.implClass = QuitGame.class.getSimpleName();
        String fullName = QuitGame.class.getName();
        // Cuts the simple name and the dot before it off the full name: for
        // "cn.m4399.operate.main.QuitGame", lastIndexOf("QuitGame") is 22, minus 1 gives 21, and
        // substring(0, 21) is "cn.m4399.operate.main".
        descriptor.implPkg = fullName.substring(0, fullName.lastIndexOf(descriptor.implClass) - 1);
        return descriptor;
    }

    /**
     * The root directory from ApkLoader, then the workspace, then the apk file name; DownloadTask
     * writes the external apk to this path.
     */
    String getImplApkPath() {
        return SdkFileIO.join(ApkLoader.rootDir(), workspace, implApk);
    }

    /**
     * Rejoins the package and the simple name split by createDefault; LoadStrategy passes the
     * result to ApkLoader.newImplObject.
     */
    String getImplClassFullName() {
        return implPkg + "." + implClass;
    }

    @NonNull
    @Override
    public String toString() {
        return "Descriptor{" +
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
                ", implApkAbsPath='" + getImplApkPath() + '\'' +
                '}';
    }
}
