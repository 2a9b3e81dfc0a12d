/*
 * Shows a one-button confirm dialog from a server JSON reply, but only when the reply's code is
 * 10225 and result.type is 3. The message comes from config.content and the button from the first
 * entry of config.buttons. Pressing the button with func exit_popup closes the dialog and logs out
 * the current user if one is valid.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

public class ExitPopup {
    private static final int EXIT_POPUP_CODE = 10225;

    public static void showExitPopup(JSONObject json) {
        // Any other reply code returns at once, showing nothing.
        if (json.optInt("code") != EXIT_POPUP_CODE) {
            return;
        }
        JSONObject result = json.optJSONObject("result");
        if (result == null || result.optInt("type") != 3) {
            return;
        }

        final JSONObject config = result.optJSONObject("config");
        final FunctionInfo button = new FunctionInfo().parse(config.optJSONArray("buttons").optJSONObject(0));
        new ConfirmDialog(SdkProvider.instance().getActivity(),
                new AbsDialog.Builder()
                .positiveButton(button.getName(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the exit_popup func reacts; any other func leaves the dialog open.
                        if (button.getFunc().equals("exit_popup")) {
                            dialog.dismiss();
                            if (SdkProvider.instance().isUserValid()) {
                                // 注销账号
                                OperateCenter.getInstance().logout();
                            }
                        }
                    }
                }), config.optString("content")
        ).show();
    }
}
