/*
 * Reads the app activity's current intent after a package install session reports back, and
 * returns a text summary to the AIR caller. When the action matches
 * AneFunc_InstallApk.PACKAGE_INSTALLED_ACTION, the installer status in the extras picks the result
 * code. A pending confirmation is relaunched only if it resolves to a system app activity. Any
 * other action leaves status and the result code at -1.
 */
package com.norlelix.ane;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

final public class AneFunc_OnNewIntent extends AneFuncBase implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Activity appActivity = context.getActivity();
        Intent intent = appActivity.getIntent();

        // Result codes: 100 when the confirmation screen was started, 0 on success, the
        // installer's own status for the listed failures, -100 when the confirm intent has no
        // system handler or the status is unknown, and -1 when the action does not match.
        int iRetValue = -1;
        int status = -1;

        Bundle extras = intent.getExtras();

        if (AneFunc_InstallApk.PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {

            status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent)extras.get(Intent.EXTRA_INTENT);
                    ActivityInfo confirmInfo = resolveSystemActivity(appActivity, confirmIntent);
                    if (confirmInfo != null) {
                        // The selector is cleared and the component pinned to the activity that
                        // was checked, so the intent cannot resolve to another target when
                        // started; the URI grant flags are removed so it carries no URI
                        // permissions from this app.
                        confirmIntent.setSelector(null);
                        confirmIntent.setComponent(new ComponentName(confirmInfo.packageName, confirmInfo.name));
                        confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        appActivity.startActivity(confirmIntent);
                        appendLog(" InstallApkForAndroid10 Install startActivity! ");
                        iRetValue = 100;
                    } else {
                        appendLog("InstallApkForAndroid10 confirm intent not handled by a system activity");
                        iRetValue = -100;
                    }
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    appendLog("InstallApkForAndroid10 Install succeeded!");
                    iRetValue = 0;
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    appendLog("Install failed! status: " + status + ", message:" +
                            message);
                    // Failure statuses are positive installer codes, for example
                    // STATUS_FAILURE_ABORTED is 3, so an aborted install returns 3.
                    iRetValue = status;
                    break;
                default:
                    appendLog("Unrecognized status received from installer: " +
                            status);
                    iRetValue = -100;
                    break;
            }
        }

        String strRet = "[AneFunc_OnNewIntent] " +
                        "intentgetAction:" + intent.getAction() +
                        " , status:" + status +
                        " , iRetValue:" + iRetValue;

        FREObject object = null;

        try {
            // If the string cannot be wrapped on this thread, the exception is printed and null is
            // returned.
            object = FREObject.newObject(strRet);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return object;
    }

    private static ActivityInfo resolveSystemActivity(Activity activity, Intent intent) {
        if (intent == null) {
            return null;
        }
        // Resolution runs on a copy with its selector cleared, so the caller's intent is
        // untouched. Only an activity whose application has FLAG_SYSTEM set is returned; a null
        // intent, an unresolvable one or a non-system handler gives null.
        Intent target = new Intent(intent);
        target.setSelector(null);
        ActivityInfo info = target.resolveActivityInfo(activity.getPackageManager(), 0);
        if (info == null || info.applicationInfo == null
                || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return null;
        }
        return info;
    }

}
