/*
 * Installs an APK whose path comes from ActionScript, choosing a route by Android version. On
 * Android 8 and later it first checks the right to install unknown apps and, if that right is
 * missing, opens the settings page instead. The path is kept in the static m_lastApkFn so that
 * onActivityResult and onRequestPermissionsResult can call installApk again. Android 10 and later
 * use a PackageInstaller session; older versions start the system installer with a view intent.
 * The returned boolean only says that a step was started.
 */
package com.norlelix.ane;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AneFunc_InstallApk extends AneFuncBase implements FREFunction {
    /**
     * Shared with the static callbacks, which get no path of their own; each call overwrites it,
     * so only the latest requested APK is retried.
     */
    public static String m_lastApkFn = "";
    /**
     * Request code for the unknown-sources settings page; onActivityResult accepts it as well as
     * REQUEST_INSTALL_PACKAGES_CODE.
     */
    public static int REQUEST_CODE_APP_INSTALL = 43990001;
    public static final int REQUEST_INSTALL_PACKAGES_CODE = 43990002;
    /**
     * Action set on the status intent that a committed install session sends back to the host
     * activity.
     */
    public static String PACKAGE_INSTALLED_ACTION = "com.norlelix.ane.apis.content.SESSION_API_PACKAGE_INSTALLED";

    public FREObject call(FREContext context, FREObject[] args) {
        String fn = "";
        if (args.length >= 1) {
            try {
                fn = args[0].getAsString();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FRETypeMismatchException e1) {
                e1.printStackTrace();
            } catch (FREInvalidObjectException e1) {
                e1.printStackTrace();
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            }
        }
        // A missing or unreadable argument leaves an empty path, which fails the existence check
        // before Android 10 and yields false.
        m_lastApkFn = fn;
        boolean blRet = installApk(context);

        FREObject object;
        try {
            object = FREObject.newObject(blRet);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    /**
     * Opens the system page where the user lets this package install unknown apps, addressed by a
     * URI such as package:p.q. The outcome returns through onActivityResult with
     * REQUEST_CODE_APP_INSTALL. Always returns true, meaning only that the page was started.
     */
    public static boolean startInstallPermissionSettingActivity(FREContext context) {
        //注意这个是8.0新API
        Intent intent = new Intent();
        Uri packageURI = Uri.parse("package:" + context.getActivity().getPackageName());
        intent.setData(packageURI);
        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        context.getActivity().startActivityForResult(intent, REQUEST_CODE_APP_INSTALL);

        return true;
    }

    public static void onActivityResult(FREContext context, int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored. installApk runs again only once the right is granted, so a user
        // who leaves the settings page without it is not sent back there.
        if ((requestCode == REQUEST_CODE_APP_INSTALL || REQUEST_INSTALL_PACKAGES_CODE==requestCode)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isHasInstallPermissionWithO(context.getActivity())))
            installApk(context);
    }

    /**
     * canRequestPackageInstalls reports whether the user has allowed this app to install packages;
     * a null context counts as not allowed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static boolean isHasInstallPermissionWithO(Context context) {
        if (context == null) return false;
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Retries only for the matching request code with REQUEST_INSTALL_PACKAGES as the first
     * permission, and expects at least one entry in permissions; installApk checks the right again
     * on Android 8 and later.
     */
    public static void onRequestPermissionsResult(FREContext context, int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_INSTALL_PACKAGES_CODE==requestCode && permissions[0].equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            installApk(context);
        }
    }

    public static boolean installApk(FREContext context) {
        boolean blRet = false;

        // 先判断手机是否有未知应用的权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            boolean hasInstallPermission = isHasInstallPermissionWithO(context.getActivity());

            // Without the right, the settings page opens and true is returned at once, so the
            // caller cannot tell this apart from an install being started.
            if (!hasInstallPermission) {
                //提醒手机未允许允许安装
                blRet = startInstallPermissionSettingActivity(context);
                return blRet;
            }
        }

        // SDK_INT above P means Android 10 (API 29) or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            blRet = InstallPackageAndroidQAndAbove(context, m_lastApkFn);
        } else {
            // 继续安装
            try {
                File fileApk = new File(m_lastApkFn);
                if (fileApk.exists()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Uri fileUri = Uri.fromFile(fileApk);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String strPackageName = context.getActivity().getPackageName();
                            String strProviderName = strPackageName + ".operate.FileProvider";
                            // A package name containing "FPS.MOBILE." uses the
                            // ".operate.FileProvider" authority and any other uses
                            // ".fn.fileprovider", so package p.q gets p.q.fn.fileprovider. If no
                            // provider matches, getUriForFile throws and the catch below returns
                            // false.
                            if (strPackageName.indexOf("FPS.MOBILE.") < 0) {
                                strProviderName = strPackageName + ".fn.fileprovider";
                            }

                            fileUri = FileProvider.getUriForFile(context.getActivity(), strProviderName, fileApk);
                            context.getActivity().grantUriPermission(context.getActivity().getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        // The read grant lets the installer open the content URI, and
                        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getActivity().startActivity(intent);
                        blRet = true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(fileApk), "application/vnd.android.package-archive");
                        context.getActivity().startActivity(intent);
                        blRet = true;
                    }
                }
            } catch (Exception ex) {
                // The stack frames are joined with CRLF into one string, so the whole trace goes
                // into a single appendLog entry.
                String stackText = "";
                StackTraceElement[] list = ex.getStackTrace();
                int len = (list!=null)?list.length:0;
                for (int i = 0; i < len; ++i)
                    stackText += list[i] + "\r\n";

                appendLog(" InstallApk(targetSdkVer=" + Build.VERSION.SDK_INT + ") ,  error " + ex.getMessage() + "  stack=" + stackText);
                blRet = false;
            }
        }

        return blRet;
    }

    /**
     * Returns the top activity of the most recent task as a string, or null when the task list is
     * null; since Android 5, getRunningTasks reports only the caller's own tasks.
     */
    public static String getTopActivity(Context context){
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if(runningTaskInfos != null){
            return runningTaskInfos.get(0).topActivity.toString();
        }else {
            return null;
        }

    }

    /**
     * Returns true once the session is committed, and the outcome arrives later through the
     * PendingIntent as PACKAGE_INSTALLED_ACTION. If copying the APK fails, the session is abandoned, never
     * committed.
     */
    public static boolean InstallPackageAndroidQAndAbove(FREContext context, String filePath) {
        PackageInstaller packageInstaller = context.getActivity().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        boolean installed = false;
        PackageInstaller.Session session = null;

        try {
            // The session is created and opened before copying, so the APK bytes can be streamed
            // into it; abandoning it discards what was copied.
            int sessionId = packageInstaller.createSession(sessionParams);
            session = packageInstaller.openSession(sessionId);
            Context android_context = context.getActivity();
            boolean result = addApkToInstallSession(android_context, filePath, session);
            if (!result) {
                session.abandon();
                installed = false;
            } else {
                // The status intent targets the host activity's own class, so the install result
                // reaches that activity as a new intent with PACKAGE_INSTALLED_ACTION.
                Intent intent = new Intent(android_context, context.getActivity().getClass());
                intent.setAction(PACKAGE_INSTALLED_ACTION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_MUTABLE lets the installer add its status extras to the intent; from
                // Android 12 a PendingIntent must state its mutability.
                PendingIntent pendingIntent = PendingIntent.getActivity(android_context, 0, intent, PendingIntent.FLAG_MUTABLE);
                IntentSender statusReceiver = pendingIntent.getIntentSender();

                session.commit(statusReceiver);
                // Closing the local handle after commit does not stop the install, which goes on
                // in the system.
                session.close();
                installed = true;
            }
        } catch (Exception e) {
            String stackText = "";
            StackTraceElement[] list = e.getStackTrace();
            int len = (list!=null)?list.length:0;
            for (int i = 0; i < len; ++i)
                stackText += list[i] + "\r\n";

            appendLog(" InstallApkForAndroid10 error "+e.getMessage()+"  stack="+stackText);
            if (session != null)
                session.abandon();

            installed = false;
        }
        return installed;
    }

    private static boolean addApkToInstallSession(Context context, String filePath, PackageInstaller.Session session) {
        boolean succeeded = false;

        // Offset 0 and length -1 open the session entry "package" without a declared size; both
        // streams are closed by try-with-resources.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1)) {
            File file = new File(filePath);
            // Create packageUri like ProviderFile.
            String strPackageName = context.getPackageName();
            String strProviderName = strPackageName + ".operate.FileProvider";
            if (strPackageName.indexOf("FPS.MOBILE.") < 0) {
                strProviderName = strPackageName + ".fn.fileprovider";
            }
            // The file is read through a content URI built with the same authority rule as
            // installApk, so a provider for that authority must be declared or the copy fails.
            Uri packageUri = FileProvider.getUriForFile(context, strProviderName, file);
            context.grantUriPermission(context.getPackageName(), packageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try (InputStream input = context.getContentResolver().openInputStream(packageUri)) {
                if (input == null) {
                    throw new IOException("addApkToInstallSession failed");
                }

                byte[] buffer = new byte[16384]; // 16 kB
                int n;

                // read returns -1 only at the end of the stream; a 40000-byte APK is written in
                // chunks of 16384, 16384 and 7232 bytes.
                while ((n = input.read(buffer)) >= 0) {
                    packageInSession.write(buffer, 0, n);
                }
            }
            // fsync before the stream closes, so all written bytes are persisted before the session
            // is committed.
            session.fsync(packageInSession);
            return true;
        } catch (Exception e) {
            String stackText = "";
            StackTraceElement[] list = e.getStackTrace();
            int len = (list!=null)?list.length:0;
            for (int i = 0; i < len; ++i)
                stackText += list[i] + "\r\n";

            // The failure is logged with its full stack and reported as false, which makes
            // InstallPackageAndroidQAndAbove abandon the session.
            appendLog("addApkToInstallSession failed2 " + e.toString() + " , stracktrace: "+stackText);
            succeeded = false;
        }

        return succeeded;
    }

}
