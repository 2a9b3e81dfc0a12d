/*
 * Shows the upgrade prompt that matches a GameUpgradeInfo and reports how the user reacts to it.
 * show picks one dialog by checking the package, wap and box flags in that order, and falls back
 * to a plain error confirmation. BoxUpgradeDialog builds the shared layout: a title, the
 * changelog, the date and the size. It also sets the buttons, whose negative button is offered
 * only when the upgrade is not compelled, and a double-back exit for compelled upgrades.
 * WapUpgradeDialog reuses all of that but changes the positive action and the display event. Each
 * action sends an EventReporter event, 264 for display and 265 for a click, with JSON fields
 * naming the prompt type, compel state and element.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PostParams;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.UpgradeTrace;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class UpgradeDialogs {

    /**
     * The given dismiss listener is attached to whichever dialog is built, so the caller learns
     * when the prompt closes whatever its type.
     */
    static void show(final GameUpgradeInfo info,
                      DialogInterface.OnDismissListener onDismissListener) {
        UpgradeManager.log.v("[Upgrade] {0}, {1}, {2}, {3}, {4}",
                info.apkUrl(), info.patchUrl(), info.gameBoxUpgrade(),
                info.gameBoxButtonVisibility(), info.wapUrl());

        Dialog dialog;
        // Dialogs are attached to the activity currently on top, as reported by SdkProvider, not
        // to a caller-supplied context.
        Activity topActivity = SdkProvider.getInstance().currentActivity();
        // The flags are tested in a fixed priority; if more than one is set, a package upgrade
        // wins over wap, and wap wins over box.
        if (info.isApkUpgrade()) {
            dialog = new ApkUpgradeDialog(topActivity, info);
        } else if (info.isWapUpgrade()) {
            dialog = new WapUpgradeDialog(topActivity, info);
        } else if (info.isBoxUpgrade()) {
            dialog = new BoxUpgradeDialog(topActivity, info);
        } else {
            // When no upgrade type matches, the user sees a single-button confirmation titled with
            // the unknown-error string, and confirming only dismisses it.
            dialog = createConfirmDialog(topActivity);
        }
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    private static Dialog createConfirmDialog(Activity activity) {
        return new ConfirmDialog(activity,
                new AbsDialog.Builder().title(Res.string
                        ("m4399_ope_upd_check_error_unknown"))
                        .positiveButton(Res.string("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
        );
    }

    /**
     * Prompt that sends the user to the game box to upgrade, and the base that WapUpgradeDialog
     * extends. For a compelled upgrade it offers only the positive button and turns back presses
     * into a double-press exit.
     */
    static class BoxUpgradeDialog extends AbsDialog {

        /**
         * Window in milliseconds within which a second back press on a compelled prompt quits the
         * app.
         */
        private static final long DOUBLE_BACK_INTERVAL_MS = 2000;
        GameUpgradeInfo info;
        /**
         * Starts at 0, so the first back press is always far outside the window and only shows the
         * hint.
         */
        private long lastBackPressTime = 0;

        public BoxUpgradeDialog(@NonNull Activity activity, GameUpgradeInfo
                info) {
            // The cancelable flag is passed to the builder and set again in initViews, keeping a
            // compelled prompt from being cancelled by back.
            super(activity,
                    new Builder().layout(Res.layout
                            ("m4399_ope_upgrade_dialog_redirect"))
                            .width(Res.dimen("m4399_dialog_width_medium"))
                            // Not cancelable when it's forced upgrade
                            .cancelable(!info.isCompel()));
            this.info = info;
            // The owner activity is what the positive-button handlers launch the game box or the
            // update page from.
            setOwnerActivity(activity);
        }

        @Override
        protected void initViews() {
            setCancelable(!info.isCompel());
            // Touching outside never closes the prompt, even when it is cancelable.
            setCanceledOnTouchOutside(false);

            setTitle(Res.getString(Res.string("m4399_ope_upd_title"),
                    info.apkVersionName()));

            // The positive button container is always inflated; the negative button and its
            // divider are added only when the user may postpone.
            inflateStub(Res.id("m4399_id_stub_positive_container"));

            if (!info.isCompel()) {
                inflateStub(Res.id("m4399_id_stub_negative_container"));
                inflateStub(Res.id("m4399_id_stub_vertical_divider"));

                // findViewById for the negative text works only after the stubs above have been
                // inflated.
                TextView negativeView = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
                negativeView.setText(Res.string("m4399_ope_upd_action_next_time"));
                negativeView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The dialog closes before the report, so a reporting failure cannot keep
                        // it open.
                        dismiss();
                        try {
                            // isBoxUpgrade picks the pop type so that WapUpgradeDialog, which
                            // inherits this handler, reports itself as wap. Because this branch
                            // runs only when not compelled, function_state always resolves to the
                            // not-update string here.
                            EventReporter.report(265,
                                    new JSONObject()
                                            .put("pop_type", Res.getString(
                                                    info
                                                            .isBoxUpgrade() ?
                                                            Res
                                                                    .string
                                                                            ("m4399_ope_report_udp_type_box") :
                                                            Res.string("m4399_ope_report_udp_type_wap")))
                                            .put("function_state", Res.getString(
                                                    Res
                                                            .string
                                                                    (info.isCompel() ?
                                                                            "m4399_ope_report_udp_function_update" :
                                                                            "m4399_ope_report_udp_function_not_update")))
                                            .put("elements_name", Res.getString(
                                                    Res
                                                            .string
                                                                    ("m4399_ope_report_udp_element_next_time")))
                                            .toString());
                        } catch (Throwable e) {
                            // JSONObject.put throws a checked JSONException; reporting errors are
                            // only logged so the click still completes.
                            AlLog.e(e, " exception: %s", e.getMessage());
                        }
                    }
                });

            } else {
                // With no negative button, the positive button takes the single-button background
                // so it fills the bottom alone.
                findViewById(Res.id("m4399_id_tv_positive")).setBackgroundResource(Res
                        .drawable("m4399_ope_support_dialog_btn_single_bg"));
            }

            // Called last so subclasses overriding bindPositiveButton act on the already inflated
            // positive view.
            bindPositiveButton();
        }

        @Override
        protected void initData() {
            bindMessage();

            // Bytes become megabytes with one decimal, e.g. 15,728,640 / 1,048,576 = 15.0, shown
            // as "15.0M" (the decimal separator follows the default locale).
            float apkSizeMB = info.apkSizeByte() / 1048576f;
            String size = String.format(Locale.getDefault(), "%.1fM",
                    apkSizeMB);
            TextView stateView = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));
            stateView.setVisibility(View.VISIBLE);
            int primaryColor = Res
                    .getColor(Res.color("m4399_ope_color_primary"));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(primaryColor);
            // spanFormat places the size into the size template and colours just that inserted
            // text with the primary colour.
            stateView.setText(AlText.spanFormat(
                    Res.string
                            ("m4399_ope_upd_fmt_apk_size"),
                    new Pair<Object, CharacterStyle[]>(size,
                            new CharacterStyle[]{colorSpan}))
            );
        }

        protected void bindMessage() {
            // convert "\r\n" line breaks to HTML line breaks.
            TextView changelogView = (TextView) findViewById(Res.id("m4399_ope_upd_tv_message"));
            String message = info.upgradeMsg();
            // Html.fromHtml treats raw line breaks as whitespace, so they must become br tags to
            // survive rendering.
            message = message.replaceAll("\r\n", "<br/>");
            changelogView.setText(Html.fromHtml(message));

            TextView updateTime = (TextView) findViewById(Res.id("m4399_ope_upd_tv_time"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // dateline() is used as milliseconds since the epoch and formatted in the device's
            // default time zone.
            String dateFormatted = format.format(new Date(info.dateline()));
            updateTime.setText(Res.getString
                    (Res.string("m4399_ope_upd_time"), dateFormatted));
        }

        /**
         * Default positive action: open the game box, tagged with the trace string, and report the
         * use-box click; WapUpgradeDialog replaces this.
         */
        protected void bindPositiveButton
                () {
            TextView positiveView = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
            positiveView.setText(Res.string("m4399_ope_upd_check_external_update"));
            positiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace code 0 marks the box path; the wap subclass uses 2 when it also falls
                    // back to the box.
                    UpgradeTrace.report(0);
                    new GameBoxLauncher().builder().params(new PostParams()
                            .put(Res
                                    .getString
                                            (Res
                                                    .string
                                                            ("m4399_ope_upd_check_external_update_trace")))).launch
                            (getOwnerActivity());
                    try {
                        EventReporter.report(265, new
                                JSONObject().put("pop_type",
                                Res.getString(Res.string
                                        ("m4399_ope_report_udp_type_box")))
                                .put("function_state", Res.getString(
                                        Res.string
                                                (info.isCompel() ?
                                                        "m4399_ope_report_udp_function_update" :
                                                        "m4399_ope_report_udp_function_not_update")
                                ))
                                .put("elements_name", Res.getString(Res.string
                                        ("m4399_ope_report_udp_element_use_box")))
                                .toString());
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s",
                                e.getMessage());
                    }
                }
            });
        }

        @Override
        public void onBackPressed() {
            if (info.isCompel()) {
                long backTime = System.currentTimeMillis();
                // Example: a press at 10,000 ms then 11,500 ms differs by 1,500 < 2,000, so the
                // app quits; a second press at 12,500 ms differs by 2,500, so it only restarts the
                // window and shows the hint again.
                if (backTime - lastBackPressTime < DOUBLE_BACK_INTERVAL_MS) {
                    dismiss();
                    // The current top activity is passed to forceQuit, which may differ from the
                    // owner activity of this dialog.
                    App.forceQuit(SdkProvider.getInstance()
                            .currentActivity());
                    return;
                }

                lastBackPressTime = backTime;
                ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));

            } else {
                // When not compelled, the default back handling applies, which cancels the dialog
                // since it was made cancelable.
                super.onBackPressed();
            }
        }

        @Override
        public void show() {
            // The dialog is shown before reporting, so a reporting failure never prevents display.
            super.show();
            boolean wapUpgrading = info.isWapUpgrade();
            try {
                // A wap prompt skips the box display report because WapUpgradeDialog.show sends
                // its own wap-typed one after calling this, which avoids a double report.
                if (!wapUpgrading) {
                    EventReporter.report(264, new
                            JSONObject().put("pop_type",
                            Res.getString(Res.string
                                    ("m4399_ope_report_udp_type_box")))
                            .put("function_state", Res.getString(
                                    Res.string
                                            (info.isCompel() ?
                                                    "m4399_ope_report_udp_function_update" :
                                                    "m4399_ope_report_udp_function_not_update")
                            ))
                            .toString());

                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }

    /**
     * Same layout, buttons and back handling as the box prompt, but the positive button opens the
     * wap update page when a URL is given.
     */
    static class WapUpgradeDialog extends BoxUpgradeDialog {

        public WapUpgradeDialog(@NonNull Activity activity, GameUpgradeInfo
                info) {
            super(activity, info);
        }

        @Override
        protected void bindPositiveButton() {
            TextView positiveView = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
            positiveView.setText(Res.string("m4399_ope_upd_check_external_update"));
            positiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null wap URL falls back to the game box with trace code 2;
                    // otherwise the page opens full screen inside OperateActivity, titled with the
                    // new version name.
                    if (TextUtils.isEmpty(info.wapUrl())) {
                        UpgradeTrace.report(2);
                        new GameBoxLauncher().builder().params(new PostParams()
                                .put(Res
                                        .getString
                                                (Res
                                                        .string
                                                                ("m4399_ope_upd_check_external_update_trace"))))
                                .launch(getOwnerActivity());

                    } else {
                        // Launch the update page.
                        UpgradeTrace.reportWap();
                        HtmlFragment.Creator().clazz
                                (HtmlFullScreenFragment.class).title(Res.getString
                                (
                                        Res.string("m4399_ope_upd_title"),
                                        info.apkVersionName())).url(info
                                .wapUrl())
                                .start(getOwnerActivity(),
                                        OperateActivity.class);
                    }

                    // The click report is sent for both branches above, always as the wap type
                    // with the go-to-update element.
                    try {
                        EventReporter.report(265, new
                                JSONObject().put("pop_type",
                                Res.getString(
                                        Res.string
                                                ("m4399_ope_report_udp_type_wap")))
                                .put("function_state", Res.getString(
                                        Res.string
                                                (info.isCompel() ?
                                                        "m4399_ope_report_udp_function_update" :
                                                        "m4399_ope_report_udp_function_not_update")
                                ))
                                .put("elements_name", Res.getString(Res.string
                                        ("m4399_ope_report_udp_element_goto_update")))
                                .toString());
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        }

        @Override
        public void show() {
            // The inherited show skips its box report for wap upgrades, so this is the only
            // display event sent for this prompt.
            super.show();
            try {
                EventReporter.report(264,
                        new JSONObject().put("pop_type",
                                Res.getString(Res.string("m4399_ope_report_udp_type_wap")))
                                .put("function_state", Res.getString(
                                        Res.string
                                                (info.isCompel() ?
                                                        "m4399_ope_report_udp_function_update" :
                                                        "m4399_ope_report_udp_function_not_update")))
                                .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }
}
