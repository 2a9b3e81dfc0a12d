/*
 * Runs server-configured actions. An ActionModel fetched by requestAction, passed to launchAction
 * or handed to start2 is kept in the static pendingAction. dispatch turns its action_type and
 * action_args into an app or box intent, a web or HTML page, a popup, a toast, an external link or
 * a download, and uses fallback_type and fallback_args when an intent cannot be used. All routing
 * state is static and shared: resume(key) runs only the stored action whose key matches,
 * fromPendingAction tells downloads whether to prefer DownloadArgs.cached, and intentUnsupported,
 * externalTrace and dialogShowing carry results from one step into later ones. Each path reports
 * events through EventReporter and leaves an int in resultCode, which dispatch returns.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 承载数据驱动的【行为动作】
 */
public class ActionRouter {
    static JULLogger logger = JUL.getLogger("Action");
    private static final String ENTER_INDEX_URL = "https://m.api.example/openapiv2/enter-index.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    /**
     * Last outcome code of a dispatch. resume starts it at 37, each action branch overwrites it,
     * and launchIntent sets 31 only for a valid activity.
     */
    private static int resultCode;
    // 当前方案是否通过 start2 启动
    private static boolean fromPendingAction;
    /**
     * startIntent sets intentUnsupported, which makes download proceed even when the box is
     * installed. updateRuntime sets cloudNotSupported, which blocks both jump methods.
     * dialogShowing keeps showDownloadDialog to one dialog at a time.
     */
    private static boolean intentUnsupported, cloudNotSupported, dialogShowing;
    /**
     * Trace taken from the last intent's extras. It is used when a report's or download dialog's
     * own data has no intent_external_trace.
     */
    private static String externalTrace;
    // 缓存保存的代理方案
    private static ActionModel pendingAction;

    /**
     * Response model for the action lookup. isSuccess accepts code 200 with a non-null result, and
     * parse copies the action and fallback fields out of the object it receives.
     */
    public static class ActionModel implements ResponseModel {
        String key;
        // 需要响应的行为
        String actionType;
        JSONObject actionArgs;
        // 行为失败时，跳转的 fallback 方案类型
        String fallbackType;
        JSONObject fallbackArgs;
        /**
         * The parsed object wrapped under a "result" key. It is sent verbatim as the payload of
         * dispatch's and launchIntent's event reports.
         */
        String resultJson;

        @Override
        public boolean isSuccess(int configState, JSONObject json) {
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }

            resultJson = result.toString();
            key = json.optString("key");
            // optString gives an empty string for a missing type, which dispatch's switch sends to
            // its default branch and ignores. Either args object may be null.
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }

    public static void updateRuntime(JSONObject result) {
        // A runtime of "yun" blocks jumpToWeibo and jumpToWechat until a later call brings another
        // runtime value.
        cloudNotSupported = "yun".equals(result.optString("runtime"));
    }

    /**
     * 随着方案配置下载回来即可执行的动作执行
     */
    public static void start2(final Activity activity, ActionModel pendingAction) {
        // Both are stored before the activity check, so the model and the flag persist even when
        // nothing runs now.
        fromPendingAction = true;
        ActionRouter.pendingAction = pendingAction;

        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dispatch runs once the fetch finishes, whether it succeeded or not. It
                // rereads the static pendingAction at that moment, so a launchAction or successful
                // requestAction in between changes what is dispatched.
                DownloadArgs.fetch(new AlListener<JSONObject>() {
                    @Override
                    public void onFinished(AlResult<JSONObject> result) {
                        dispatch(activity, new Intent(), ActionRouter.pendingAction.actionType, ActionRouter.pendingAction.actionArgs);
                    }
                });
            }
        });
    }

    /**
     * 查询到事件对应的代理方案
     *
     * @param key      事件唯一名称
     * @param listener 事件查询回调
     */
    public static void requestAction(String key, final OpeResultListener listener) {
        // The dialog is shown on the current activity and is dismissed first in the callback on
        // both outcomes.
        final Dialog dialog = ProgressDialog.show(getProvider().currentActivity(), Res.string("m4399_ope_loading"));
        Map<String, String> params = SdkProvider.instance().commonParams();
        params.put("key", key);

        Request.post()
                .api(ENTER_INDEX_URL)
                .body(params)
                .execute(ActionModel.class, new AlListener<ActionModel>() {
                    @Override
                    public void onFinished(AlResult<ActionModel> result) {
                        dialog.dismiss();
                        // Success only stores the model; the action runs later through resume with
                        // the same key. The listener gets 0 on success and 3 on any failure, with
                        // a toast only for network errors.
                        if (result.success()) {
                            pendingAction = result.data();
                            listener.onResult(0, result.message());
                        } else {
                            if (result.isNetworkError()) {
                                ActivityExt.toast(result.message());
                            }
                            listener.onResult(3, result.message());
                        }
                    }
                });
    }

    /**
     * 执行已查询到的事件代理方案
     *
     * @param key    事件唯一名称
     * @param intent 待携带任务数据的 intent
     */
    public static int resume(String key, Intent intent) {
        // 37 is what is returned when no stored action matches key. key must be non-null, since
        // equals is called on it.
        resultCode = 37;
        // With the flag cleared, a download uses the action's own url rather than
        // DownloadArgs.cached.
        fromPendingAction = false;

        intent = null == intent ? new Intent() : intent;
        if (null != pendingAction && key.equals(pendingAction.key)) {
            Activity activity = getProvider().currentActivity();
            // The caller's intent, or a new one when it was null, is what an app or box action
            // fills and starts.
            return dispatch(activity, intent, pendingAction.actionType, pendingAction.actionArgs);
        }
        return resultCode;
    }

    /**
     * 用指定方案启动事件动作
     *
     * @param action 事件方案
     */
    public static int launchAction(@NonNull Activity activity, @NonNull ActionModel action) {
        // Replaces any stored action, so a later resume with this model's key runs it again.
        pendingAction = action;
        fromPendingAction = false;

        return dispatch(activity, new Intent(), pendingAction.actionType, pendingAction.actionArgs);
    }

    /**
     * All work runs inside runOnUiThread, which executes at once when called on the UI thread and
     * otherwise posts. The returned resultCode therefore reflects this action only in the first
     * case; otherwise it holds the value left earlier. pendingAction must be set, because its
     * resultJson is read even when fallback type and args are dispatched.
     */
    private static int dispatch(final Activity activity, final Intent intent, final String actionType, final JSONObject data) {
        final String resultJson = pendingAction.resultJson;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    case "app":
                    case "box":
                        // resultCode is set inside startIntent: 31 from launchIntent, or whatever
                        // the fallback dispatch sets.
                        startIntent(activity, intent, data, actionType);
                        break;
                    case "sdk":
                        resultCode = 32;
                        openWebPage(activity, data);
                        reportLaunch(actionType, data);
                        break;
                    case "popup":
                        // Each non-intent branch sets its own resultCode, sends its own
                        // EventReporter code with resultJson, and then sends a launch report built
                        // from data.
                        resultCode = 35;
                        showPopup(activity, data);
                        EventReporter.report(49, resultJson);
                        reportLaunch(actionType, data);
                        break;
                    case "toast":
                        resultCode = 36;
                        ActivityExt.toast(data.optString("prompt"));
                        EventReporter.report(50, resultJson);
                        reportLaunch(actionType, data);
                        break;
                    case "inner_link":
                        resultCode = 32;
                        openHtmlPage(activity, data);
                        EventReporter.report(46, resultJson);
                        reportLaunch(actionType, data);
                        break;
                    case "download":
                        resultCode = 34;
                        // Only start2 sets fromPendingAction. In that case, missing args are
                        // filled from DownloadArgs.fetch, the download runs with isShowDialog
                        // false, and the report carries only the code.
                        if (fromPendingAction && data == null) {
                            DownloadArgs.fetch(new AlListener<JSONObject>() {
                                @Override
                                public void onFinished(AlResult<JSONObject> result) {
                                    download(activity, result.data(), false);
                                    EventReporter.reportCode(48);
                                }
                            });
                        } else {
                            download(activity, data, true);
                            EventReporter.report(48, resultJson);
                        }
                        // With null data, reportLaunch sends nothing.
                        reportLaunch(actionType, data);
                        break;
                    case "outer_link":
                        resultCode = 33;
                        // The caller's intent is reused, so any extras or flags it already carries
                        // go with the link.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(data.optString("url")));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // Nothing opened the link: no launch is reported.
                            resultCode = 37;
                            break;
                        }
                        EventReporter.report(47, resultJson);
                        reportLaunch(actionType, data);
                        break;
                    default:
                        break;
                }
            }
        });

        return resultCode;
    }

    private static void openHtmlPage(Activity activity, JSONObject data) {
        // Missing title, url or orientation keys pass as empty strings.
        HtmlOrientation.open(activity, data.optString("title"), data.optString("url"), data.optString("orientation"));
    }

    private static void openWebPage(Activity activity, JSONObject data) {
        // 先关闭可能存在的弹窗
        DialogLayoutUtils.sendCloseBroadcasts(activity);
        SdkProvider.instance().webLauncher().open(data.optString("url"), false);
    }

    private static void showPopup(Activity activity, JSONObject data) {
        // A null projection makes the positive button only dismiss, so the popup shows its prompt
        // without starting a download.
        showConfirmDownload(activity, null, data);
    }

    /**
     * Resolves the url, gets its projection from WebkitDownloader and starts it. handleProjection
     * then picks a toast, an install or a dialog from the status.
     */
    static void downloadApk(final Activity activity, final JSONObject data, final boolean isShowDialog) {
        WebkitDownloader webkitDownloader = new WebkitDownloader() {
            @Override
            protected void handleProjection(UrlProjection urlProjection) {
                // The status is fetched fresh for this url. 2 and 0 only toast, 8 installs a file
                // that still exists, and any other status asks through a dialog.
                switch (getProjection(urlProjection.url()).status()) {
                    case 2:
                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        break;
                    case 8:
                        if (new File(urlProjection.filepath()).exists()) {
                            if (App.install(urlProjection.filepath())) {
                                ActivityExt.toast(Res.string("m4399_download_toast_success"));
                            } else {
                                ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                            }
                        } else {
                            // The file for this status is missing, so the download is offered
                            // again.
                            showDownloadDialog(activity, urlProjection, data, isShowDialog);
                        }
                        break;
                    case 0:
                        ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                        break;
                    default:
                        // The package defaults to the box package when absent, so only data naming
                        // another package gets the plain confirm dialog instead of the guarded,
                        // click-reporting box dialog.
                        String pkg = data.optString("package", GAME_BOX_PACKAGE);
                        if (pkg.equals(GAME_BOX_PACKAGE)) {
                            showDownloadDialog(activity, urlProjection, data, isShowDialog);
                        } else {
                            showConfirmDownload(activity, urlProjection, data);
                        }
                        break;
                }
            }
        };

        // For a start2 run, a non-empty url in DownloadArgs.cached wins over the action's url;
        // otherwise the action's own url is used.
        UrlProjection urlProjection = WebkitDownloader.getProjection(fromPendingAction ?
                (TextUtils.isEmpty(DownloadArgs.cached.optString("url")) ?
                        data.optString("url") :
                        DownloadArgs.cached.optString("url"))
                :
                data.optString("url"));

        webkitDownloader.startDownload(urlProjection.url());
    }

    private static void download(final Activity activity, final JSONObject data, boolean isShowDialog) {
        // Downloads only when the box is missing or the last startIntent could not use its intent;
        // otherwise it only toasts.
        if (!AlChecker.isGameBoxInstalled() || intentUnsupported) {
            // md5 holds the url string. A url containing .apk downloads directly; anything else
            // goes, with the shown progress dialog, to DownloadResolveTask on a new thread.
            String md5 = data.optString("url");
            if (md5.contains(".apk")) {
                downloadApk(activity, data, isShowDialog);
            } else {
                ProgressDialog dialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
                dialog.show();
                new Thread(new DownloadResolveTask(md5, data, activity, dialog, isShowDialog)).start();
            }
        } else {
            ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
        }
    }

    public static void jumpToWeibo(Activity activity, String uid, final OpeResultListener listener) {
        // In the cloud runtime the method only toasts and returns, without calling listener.
        if (cloudNotSupported) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject data = new JSONObject();
        try {
            data.put("jumpPlatform", Res.getString(Res.string("m4399_ope_action_name_weibo")));
            // When installed, JumpWatcher gets the listener and data before the profile uri is
            // opened, and listener is not called here. When not installed, listener gets 3 and
            // data records jumpResult failed.
            if (AlChecker.isAppInstalled(WEIBO_PACKAGE)) {
                JumpWatcher.watch(activity, listener, data);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // uid is appended to the query as given.
                Uri uri = Uri.parse("sinaweibo://userinfo?uid=" + uid);
                intent.setData(uri);
                activity.startActivity(intent);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_action_toast_weibo_install"));
                listener.onResult(3, "weibo client not installed");
                data.put("jumpResult", "failed");
            }

            // Event 203 is sent with data on both paths. An exception, including a failed
            // startActivity, skips the report and reaches listener as 3.
            EventReporter.report(203, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    public static void jumpToWechat(final Activity activity, String nickname, final OpeResultListener listener) {
        if (cloudNotSupported) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject data = new JSONObject();
        try {
            data.put("jumpPlatform", Res.getString(Res.string("m4399_record_publish_wechat")));
            if (AlChecker.isWechatInstalled()) {
                // Same shape as jumpToWeibo, but the nickname is first copied to the clipboard
                // with a long toast.
                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(nickname);
                Toast.makeText(activity, Res.string("m4399_ope_action_toast_copy_search"), Toast.LENGTH_LONG).show();
                // The watch and launch run 1000 ms later on the main looper, after the 203 report
                // below has been sent.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JumpWatcher.watch(activity, listener, data);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The launcher category and NEW_TASK start the explicit launcher component
                        // as its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.setComponent(cn);
                        activity.startActivity(intent);

                    }
                }, 1000);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_action_toast_wechat_install"));
                listener.onResult(3, "wechat not installed");
                data.put("jumpResult", "failed");
            }
            EventReporter.report(203, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    private static SdkProvider getProvider() {
        return SdkProvider.instance();
    }

    private static void showDownloadDialog(final Activity activity, final UrlProjection urlProjection, final JSONObject data, final boolean isShowDialog) {
        // The trace comes from data, or else from the static externalTrace.
        final String trace = TextUtils.isEmpty(data.optString("intent_external_trace")) ? externalTrace : data.optString("intent_external_trace");
        // While a dialog built here is showing, further calls do nothing: init sets dialogShowing
        // and dismiss clears it.
        if (!dialogShowing) {
            new BoxDownloadDialog(
                    activity,
                    new AbsDialog.Builder()
                            .title(data.optString("title"))
                            .negativeButton(data.optString("negative_text"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BoxDownloadDialog.reportClick(197, trace);
                                }
                            })
                            .positiveButton(data.optString("positive_text"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (urlProjection != null) {
                                        urlProjection.download();
                                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                                    }
                                    // Reports 198 when isShowDialog is true and 196 otherwise; the
                                    // negative button always reports 197.
                                    BoxDownloadDialog.reportClick(isShowDialog ? 198 : 196, trace);
                                }
                            }),
                    data.optString("prompt")) {
                @Override
                public void dismiss() {
                    dialogShowing = false;
                    super.dismiss();
                }

                @Override
                protected void init() {
                    dialogShowing = true;
                    super.init();
                }
            }.show();
        }
    }

    private static void showConfirmDownload(
            final Activity activity,
            final UrlProjection urlProjection,
            final JSONObject data) {
        // A cancelable dialog whose prompt is rendered as HTML. Unlike showDownloadDialog, it has
        // no one-at-a-time guard and reports no clicks.
        new ConfirmDialog(
                activity,
                new AbsDialog.Builder()
                        .cancelable(true)
                        .title(data.optString("title"))
                        .negativeButton(data.optString("negative_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .positiveButton(data.optString("positive_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (urlProjection != null) {
                                    urlProjection.download();
                                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                                }
                            }
                        }),
                Html.fromHtml(data.optString("prompt"))
        ).show();
    }

    private static void launchIntent(final Activity activity, final Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                // 31 is set before startActivity, so it stays 31 when the start throws. An invalid
                // or null activity is only logged and leaves resultCode unchanged.
                resultCode = 31;
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                EventReporter.report(45, pendingAction.resultJson);
            } else if (activity != null) {
                logger.e("use Intent Failed, activity {0} invalid", activity.getClass().getName());
            } else {
                logger.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            logger.e("action launch app failed {0}", e.getMessage());
            e.printStackTrace();
            // The exception is committed as an operate.action.launch_app event carrying the
            // intent, the error and the activity class name.
            new EventBuilder()
                    .event("operate.action.launch_app")
                    .intent(intent)
                    .error(e)
                    .source(activity.getClass().getSimpleName())
                    .commit();
        }
    }

    /**
     * 比较以 . 分隔的数字版本号
     *
     * @param version1 标准版本号1
     * @param version2 标准版本号2
     * @return 版本比较结果: 1 表示1>2, 0 表示1==2, -1表示1<2
     */
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }

        // An empty version2, such as a missing min_box_version, makes any different version1 count
        // as newer.
        if (TextUtils.isEmpty(version2)) {
            return 1;
        }

        // Every part goes through Integer.parseInt, so parts must be decimal integers or
        // NumberFormatException is thrown. version1 must be non-null.
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");

        int diff = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int pos = 0;
        // Stops at the first differing part with its difference in diff. For example, 1.10 against
        // 1.9 stops at pos 1 with diff 10 - 9 = 1 and returns 1.
        while (pos < minLen &&
                0 == (diff = Integer.parseInt(version1Array[pos])
                        - Integer.parseInt(version2Array[pos]))) {
            pos++;
        }

        // 添加对短版本号与长版本号比较的，如 1.1.0 与 1.1 的比较
        // 前面的版本号一致时，比较较长版本的后续版本号是否都为 0 即可
        if (0 == diff) {
            // For 1.1.0 against 1.1, pos is 2 after the loop, version1's tail holds only 0 and
            // version2 has none, so 0 is returned. 1.1.1 against 1.1 returns 1.
            for (int i = pos; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }

            // 由于在初始化时已判定 1==2 和 2 为空因此不用担心 1，2 都为空的情况
            // version2 的长度有可能小于 version1
            for (int i = pos; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        }

        return diff > 0 ? 1 : -1;
    }

    /**
     * Builds the intent from data, adds extras and box credentials, and then either launches it
     * or, when it cannot resolve or the box is too old, dispatches the stored fallback with a
     * fresh Intent.
     */
    private static void startIntent(final Activity activity,
                                    final Intent intent, final JSONObject data, String actionType) {
        intent.setAction(data.optString("action"));
        if (!TextUtils.isEmpty(data.optString("package"))) {
            intent.setPackage(data.optString("package"));
        }
        final String uri = data.optString("uri_data");

        final int flags = data.optInt("flags");
        if (flags != 0) {
            // setFlags replaces any flags already on the intent, including ones set by resume's
            // caller.
            intent.setFlags(flags);
        }

        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }

        JSONObject extra = data.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Integer and Boolean values keep their type. Anything else, such as a long,
                // double or nested object, is put as its string form.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Overwritten whenever extras exist, and empty when they carry no trace. Later reports
            // and download dialogs fall back to this value.
            externalTrace = extra.optString("intent_external_trace");
        }

        String boxVersion = "";
        // 盒子需要在拉起时携带用户基础信息
        if ("box".equals(actionType)) {
            // The box package is only a default; an explicit package or component already on the
            // intent stays.
            if (TextUtils.isEmpty(intent.getPackage()) && intent.getComponent() == null) {
                intent.setPackage(GAME_BOX_PACKAGE);
            }
            // User id, access token and client id go to the box as extras.
            intent.putExtra("uid", getProvider().user().uid);
            intent.putExtra("access_token", getProvider().user().accessToken);
            intent.putExtra("client_id", getProvider().config().client.clientId);

            boxVersion = App.gameBoxVersionName();
        }

        // For example, box version 5.2 with min_box_version 5.10 compares 2 with 10 at the second
        // part, which gives -1, so the fallback runs. An empty box version falls back without
        // comparing.
        if (!AlChecker.isIntentSupported(intent) ||
                ("box".equals(actionType) && (TextUtils.isEmpty(boxVersion) ||
                        compareVersion(boxVersion, data.optString("min_box_version")) < 0))) {
            logger.w("intent is not supported");
            // Stays set until the next successful startIntent, so until then download proceeds
            // even with the box installed.
            intentUnsupported = true;
            dispatch(activity, new Intent(), pendingAction.fallbackType, pendingAction.fallbackArgs);
        } else {
            intentUnsupported = false;
            logger.v("use intent {0}", intent);
            launchIntent(activity, intent);
            // Reports with extra rather than data, so trace and location come from the extras; no
            // extras means no launch report.
            reportLaunch(actionType, extra);
        }
    }

    private static void reportLaunch(String actionType, JSONObject data) {
        // Sends event 199 with the localized title for the type, the trace from data or else
        // externalTrace, and data's location.
        if (data != null) {
            try {
                String trace = data.optString("intent_external_trace");

                JSONObject json = new JSONObject()
                        .put("type", Res.getString(getReportTitle(actionType)))
                        .put("intent_external_trace", TextUtils.isEmpty(trace) ? externalTrace : trace)
                        .put("location", data.optString("location"));
                EventReporter.report(199, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a string resource id. app, box and any unknown type share the box title.
     */
    private static int getReportTitle(String actionType) {
        switch (actionType) {
            case "sdk":
                return Res.string("m4399_ope_action_report_inner_sdk");
            case "toast":
                return Res.string("m4399_ope_action_report_toast");
            case "popup":
                return Res.string("m4399_ope_action_report_popup");
            case "inner_link":
                return Res.string("m4399_ope_action_report_inner_link");
            case "outer_link":
                return Res.string("m4399_ope_action_report_outer_link");
            case "download":
                return Res.string("m4399_ope_action_report_download");
            case "app":
            case "box":
            default:
                return Res.string("m4399_ope_action_report_box");
        }
    }
}
