/*
 * Two independent calls built on the current user's uid and state from SdkProvider. One opens an
 * HTML page in OperateActivity with those values as query parameters. The other posts them with
 * the common params and maps the JSON answer to STATE_BOUND, STATE_UNBOUND or the request's own
 * failure code.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * Opens the bind-phone page and asks the server whether the current user has a phone bound.
 */
public class BindPhoneHelper {
    /**
     * bindPhoneState codes: a phone is bound (msg is the masked number), or none is.
     */
    public static final int STATE_BOUND = 1;
    public static final int STATE_UNBOUND = 2;

    static final String BIND_PHONE_URL = "https://m.api.example/bindphone/index.html";
    static final String BIND_STATE_URL = "https://api.example/openapiv2/bindphone-state.html";

    /**
     * Shows the bind-phone page full screen; BindPhoneFragment hands the result to the listener
     * stored on the provider when the page closes.
     */
    public static void bindPhone(Activity activity, OpeResultListener listener) {
        UserModel user = SdkProvider.instance().user();
        // uid and state travel in the query string, for example ...index.html?uid=u&state=s, with
        // appendQueryParameter encoding each value.
        String url = Uri.parse(BIND_PHONE_URL).buildUpon()
                .appendQueryParameter("uid", user.uid)
                .appendQueryParameter("state", user.state)
                .build().toString();
        HtmlFragment.Creator().clazz(BindPhoneFragment.class).url(url).start(activity, OperateActivity.class);
    }

    public static void bindPhoneState(final OpeResultListener listener) {
        UserModel user = SdkProvider.instance().user();
        // commonParams() supplies the base map; uid and state are added to it before posting.
        ChainedMap<String, String> params = SdkProvider.instance().commonParams();
        params.chain("uid", user.uid).chain("state", user.state);
        Request.post().api(BIND_STATE_URL).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                JSONObject json = result.success() ? result.data().json() : null;
                // A state object is taken only when the request succeeded, the body parsed and its
                // code field is 200.
                JSONObject state = json != null && json.optInt("code") == 200 ? json.optJSONObject("result") : null;
                if (state == null) {
                    // Otherwise the listener gets the request's code and message. That may be a
                    // success code when the body's own code was not 200.
                    listener.onResult(result.code(), result.message());
                } else if (state.optBoolean("bound")) {
                    // For a bound account, the message argument is the phone field of the result,
                    // not a server message.
                    listener.onResult(STATE_BOUND, state.optString("phone"));
                } else {
                    // The unbound case reads the top-level message field from json, not from
                    // state.
                    listener.onResult(STATE_UNBOUND, json.optString("message"));
                }
            }
        });
    }
}
