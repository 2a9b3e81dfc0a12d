/*
 * Handles the game's quit request with a non-cancelable confirm dialog. Its two buttons dismiss it
 * and report false (stay) or true (quit) to the listener. Right after showing the dialog, it posts
 * a request for an exit popup. The popup appears only on a successful answer, whatever the player
 * picks. The IOperate entry and the static exit take the same path.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ExitPopup;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * The builtin quit prompt: asks the player to confirm leaving the game, and shows the server's
 * exit popup over it when the server has one for this user.
 */
public class QuitGame implements IOperate {
    static final String EXIT_POPUP_URL = "https://api.example/openapiv2/exit-popup.html";

    public QuitGame() {
    }

    @Override
    public void shouldQuitGame(Activity activity, OperateCenter.OnQuitGameListener listener) {
        exit(activity, listener);
    }

    /**
     * The listener is called once per button press; the builder marks the dialog not cancelable,
     * so it is meant to close only through a button.
     */
    public static void exit(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_quit_title"))
                .cancelable(false)
                .negativeButton(Res.string("m4399_ope_quit_action_stay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onQuitGame(false);
                    }
                })
                .positiveButton(Res.string("m4399_ope_quit_action_quit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onQuitGame(true);
                    }
                }), Res.getString(Res.string("m4399_ope_quit_message"))).show();

        // Sent after show, so the popup request runs while the confirm dialog is already up.
        requestExitPopup();
    }

    private static void requestExitPopup() {
        SdkProvider provider = SdkProvider.instance();
        ChainedMap<String, String> params = provider.commonParams();
        // uid and state are added only for a valid user; otherwise the server gets the common
        // params alone.
        if (provider.isUserValid()) {
            params.chain("uid", provider.user().uid).chain("state", provider.user().state);
        }
        Request.post().api(EXIT_POPUP_URL).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // A failed request shows nothing, leaving only the confirm dialog.
                if (result.success()) {
                    ExitPopup.showExitPopup(result.data().json());
                }
            }
        });
    }
}
