/*
 * Runs as an invisible fragment that hands the user over to the game box app's router. The router
 * opens the game's detail page there, with the user and client identity passed as extras. When
 * that app returns, onActivityResult decides whether the user commented, reports it through
 * commentResultListener (installed by CommentDialog) and closes. Box versions at or above
 * GAME_BOX_MIN_VERSION are asked through the server check, while older ones count as commented. If
 * the intent is not supported, the fragment closes and offers to install the box app.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.GameBoxInstallDialog;
import cn.m4399.operate.PostParams;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

/**
 * Rate fragment used for prompting user to comment.
 */
public class CommentFragment extends OperateFragment {
    /**
     * Compared part by part as numbers (compareVersions).
     */
    private static final String GAME_BOX_MIN_VERSION = "6.7.0.0";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hand-off starts as soon as the fragment is created, since it never shows a view.
        openGameBoxRouter();
    }

    private void openGameBoxRouter() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        SdkProvider sp = SdkProvider.instance();
        // Without a config or game, no intent is sent.
        if (sp.config() != null && sp.config().game != null) {
            intent.putExtra("routerUrl", "gamedetail/activity");
            intent.putExtra("game_id", sp.config().game.id);
            intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
            intent.putExtra("uid", sp.user().uid);
            intent.putExtra("client_id", sp.config().client.id);
            intent.putExtra("access_token", sp.user().accessToken);
            intent.putExtra("device_id", sp.deviceId());

            // The trace extra is added only when the intent is supported, just before it is
            // started.
            if (AlChecker.isIntentSupported(intent)) {
                PostParams ext = new PostParams().trace(getString(Res.string("m4399_ope_comment_trace")));
                intent.putExtra("intent_external_trace", ext.build());
                AlLog.d(
                        "Use GameBox Intent, action=[%s], extra=[%s]",
                        intent.getAction(), intent.getExtras());
                // The request code is not checked in onActivityResult, and neither is the result
                // code.
                startActivityForResult(intent, 0);
            } else {
                // Closes first, then shows the install offer on the SDK's current activity.
                close();
                GameBoxInstallDialog gameBoxInstallDialog = new GameBoxInstallDialog();
                gameBoxInstallDialog.show(SdkProvider.instance().activity(),
                        Res.getString(Res.string("m4399_ope_game_box_down_msg_ask")), false,
                        Res.string("m4399_ope_comment_trace"));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean recentGameBox = compareVersions(App.gameBoxVersionName(), GAME_BOX_MIN_VERSION) >= 0;
        if (recentGameBox) {
            SdkProvider.instance().commentController.checkCommentState(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // Turns the server check into OK when the user has commented and BAD
                    // otherwise, for the dialog's listener.
                    SdkProvider.instance().commentResultListener.onFinished(result.success() ? AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            // Older box versions are not checked, so the dialog treats the visit as a comment.
            SdkProvider.instance().commentResultListener.onFinished(AlResult.OK);
        }
        // Runs right after the check is sent, so the fragment is gone before the answer arrives.
        close();
    }

    @Override
    protected int getLayoutId() {
        // Prevent from showing.
        return 0;
    }

    @Override
    protected void initView() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Do nothing, prevent from showing.
        return null;
    }

    /**
     * Compares dot-separated versions part by part as numbers (the leading digits of each part;
     * a missing part counts as 0), so "10.0" is above "6.7.0.0".
     */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Each part is a non-negative value of at most 18 digits, so the difference cannot
            // overflow a long.
            long d = number(i < x.length ? x[i] : "") - number(i < y.length ? y[i] : "");
            if (d != 0) {
                return d > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        int n = 0;
        // Reads at most 18 leading digits, which always fit in a long. "7b" gives 7, and a part
        // with no leading digit, such as "beta", gives 0.
        while (n < part.length() && n < 18 && Character.isDigit(part.charAt(n))) {
            n++;
        }
        return n == 0 ? 0 : Long.parseLong(part.substring(0, n));
    }
}
