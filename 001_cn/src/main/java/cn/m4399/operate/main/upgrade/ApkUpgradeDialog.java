/*
 * Rebinds the positive button of the box upgrade dialog for in-game APK upgrades. A click reports
 * itself, disables the button, then either installs a file already prepared or downloads first. It
 * installs once the download ends with code 0 or -1. The state line shows the download percent,
 * then the install stage, then the final message.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.UpgradeTrace;
import cn.m4399.operate.support.Res;

/**
 * The upgrade dialog for an APK upgrade: the positive button downloads the new APK (or the patch)
 * in game, shows the progress in the state line, and installs it when the download is done.
 */
class ApkUpgradeDialog extends UpgradeDialogs.BoxUpgradeDialog {

    ApkUpgradeDialog(@NonNull Activity activity, GameUpgradeInfo info) {
        super(activity, info);
    }

    @Override
    protected void bindPositiveButton() {
        final TextView positiveView = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
        final TextView stateView = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));
        // Labelled install when a verified file is already there (its MD5 matched at parse or a
        // download finished), else download.
        positiveView.setText(info.havePreparedFile() ? Res.string("m4399_ope_upd_action_install")
                : Res.string("m4399_ope_upd_action_download"));
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported through UpgradeTrace before any work starts.
                UpgradeTrace.report(1);
                // Disabled so a second click cannot start a second download or install; it is
                // re-enabled on a download failure and when install reports back.
                positiveView.setEnabled(false);
                if (info.havePreparedFile()) {
                    install(positiveView, stateView);
                    return;
                }
                UpgradeManager.startGameUpgrade(info, new UpgradeProgress<Void>() {
                    @Override
                    public void onProgress(long... values) {
                        // Percent from position and total: 512 of 2048 bytes gives 25; the max
                        // keeps a total of 0 from dividing by zero.
                        stateView.setText(Res.getString(Res.string("m4399_ope_upd_fmt_downloading"),
                                values[0] * 100 / Math.max(values[1], 1)));
                    }

                    @Override
                    public void onFinished(int code, String message, Void result) {
                        stateView.setText(message);
                        // -1 means the file was already complete, so both codes go on to install;
                        // any other code re-enables the button for another try.
                        if (code == 0 || code == -1) {
                            install(positiveView, stateView);
                        } else {
                            positiveView.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private void install(final TextView positiveView, final TextView stateView) {
        UpgradeManager.upgradeInGame(info, new UpgradeProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                // Stage 4 shows merging; any other stage, such as 5 for the installer, shows
                // installing.
                stateView.setText(values[0] == 4 ? Res.string("m4399_ope_upd_state_merging")
                        : Res.string("m4399_ope_upd_state_installing"));
            }

            @Override
            public void onFinished(int code, String message, Void result) {
                stateView.setText(message);
                // Re-enabled so a failed install can be tried again.
                positiveView.setEnabled(true);
            }
        });
    }
}
