/*
 * Loads the user's coupon list and shows it as text in a single TextView. getView stores the token
 * and the two listeners, inflates the view with a loading message, and starts the first request.
 * refreshCouponView repeats that request with the stored token and rewrites the text from the
 * answer. format turns a parsed CouponList into one line per coupon.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.coupon.list.CouponList;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host's view of the user's coupons: the list from the coupon list endpoint, asked with the
 * token given to getView, and asked again by refreshCouponView. An answer with code 401 (token
 * no longer valid) goes to kickOut, one with 403 (verification needed) to verify.
 */
public class CouponView {
    static final String LIST_URL = "https://api.example/openapiv2/gbcoupon-list.html";
    static final int CODE_KICK_OUT = 401;
    static final int CODE_VERIFY = 403;
    /**
     * Null until getView has run; refreshCouponView does nothing before then.
     */
    private TextView view;
    private String token;
    private OpeResultListener kickOut;
    private OpeResultListener verify;

    public View getView(Activity activity, String token, OpeResultListener kickOut, OpeResultListener verify) {
        this.token = token;
        this.kickOut = kickOut;
        this.verify = verify;
        view = (TextView) activity.getLayoutInflater().inflate(Res.layout("m4399_ope_coupon_view"), null);
        view.setText(Res.string("m4399_ope_loading"));
        refreshCouponView();
        return view;
    }

    public void refreshCouponView() {
        if (view == null) {
            return;
        }
        HashMap<String, String> params = SdkProvider.getInstance().getCommonParams();
        // The stored token is sent as the "state" parameter, and a null token is sent as an empty
        // string.
        params.put("state", token == null ? "" : token);
        Request.post().api(LIST_URL).body(params).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                // A failed request, or an answer without a JSON body, shows the request's own
                // message.
                JSONObject root = result.success() ? result.data().json() : null;
                if (root == null) {
                    view.setText(result.message());
                    return;
                }
                int code = root.optInt("code");
                String message = root.optString("message");
                // The listeners are told first, and the text then falls through to show the
                // message, because 401 and 403 are not 200.
                if (code == CODE_KICK_OUT && kickOut != null) {
                    kickOut.onResult(code, message);
                } else if (code == CODE_VERIFY && verify != null) {
                    verify.onResult(code, message);
                }
                // Only code 200 with a "result" object gets parsed; any other answer shows the
                // server's message instead.
                if (code != 200 || root.optJSONObject("result") == null) {
                    view.setText(message);
                    return;
                }
                CouponList list = new CouponList();
                list.parseFrom(root.optJSONObject("result"));
                view.setText(format(list));
            }
        });
    }

    private static String format(CouponList list) {
        // An empty list shows a fixed empty-list text, and no title.
        if (list.items.isEmpty()) {
            return Res.getString(Res.string("m4399_ope_coupon_view_empty"));
        }
        // A null title is treated as empty.
        StringBuilder sb = new StringBuilder(list.title == null ? "" : list.title);
        for (CouponList.Item item : list.items) {
            // A newline goes before each item unless nothing precedes it, so with an empty title
            // the first item starts the text. Example: title "A" with two items gives three lines.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // The item's name, quota and expiry text are the three arguments of the item format
            // string.
            sb.append(Res.getString(Res.string("m4399_ope_coupon_view_item"), item.name, item.quota, item.expireTime));
        }
        return sb.toString();
    }
}
