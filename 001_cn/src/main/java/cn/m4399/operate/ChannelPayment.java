/*
 * Drives one payment for a fixed channel id. pay posts the order with the user's credentials and
 * order fields, and goes through OrderCaptchaDialog when the server asks for one. queryStatus then
 * reports processing and starts a PayStatusTask that polls the status URL. On the success path the
 * callback is called twice: first with the processing result, then with the final status. A
 * captcha that is not passed, or a failed post, calls it once with a null pay id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptchaDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * Pays an order through one channel on the pay server: posts the order (through the captcha dialog
 * when the server asks for one), then polls the order status with the channel's status parser.
 * The listener hears code 2 (processing) with the pay id once the order is posted, then the final
 * status; a post that fails ends with its failure and no pay id.
 */
public class ChannelPayment {
    /* The server's answer to an order post when a captcha must be passed first. */
    static final int CODE_CAPTCHA_REQUIRED = 10010;

    /**
     * Fixed at construction; it is posted as channel_id and also selects the status parser.
     */
    private final String channelId;

    ChannelPayment(String channelId) {
        this.channelId = channelId;
    }

    public static ChannelPayment create(String channelId) {
        return new ChannelPayment(channelId);
    }

    public void pay(final Activity activity, final ChannelRequest req, final AlListener<ChannelResult> cb) {
        // The user is read once per pay call, and its uid is reused for the status query.
        final UserModel user = SdkProvider.instance().userModel();
        OperateCenter center = OperateCenter.getInstance();
        Request.post().api(ApiUrls.orderApi).loggable(OperateRuntime.logger)
                .body("uid", user.uid)
                .body("token", user.accessToken)
                .body("game_key", center.getConfig() == null ? "" : center.getConfig().getGameKey())
                .body("channel_id", channelId)
                .body("money", String.valueOf(req.order.money()))
                .body("mark", req.order.mark())
                .body("commodity", req.order.commodity() == null ? "" : req.order.commodity())
                .body("time", String.valueOf(System.currentTimeMillis()))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // The captcha code is checked before success, so it is honoured whatever
                        // result.success() says.
                        if (result.code() == CODE_CAPTCHA_REQUIRED) {
                            new OrderCaptchaDialog(activity, new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> verified) {
                                    if (verified.success()) {
                                        // After a passed captcha the whole pay call is repeated
                                        // with the same request and callback. The server can ask
                                        // for another captcha at that point.
                                        pay(activity, req, cb);
                                    } else {
                                        // A captcha that is not passed ends the payment with the
                                        // dialog's result and no pay id.
                                        cb.onFinished(new AlResult<>(verified, new ChannelResult(null, req)));
                                    }
                                }
                            }).show();
                            // Returning here keeps the order result below from being handled on
                            // the captcha path.
                            return;
                        }
                        // A missing body or result object gives an empty pay id.
                        JSONObject json = result.data() == null ? null : result.data().json().optJSONObject("result");
                        String payId = json == null ? "" : json.optString("pay_id");
                        // An empty pay id counts as failure even when the request succeeded; the
                        // request's code and message are kept.
                        if (!result.success() || payId.isEmpty()) {
                            cb.onFinished(new AlResult<>(result.code(), false, result.message(), new ChannelResult(null, req)));
                            return;
                        }
                        queryStatus(payId, user.uid, req, cb);
                    }
                });
    }

    private void queryStatus(final String payId, String uid, final ChannelRequest req, final AlListener<ChannelResult> cb) {
        // Processing is reported before polling starts, so the caller gets the pay id at once.
        cb.onFinished(new AlResult<>(PayStatusParser.PROCESSING_RESULT, new ChannelResult(payId, req)));
        // The status URL carries pay_id and uid as query parameters, for example
        // pay-status.html?pay_id=p&uid=u.
        String api = Uri.parse(ApiUrls.orderStatusApi).buildUpon()
                .appendQueryParameter("pay_id", payId)
                .appendQueryParameter("uid", uid)
                .build().toString();
        new PayStatusTask(api, PayStatusFactory.getStatusParser(channelId), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // The polling result is wrapped again with the same pay id and request.
                cb.onFinished(new AlResult<>(result, new ChannelResult(payId, req)));
            }
        }).start();
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelPayment{channelId='" + channelId + "'}";
    }
}
