/*
 * Runs an app-update check through the SDK and reports each stage to the ActionScript side as
 * ApkUpgrade_CB status events, each a JSON object with a msgType field. call starts doCheck and
 * returns null. When the check ends, its callback sends one upgradeInfo event with the full result
 * and, if Ane4399Config._autoUpdateUIBySdk is set, shows the dialog from showCheckResult. That
 * dialog confirms there is no update, reports a failure, or offers an update, which either
 * installs a prepared file or goes to doDownload with its progress dialog and events. Most events
 * go through notifySimpApkUpdateMsg; the upgradeInfo event is built inline.
 */
package com.quaberel.ane;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

public class AneFunc_CheckUpdate extends AneFuncBase implements FREFunction {
    /**
     * Builds a single dialog whose text and buttons depend on info.code(). The up-to-date and
     * failure branches get one dismiss button; the upgrade branch gets a confirm and a cancel
     * button. Each button sends its own msgType, so the ActionScript side learns how the dialog
     * closed.
     */
    private void showCheckResult(final UpgradeInfo info, final QuabeRelApiContext apiContext) {

        final int code = info.code();
        // Read once so that the positive button's label and its click action rely on the same
        // value.
        final boolean haveLocalSrc = info.havePreparedFile();

        AlertDialog.Builder builder = new AlertDialog.Builder(apiContext.getActivity());

        StringBuilder msgBuilder = new StringBuilder();
        // 10501: already up to date, 200: upgrade needed
        if (code == 10501) {
            msgBuilder.append("\n已经是最新版本");
            builder
                    .setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            notifySimpApkUpdateMsg(apiContext, "noupdateEnd");
                        }
                    });

        } else if (code == 200) {
            // Joins name and code with a dash; for example, name 1.2 and code 12 print as 1.2-12.
            msgBuilder.append("\n新版本号: ").append(info.apkVersionName() + '-' + info.apkVersionCode());
            msgBuilder.append("\n时间: ").append(info.dateline());
            msgBuilder.append("\n是否强制更新：").append(info.isCompel());
            // Prints the update size, then a slash, then the full package size.
            msgBuilder.append("\n更新包大小（M）/游戏大小（M）：").append(info.upgradeSize() + "/" + info.apkSize());
            msgBuilder.append("\n更新内容：").append(info.upgradeMsg());

            builder
                    .setPositiveButton(haveLocalSrc ? "安装更新包" : "开始更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a prepared file, the install is requested at once and
                            // updateInstLocEnd goes out right after the request, not when the
                            // install finishes. A failed install is only logged.
                            if (haveLocalSrc) {
                                mOpeCenter.doInstall(info, new UpgradeProgress<Void>() {

                                    @Override
                                    public void onFinished(int code, String message, Void aVoid) {
                                        if (code != 0) {
                                            Log.e(TAG, "Install failed: " + message);
                                        }
                                    }
                                });
                                notifySimpApkUpdateMsg(apiContext, "updateInstLocEnd");

                            } else {
                                // With no prepared file, the download path takes over with its own
                                // progress dialog and events.
                                doDownload(info, apiContext);
                            }
                        }
                    })
                    .setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifySimpApkUpdateMsg(apiContext, "cancelUpdate");
                        }
                    });

        } else {
            msgBuilder.append("\n检查更新失败");
            msgBuilder.append("\ncode: ").append(code).append("\n失败信息: ").append(info.message());

            builder
                    .setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            notifySimpApkUpdateMsg(apiContext, "checkUpdateFailEnd");
                        }
                    });

        }
        // Set after the branches so all three cases share the title. Each message begins with the
        // newline from its branch's first line.
        builder
                .setTitle("自定义更新").setMessage(msgBuilder);

        Dialog dlg = builder.create();
        dlg.show();
    }

    private void doDownload(final UpgradeInfo info, final QuabeRelApiContext apiContext) {
        // Sent before the SDK call, so beginDownload always comes before downStart.
        notifySimpApkUpdateMsg(apiContext, "beginDownload");

        final ProgressDialog progressDialog = new ProgressDialog(apiContext.getActivity());
        progressDialog.setMessage("准备下载。。。");
        progressDialog.show();

        mOpeCenter.doDownload(info, new UpgradeProgress<Void>() {

            @Override
            public void onStart() {
                Log.d(TAG, "onUpdateStart");
                notifySimpApkUpdateMsg(apiContext, "downStart");
            }

            @Override
            public void onProgress(long... values) {
                // The first two values are taken as the current position and the total.
                long curPos = values[0];
                long total = values[1];

                long rate = curPos * 100 / total;

                // Written without braces, because notifySimpApkUpdateMsg appends it after msgType
                // inside the object. For example, 512 of 2048 yields
                // {"msgType":"downProgress","progress":512,"max":2048}.
                String extPar = "\"progress\":" + curPos + ",\"max\":" + total;

                notifySimpApkUpdateMsg(apiContext, "downProgress", extPar);
            }

            @Override
            public void onFinished(int code, String message, Void aVoid) {
                // The progress dialog closes before either outcome event is sent.
                progressDialog.dismiss();
                // 0 and -1 both count as a finished download
                if (code == 0 || code == -1) {
                    Log.d(TAG, "onUpdateSuccess");
                    notifySimpApkUpdateMsg(apiContext, "downSuccess");
                } else {
                    Log.d(TAG, "onUpdateFail");
                    notifySimpApkUpdateMsg(apiContext, "downFail");
                }
            }
        });
    }

    /**
     * Confirms with the user before installing. beginDoInst goes out first; then updateDownInstEnd
     * follows right after the install request, or updateDownInstCancel follows on refusal.
     */
    private void doInstall(final UpgradeInfo info, final QuabeRelApiContext apiContext) {
        notifySimpApkUpdateMsg(apiContext, "beginDoInst");

        AlertDialog.Builder builder = new AlertDialog.Builder(apiContext.getActivity());
        builder
                .setTitle("安装更新包")
                .setMessage("是否立即安装更新包？")
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOpeCenter.doInstall(info, new UpgradeProgress<Void>() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(long... values) {
                                if (values[0] == 5) {
                                }
                            }

                            @Override
                            public void onFinished(int code, String message, Void aVoid) {
                            }
                        });
                        notifySimpApkUpdateMsg(apiContext, "updateDownInstEnd");
                    }
                })
                .setNegativeButton("暂时不用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notifySimpApkUpdateMsg(apiContext, "updateDownInstCancel");
                    }
                });
        Dialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Wraps msgType and an optional extra fragment into one JSON object and sends it as
     * ApkUpgrade_CB. extProp must be ready "key":value pairs with no braces or leading comma.
     * msgType is inserted as is, so it must not contain quotes.
     */
    public static void notifySimpApkUpdateMsg(QuabeRelApiContext apiContext, String msgType, String extProp) {
        StringBuilder sbUser = new StringBuilder();
        sbUser.append("{");
        sbUser.append("\"msgType\":\"").append(msgType).append("\"");
        // The two-argument overload passes the literal "", which is the same interned object, so
        // no comma is added in that case.
        if(extProp != ""){
            sbUser.append(",").append(extProp);
        }
        sbUser.append("}");
        apiContext.dispatchStatusEventAsync(sbUser.toString(), "ApkUpgrade_CB");
    }

    public static void notifySimpApkUpdateMsg(QuabeRelApiContext apiContext, String msgType) {
        // Shorthand for an event that has only msgType, such as {"msgType":"cancelUpdate"}.
        notifySimpApkUpdateMsg(apiContext, msgType, "");
    }
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

        // The check runs asynchronously; call returns null before any event is sent.
        mOpeCenter.doCheck(apiContext.getActivity(), new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo upgradeInfo) {
                Log.d(TAG, "onCheckResponse, " + upgradeInfo);

                StringBuilder sbUser = new StringBuilder();
                sbUser.append("{");
                sbUser.append("\"msgType\":\"").append("upgradeInfo").append("\"");
                // These constant fields let the receiver compare resultCode against named values.
                // They are fixed text, not read from the SDK.
                sbUser.append(",\"STATUS_AUTO_CHECK_ONLY\":").append("199");
                sbUser.append(",\"STATUS_UP_TO_DATE\":").append("10501");
                sbUser.append(",\"STATUS_NEED_UPGRADE\":").append("200");
                sbUser.append(",\"UPGRADE_TYPE_PATCH\":").append("1");
                sbUser.append(",\"UPGRADE_TYPE_APK\":").append("0");

                // resultCode is the UpgradeInfo's own code. The code and message fields at the end
                // are the callback's arguments, and the two are kept separate.
                sbUser.append(",\"resultCode\":").append("" + upgradeInfo.code());
                // This flag, the version and size fields, and isCompel are sent as quoted text, so
                // the receiver gets "true" or "false" strings rather than JSON booleans.
                sbUser.append(",\"haveLocalSrc\":\"").append(upgradeInfo.havePreparedFile() ? "true" : "false").append("\"");
                sbUser.append(",\"versionName\":\"").append(upgradeInfo == null ? "" : upgradeInfo.apkVersionName()).append("\"");

                sbUser.append(",\"versionCode\":\"").append(upgradeInfo == null ? "" : upgradeInfo.apkVersionCode()).append("\"");

                sbUser.append(",\"upgradeTime\":\"").append(upgradeInfo == null ? "" : upgradeInfo.dateline()).append("\"");
                sbUser.append(",\"upgradeSizeMB\":\"").append(upgradeInfo == null ? "" : upgradeInfo.upgradeSize()).append("\"");
                sbUser.append(",\"newApkSizeMB\":\"").append(upgradeInfo == null ? "" : upgradeInfo.apkSize()).append("\"");
                // Free text goes through JSONObject.quote, which adds the surrounding quotes and
                // escapes the contents, unlike the plain string fields.
                sbUser.append(",\"upgradeMsg\":").append(JSONObject.quote(upgradeInfo == null ? "" : upgradeInfo.upgradeMsg()));
                sbUser.append(",\"resultMsg\":").append(JSONObject.quote(upgradeInfo == null ? "" : upgradeInfo.message()));
                sbUser.append(",\"isCompel\":\"").append(upgradeInfo.isCompel() ? "true" : "false").append("\"");

                sbUser.append(",\"code\":").append("" + code);
                sbUser.append(",\"message\":").append(JSONObject.quote(message));

                sbUser.append("}");
                apiContext.dispatchStatusEventAsync(sbUser.toString(), "ApkUpgrade_CB");

                // The upgradeInfo event has already gone out at this point, whether the switch is
                // on or off.
                if (Ane4399Config._autoUpdateUIBySdk) {
                    Log.d(TAG, "_autoUpdateUIBySdk:" + (Ane4399Config._autoUpdateUIBySdk ? "true" : "false"));
                    showCheckResult(upgradeInfo, apiContext);
                }


            }
        });

        // Returns at once; all results arrive as ApkUpgrade_CB events.
        return null;
    }
}
