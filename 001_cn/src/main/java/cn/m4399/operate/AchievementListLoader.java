/*
 * Loads the achievement list by merging the caller's params into one rawData object, then
 * encrypting it and posting it to the URL the params carry. TimedDataAsync decides when load runs,
 * using the window set in the constructor. load reports every outcome through the DataListener,
 * with code 0 on success.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The achievement list for the caller's own params (AchievementApi.fetchAchievements), cached for
 * 30 s. The params' entries other than post_url go into the request body next to rawData's; no
 * initialize is needed first.
 */
public class AchievementListLoader extends TimedDataAsync<List<AchievementDetail>> {
    /**
     * Reused request builder: every load wraps its merged rawData into the body
     * AchievementListTask builds.
     */
    private final AchievementListTask body = new AchievementListTask();

    public AchievementListLoader() {
        // The cache lifetime in milliseconds: 30 * 1000 = 30000.
        super(30 * 1000L);
    }

    @Override
    protected void load(ChainedMap<String, Object> params, final DataListener<List<AchievementDetail>> listener) {
        try {
            // rawData is changed in place, so the caller's object ends up holding the merged keys.
            // If rawData is absent, the first put throws and the catch reports code 3.
            JSONObject rawData = params.optJSONObject("rawData");
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // post_url is only the target address and rawData is the container itself, so both
                // are left out. For params {post_url, rawData, game: g}, only game is copied.
                if (!"post_url".equals(entry.getKey()) && !"rawData".equals(entry.getKey())) {
                    rawData.put(entry.getKey(), entry.getValue());
                }
            }
            ChainedMap<String, Object> input = new ChainedMap<String, Object>().chain("rawData", rawData);
            Request.post()
                    .api(params.optString("post_url", ""))
                    .body(CryptoHelper.cipher.encrypt(body.buildRequestBody(input).toString()))
                    .execute(AchievementListResponse.class, new AlListener<AchievementListResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementListResponse> result) {
                            if (result.success()) {
                                // The server's 200 is mapped to 0 so that listeners see 0 for
                                // success; any other success code passes through unchanged.
                                listener.onFinished(result.code() == 200 ? 0 : result.code(),
                                        result.message(), result.data().achievements);
                                // The event is reported only after the listener has been handed
                                // the list.
                                EventReporter.report(151);
                            } else {
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception before the request is sent, such as a missing rawData or a failing
            // encryption, ends as code 3 with the decode-error text and no data.
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }
}
