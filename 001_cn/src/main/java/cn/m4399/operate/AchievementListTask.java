/*
 * Keeps a player's achievement state in step with the server. submitAchievement registers the
 * current server, role and uid, and queryAchievementDetail and load (the list fetch) run only
 * after that has succeeded for the same key. Each request takes params' rawData, adds game and
 * account fields through buildRequestBody, encrypts the result and posts it. Listeners get code 0
 * for 200, and code 3 when encryption or JSON fails. load stores the list in cachedData, later
 * detail queries patch the matching entry in place, and a successful submit marks the list stale
 * so the next load fetches again.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementListTask extends TimedDataAsync<List<AchievementDetail>> {
    /**
     * Set on each successful submit and compared with lastFetchTime in isDataStale.
     */
    long lastSubmitTime;
    /**
     * Set when a list load succeeds.
     */
    long lastFetchTime;
    /**
     * Last successfully loaded list; detail queries write into its entries.
     */
    AchievementListResponse cachedData;

    /**
     * Key of the last successful submit, as built by buildKey. It starts as "", which isInitKey
     * never matches, so query and load fail with the not-init message until a submit succeeds.
     */
    String initKey = "";

    public AchievementListTask() {
        // Cache lifetime handed to TimedDataAsync: 30 * 1000 = 30000.
        super(30 * 1000L);
    }

    @Override
    protected boolean isDataStale() {
        // A submit after the last fetch forces a reload even inside the timed window; for example,
        // a fetch at t=1000 and a submit at t=5000 make the data stale at once.
        return lastFetchTime < lastSubmitTime || super.isDataStale();
    }

    public void submitAchievement(final ChainedMap<String, Object> params, final DataListener<Void> listener) {
        // Submitting the same server/role/uid again answers with code 0 and the
        // already-initialized text, without sending a request.
        if (isInitKey(buildKey(params))) {
            listener.onFinished(0, Res.getString(Res.string("m4399_ope_achievement_success_init")), null);
            return;
        }
        // rawData is captured here so the callback can report it.
        final JSONObject rawData = params.optJSONObject("rawData");
        try {
            Request.post()
                    .api(params.optString("post_url", ""))
                    .body(CryptoHelper.cipher.encrypt(buildRequestBody(params).toString()))
                    .execute(new AlListener<Response>() {
                        @Override
                        public void onFinished(AlResult<Response> result) {
                            if (result.success()) {
                                // The key is stored on any successful result, before the reply's
                                // JSON code is looked at.
                                initKey = buildKey(params);
                                lastSubmitTime = System.currentTimeMillis();
                                // Event 148 is reported for every successful reply except one
                                // whose JSON code is 126.
                                if (result.data().json().optInt("code") != 126) {
                                    EventReporter.reportWithData(148, rawData.toString());
                                }
                                // Code 200 becomes 0 for the listener; other codes from a
                                // successful result pass through unchanged.
                                listener.onFinished(result.code() == 200 ? 0 : result.code(),
                                        result.message(), null);
                            } else {
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            // Encryption or JSON errors while building the body surface as code 3 with the
            // decode-error text.
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    public void queryAchievementDetail(final ChainedMap<String, Object> params, final DataListener<Void> listener) {
        // Details may only be queried for the same server/role/uid that was submitted.
        if (!isInitKey(buildKey(params))) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }

        try {
            final JSONObject rawData = params.optJSONObject("rawData");
            final String achievementId = rawData.optString("achievement_id");
            Request.post()
                    .api((String) params.get("post_url"))
                    .body(CryptoHelper.cipher.encrypt(buildRequestBody(params).toString()))
                    .execute(AchievementDetailResponse.class, new AlListener<AchievementDetailResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementDetailResponse> result) {
                            if (result.success()) {
                                AchievementDetailResponse detailResponse = result.data();
                                // The cache is patched only when a list has been loaded and the
                                // reply carried both the rarity part and the personal part;
                                // otherwise only the listener is called.
                                if (cachedData != null && cachedData.achievements != null
                                        && detailResponse != null
                                        && detailResponse.personalAchieve != null
                                        && detailResponse.rarityStatistics != null) {
                                    EventReporter.reportWithData(149, rawData.toString());
                                    // Event 150 is also reported when the achieve time is set and
                                    // is not "0".
                                    if (!TextUtils.isEmpty(detailResponse.personalAchieve.achieveTime)
                                            && !"0".equals(detailResponse.personalAchieve.achieveTime)) {
                                        EventReporter.reportWithData(150, rawData.toString());
                                    }
                                    // Linear search by id in which only the first matching entry
                                    // is updated. The listener still gets null data, so callers
                                    // read the result from the cached list.
                                    for (int i = 0; i < cachedData.achievements.size(); i++) {
                                        AchievementDetail achievementDetail = cachedData.achievements.get(i);
                                        if (achievementDetail.id.equals(achievementId)) {
                                            achievementDetail.personalAchieve = detailResponse.personalAchieve;
                                            achievementDetail.rarityStatistics = detailResponse.rarityStatistics;
                                            break;
                                        }
                                    }
                                }
                                listener.onFinished(result.code() ==
                                        200 ? 0 : result.code(), result.message(), null);
                            } else {
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    @Override
    protected void load(final ChainedMap<String, Object> params, final DataListener<List<AchievementDetail>> listener) {
        // Same guard as the detail query: loading without a prior successful submit for this key
        // fails with code 3.
        if (!isInitKey(buildKey(params))) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }
        try {
            Request.post()
                    .api("https://archive.sdk-api.example/achievement/list")
                    .body(CryptoHelper.cipher.encrypt(buildRequestBody(params).toString()))
                    .execute(AchievementListResponse.class, new AlListener<AchievementListResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementListResponse> result) {
                            // Time and cache are updated only by a successful response.
                            if (result.success()) {
                                lastFetchTime = System.currentTimeMillis();
                                cachedData = result.data();
                                listener.onFinished(result.code() == 200 ? 0 : result.code(),
                                        result.message(), cachedData.achievements);
                                EventReporter.report(151);
                            } else {
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    /**
     * Initializing sends the same request as submitting.
     */
    public void submitInitialize(ChainedMap<String, Object> params, DataListener<Void> listener) { submitAchievement(params, listener); }

    /**
     * Step submission goes through the detail-query path, so it needs a prior initialize.
     */
    public void submitSteps(ChainedMap<String, Object> params, DataListener<Void> listener) { queryAchievementDetail(params, listener); }

    public boolean isAchieved(String key) { return isInitKey(key); }

    public boolean isInitKey(String key) {
        if (TextUtils.isEmpty(key)) {
            // An empty key is compared as server "0" and role "0" with the uid.
            key = "0|0|" + OperateCenter.getInstance().getCurrentAccount().getUid();
        }
        // Exact string match: "1|23|456" matches only a submit made with those three values.
        return initKey.equals(key);
    }

    /**
     * Puts the game key, certificate hash, app version, uid and state into the JSONObject that
     * params returns for rawData, and returns that object.
     */
    public JSONObject buildRequestBody(ChainedMap<String, Object> params) throws JSONException {
        return params.optJSONObject("rawData")
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState());
    }

    /**
     * Goes through buildRequestBody, so server_id and role_id come from rawData and uid comes from
     * the current account.
     */
    public String buildKey(ChainedMap<String, Object> params) {
        String key = "";
        try {
            JSONObject requestBody = buildRequestBody(params);
            // Fields are joined with "|"; server "1", role "23" and uid "456" give "1|23|456".
            key = requestBody.optString("server_id") + "|" + requestBody.optString("role_id")
                    + "|" + requestBody.optString("uid");
        } catch (JSONException ignore) {
        }
        // If buildRequestBody throws JSONException, the key stays "", which isInitKey then
        // replaces with the "0|0|uid" form.
        return key;
    }
}
