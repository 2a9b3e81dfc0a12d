/*
 * Fetches payment tips from a server and keeps the parsed model so that later calls can read it as
 * formatted text or as a detail string. fetch first drops any cached model, then posts the channel
 * id and a status taken from the user's state. It stores the model only when the request succeeds.
 * Until then, and after clear, getTipsText and getDetail return null. PayTipsModel accepts a
 * response only when its "result" field is non-empty.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayTips {
    private static final String PAY_TIPS_URL = "https://pay.example/openapiv2/pay-tips.html";
    /**
     * Holds the last successfully fetched model, or null before any success, during a fetch and
     * after clear.
     */
    private PayTipsModel tips;

    public void clear() {
        tips = null;
    }

    /**
     * A single tip is returned as it is, without a number. Several tips are numbered from 1 and
     * joined with "<br>", so ["a","b"] gives "1、a<br>2、b". An empty array gives an empty string
     * rather than null.
     */
    public String getTipsText() {
        // Concatenate the pay tips.
        String payTips = null;

        if (tips != null && tips.tips != null) {
            // Serves both as the single-tip count and as the offset that turns the zero-based
            // index into a one-based number.
            final int max = 1;
            StringBuilder sb = new StringBuilder();
            JSONArray array = tips.tips;
            int len = array.length();
            if (len == max) {
                payTips = array.optString(0);
            } else {
                for (int i = 0; i < len; i++) {
                    if (i != 0) {
                        sb.append("<br>");
                    }
                    sb.append(i + max).append("、").append(array.optString(i));
                }
                payTips = sb.toString();
            }
        }

        return payTips;
    }

    public void fetch(final AlListener<PayTipsModel> listener) {
        // Clearing before the request makes reads during a pending or failed fetch return null
        // instead of stale tips.
        this.tips = null;
        final ResultDispatcher dispatcher = ResultDispatcher.instance();
        int status = dispatcher.user().state;
        // Values strictly between 3 and 11 are sent as 3.
        status = (status > 3 && status < 11) ? 3 : status;
        // Fetch tips from our server.
        Request.post().api(PAY_TIPS_URL).loggable(ResultDispatcher.logger)
                .body("channel_id", dispatcher.channel().id())
                .body("status", String.valueOf(status))
                .execute(PayTipsModel.class, new AlListener<PayTipsModel>() {
                    @Override
                    public void onFinished(AlResult<PayTipsModel> result) {
                        // Keep the result for later reads.
                        if (result.success()) {
                            tips = result.data();
                            // Success is reported with a fresh OK result that wraps the cached
                            // model. Failure passes the original result through, and tips stays
                            // null.
                            listener.onFinished(new AlResult<>(AlResult.OK, tips));
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
    }

    public String getDetail() {
        // optString yields "" when the key is missing, so an empty detail is turned into null
        // here.
        return tips == null || TextUtils.isEmpty(tips.detail) ? null : tips.detail;
    }

    /**
     * Response holding a detail text and a list of tips.
     */
    public static class PayTipsModel implements ResponseModel {
        String detail;
        JSONArray tips;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Acceptance depends only on the JSON body, not on httpStatus.
            return new JSONLint().notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            detail = json.optString("detail");
            // Null when "tips" is absent or is not an array, which getTipsText treats as having no
            // tips.
            tips = json.optJSONArray("tips");
        }

        @NonNull
        @Override
        public String toString() {
            return "UiModel{" +
                    "detail='" + detail + '\'' +
                    ", tips=" + tips +
                    '}';
        }
    }
}
