/*
 * Offers user info and leaderboard calls through one shared instance, each guarded by
 * checkPrecondition before any work. The chart calls pass the caller's listener straight to one
 * ChartClient. getUserInfo answers synchronously from the cached user model. The value each method
 * passes to checkPrecondition is exactly what its listener receives on failure: an empty list,
 * false, or a blank PtUser.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

public class OperateApi {
    private static final OperateApi instance = new OperateApi();
    /**
     * The singleton owns this one client, so all chart calls share it.
     */
    private final ChartClient chart = new ChartClient();

    private OperateApi() {
    }

    public static OperateApi getInstance() {
        return instance;
    }

    @Deprecated
    public void getUserInfo(OpeDataListener<PtUser> listener) {
        final PtUser info = new PtUser();

        if (!checkPrecondition(listener, info)) return;

        SdkConfig.AvatarRule cdn = SdkProvider.getInstance().getConfig().avatarRule;

        UserModel user = SdkProvider.getInstance().getUser();

        // String.replace swaps every literal occurrence. For example, with from "A" and to "B",
        // the avatar path "p/A/x" becomes "p/B/x".
        String avatar = user.avatar.replace(cdn.from, cdn.to);
        String uName = user.nick;

        // Success returns code 0 with a fresh PtUser built from uid, nick and the rewritten
        // avatar; the blank info object is used only for failures.
        listener.onFinished(0, "success",
                new PtUser(user.uid, uName, avatar));
    }

    public void getChartDescriptors(OpeDataListener<List<ChartDescriptor>> listener) {
        if (checkPrecondition(listener, new ArrayList<ChartDescriptor>()))
            chart.getDescriptors(listener);
    }

    public void uploadScore(String game, int season, String nick, String ip, String tag,
                            float score, OpeDataListener<Boolean> listener) {
        if (checkPrecondition(listener, false))
            chart.uploadScore(game, season, nick, ip, tag, score, listener);
    }

    public void getChartItems(String game, int season, String nick, int start, int count,
                              OpeDataListener<List<ChartItem>> listener) {
        if (checkPrecondition(listener, new ArrayList<ChartItem>()))
            chart.getItems(game, season, nick, start, count, listener);
    }

    public void getChartRankItems(String game, int tag, int start, int count,
                                  OpeDataListener<List<ChartItem>> listener) {
        if (checkPrecondition(listener, new ArrayList<ChartItem>()))
            chart.getRankItems(game, tag, start, count, listener);
    }

    /**
     * Failures pass the caller's data instead of null. Order: listener present, initialized, args
     * non-empty, CryptoHelper ready, user valid. Each failure uses code 3.
     */
    private <T> boolean checkPrecondition(OpeDataListener<T> listener, T data, String... args) {
        if (listener == null) {
            Log.e(SdkProvider.TAG, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!InitManager.isInitialized()) {
            listener.onFinished(3,
                    SdkProvider.TAG + " not initialized", data);
            return false;
        }

        // No method in this class passes string args, so this loop never runs for the calls shown.
        if (args != null && args.length > 0) {
            for (String arg : args) {
                if (TextUtils.isEmpty(arg)) {
                    listener.onFinished(3,
                            Res.getString(Res.string("m4399_ope_main_empty_no_inited")), data);
                    return false;
                }
            }
        }

        if (!CryptoHelper.instance.isReady()) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_not_init")), data);
            return false;
        }

        if (!SdkProvider.getInstance().isUserValid()) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_user_invalid")), data);
            return false;
        }

        return true;
    }
}
