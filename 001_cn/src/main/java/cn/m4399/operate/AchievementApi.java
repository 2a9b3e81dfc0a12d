/*
 * Exposes achievement operations through one shared instance. Each public call runs checkReady
 * first. It then packs server, role, achievement and step into a JSON object under "rawData", adds
 * the endpoint under the post_url key, and hands the map to a loader. Initialize, progress, reach,
 * isAchieved and queryAchievements use the AchievementListTask field, and fetchAchievements uses
 * the AchievementListLoader field. Readiness also depends on SDK initialization, CryptoHelper
 * state (prepared through setAccount) and a valid user. Failures reach the listener as code 3
 * rather than being thrown.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就系统 API 对外层
 */
public class AchievementApi {
    /**
     * Map key that every request method fills with its endpoint URL before handing the params to a
     * loader.
     */
    private static final String POST_URL_KEY = "post_url";

    /**
     * Eager singleton, so the two loader fields below are shared by every caller.
     */
    private static final AchievementApi INSTANCE = new AchievementApi();
    private final AchievementListLoader listClient = new AchievementListLoader();
    private final AchievementListTask client = new AchievementListTask();

    private AchievementApi() {
    }

    public static AchievementApi getInstance() {
        return INSTANCE;
    }

    public void setAccount(String account) {
        // checkReady later asks CryptoHelper.isReady, so requests made before the helper is
        // prepared for an account can be rejected with code 3.
        CryptoHelper.instance.setup(account);
    }

    public void initialize(final String serverId, String roleId, final OpeDataListener<Void> listener) {

        if (!checkReady(listener, serverId, roleId)) return;

        // Initialization carries no achievement, so the id is "" and the step is 0. postInitialize
        // then runs checkReady again with no args before posting.
        final ChainedMap<String, Object> params = buildParams(serverId, roleId, "", 0);
        postInitialize(params, listener);
    }

    /**
     * 增加成就进度
     *
     * @param serverId      服务器编号
     * @param roleId        角色编号
     * @param achievementId 成就编号
     * @param step          步骤
     * @param dataListener  回调函数
     */
    public void growSteps(final String serverId, String roleId, String achievementId,
                          int step, final OpeDataListener<Void> dataListener) {

        // Only serverId and roleId must be non-empty here; achievementId is not checked.
        if (!checkReady(dataListener, serverId, roleId)) return;

        final ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, step)
                .chain(POST_URL_KEY, "https://archive.sdk.example/achievement/grow-steps");
        client.submitSteps(params, dataListener);
    }

    /**
     * 设置成就进度
     *
     * @param serverId      服务器编号
     * @param roleId        角色编号
     * @param achievementId 成就编号
     * @param step          步骤
     * @param dataListener  回调函数
     */
    public void makeSteps(final String serverId, final String roleId, final String achievementId,
                          final int step, final OpeDataListener<Void> dataListener) {
        // All three ids must be non-empty. For example, an empty achievementId reports code 3 with
        // the empty-argument message, and no request is built.
        if (!checkReady(dataListener, serverId, roleId, achievementId)) return;

        final ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, step)
                .chain(POST_URL_KEY, "https://archive.sdk.example/achievement/make-steps");
        client.submitSteps(params, dataListener);
    }


    /**
     * 按服务器、角色及当前用户查询是否达成
     *
     * @param serverId 服务器编号
     * @param roleId   角色编号
     * @return 是否达成
     */
    public boolean isAchieved(String serverId, String roleId) {
        // This method has no caller callback, so a no-op listener exists only to pass checkReady's
        // non-null rule. Any failure message sent to it is dropped, and the method returns false.
        final OpeDataListener<?> dataListener = new OpeDataListener<Response>() {
            @Override
            public void onFinished(int code, @Nullable String msg, @Nullable Response data) {
            }
        };

        if (!checkReady(dataListener, serverId, roleId)) return false;

        String uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        // The key joins server, role and uid with "|" as AchievementListTask.buildKey does, e.g.
        // "s1", "r2", "u3" give "s1|r2|u3".
        String key = serverId + "|" + roleId + "|" + uid;
        // The result comes back synchronously from whatever the task holds for that key.
        return client.isAchieved(key);
    }

    /**
     * 达成成就
     *
     * @param serverId      服务器编号
     * @param roleId        角色编号
     * @param achievementId 成就编号
     * @param step          步骤
     * @param dataListener  回调函数
     */
    public void reachAchievement(String serverId, String roleId, String achievementId, int step,
                                 final OpeDataListener<Void> dataListener) {

        if (!checkReady(dataListener, serverId, roleId, achievementId)) return;

        final ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, step)
                .chain(POST_URL_KEY, "https://archive.sdk.example/achievement/reach");
        client.submitSteps(params, dataListener);
    }

    public void fetchAchievements(ChainedMap<String, Object> params,
                                  final OpeDataListener<List<AchievementDetail>> dataListener) {

        // Only the listener, init, crypto and user checks apply here because no args are passed.
        // The caller supplies the whole map, and any post_url entry it holds is overwritten.
        if (!checkReady(dataListener)) return;

        params.put(POST_URL_KEY, "https://archive.sdk.example/achievement/list");
        listClient.get(params, dataListener);
    }

    /**
     * 请求成就列表
     *
     * @param serverId 服务器编号
     * @param roleId   角色编号
     */
    public void queryAchievements(String serverId, String roleId,
                                  final OpeDataListener<List<AchievementDetail>> dataListener) {

        if (!checkReady(dataListener, serverId, roleId)) return;

        final ChainedMap<String, Object> params = buildParams(serverId, roleId, "", 0);
        params.put(POST_URL_KEY, "https://archive.sdk.example/achievement/list");
        client.get(params, dataListener);
    }

    private void postInitialize(final ChainedMap<String, Object> params, final OpeDataListener<Void> dataListener) {

        // The second check passes no args, so only listener, init, crypto and user state are
        // checked again.
        if (!checkReady(dataListener)) return;

        params.put(POST_URL_KEY, "https://archive.sdk.example/achievement/initialize");
        client.submitInitialize(params, dataListener);
    }

    private ChainedMap<String, Object> buildParams(String serverId, String roleId,
                                                   String achievementId, int step) {
        final ChainedMap<String, Object> params = new ChainedMap<>();
        // The keys are non-null constants and the values are Strings or an int, so put does not
        // throw here. The catch only satisfies the checked exception, and if it did fire, params
        // would lack rawData.
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("achievement_id", achievementId)
                    .put("step", step);
            params.put("rawData", jsonObject);
        } catch (JSONException ignored) {
        }
        return params;
    }

    /**
     * Checks run in order: listener present, SDK initialized, every arg non-empty, CryptoHelper
     * ready, user valid. A null listener only logs; any other first failure reports code 3 with
     * null data. Either returns false.
     */
    private <T> boolean checkReady(OpeDataListener<T> dataListener, String... args) {
        if (dataListener == null) {
            Log.e(SdkProvider.TAG, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!InitManager.isInitialized()) {
            dataListener.onFinished(3, SdkProvider.TAG +
                    " not initialized", null);
            return false;
        }

        // An empty varargs array skips this loop, which is how fetchAchievements and
        // postInitialize avoid the id checks.
        if (args != null && args.length > 0) {
            for (String arg : args) {
                if (TextUtils.isEmpty(arg)) {
                    dataListener.onFinished(3, Res.getString(Res.string("m4399_ope_main_empty_no_inited")), null);
                    return false;
                }
            }
        }

        if (!CryptoHelper.instance.isReady()) {
            dataListener.onFinished(3, Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return false;
        }

        if (!SdkProvider.getInstance().isUserValid()) {
            dataListener.onFinished(3, Res.getString(Res.string("m4399_ope_user_invalid")), null);
            return false;
        }

        return true;
    }
}
