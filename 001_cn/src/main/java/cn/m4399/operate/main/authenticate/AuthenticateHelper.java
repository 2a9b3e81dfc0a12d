/*
 * Drives one FaceVerifyOrder through a fixed sequence on the FaceVerifyCallback the order starts:
 * fetch, service init, login, face check and server check. Each step is reported to the flow
 * before the next one begins. The order number ties the info request and the check request
 * together, and both also carry the user's uid and state through params. The service calls in
 * verify return their results directly inside the info callback; only the two server calls wait
 * for an answer. Each call delivers one listener result, from whichever step ends the flow.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.FaceResult;
import cn.m4399.operate.FaceVerifyCallback;
import cn.m4399.operate.FaceVerifyInfo;
import cn.m4399.operate.FaceVerifyOrder;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import local.face.FaceVerifyService;

/**
 * Real-name face verification of the current user: gets the order's data from the server, signs
 * in to the verification service, checks the face, and lets the server confirm the result. The
 * listener gets 0 when the server confirmed, else the failing step's code and message.
 */
public class AuthenticateHelper {
    static final String INFO_URL = "https://api.example/openapiv2/face-verify-info.html";
    static final String CHECK_URL = "https://api.example/openapiv2/face-verify-check.html";

    public void authenticate(final Activity activity, final OpeResultListener listener) {
        UserModel user = SdkProvider.instance().user();
        // Built from the current user's uid; the same order object supplies order_no to both
        // requests.
        final FaceVerifyOrder order = new FaceVerifyOrder(user.uid);
        final FaceVerifyCallback flow = order.start();

        flow.onFetchStart();
        Request.post().api(INFO_URL).body(params(order)).execute(FaceVerifyInfo.class, new AlListener<FaceVerifyInfo>() {
            @Override
            public void onFinished(AlResult<FaceVerifyInfo> result) {
                // The flow sees every fetch result, failed or not, before the listener does.
                flow.onFetchEnd(result);
                if (!result.success()) {
                    // A failed fetch passes the request's own code and message on and stops.
                    listener.onResult(result.code(), result.message());
                    return;
                }
                verify(activity, order, flow, result.data(), listener);
            }
        });
    }

    private void verify(Activity activity, FaceVerifyOrder order, final FaceVerifyCallback flow,
                        FaceVerifyInfo info, final OpeResultListener listener) {
        flow.onTxInit();
        FaceVerifyService.Result login = FaceVerifyService.login(info.faceId, info.orderNo, info.nonce, info.sign);
        FaceResult loginResult = new FaceResult(login.passed, login.code, login.message);
        flow.onLogin(info, loginResult);
        // A failed login ends with code 3 and the service's message; the face check and server
        // check are skipped.
        if (!loginResult.isPassed()) {
            listener.onResult(3, loginResult.message());
            return;
        }

        flow.onFaceVerifyStart(activity);
        FaceVerifyService.Result face = FaceVerifyService.verify(info.name, info.idNo);
        final FaceResult faceResult = new FaceResult(face.passed, face.code, face.message);
        // A failed face check does not stop the flow: the server still gets passed=false with the
        // service's code, and its answer decides.
        flow.onFaceVerifyEnd(info, faceResult);

        flow.onCheckStart();
        ChainedMap<String, String> params = params(order)
                .chain("face_id", info.faceId)
                .chain("passed", String.valueOf(faceResult.isPassed()))
                .chain("fv_code", faceResult.code());
        Request.post().api(CHECK_URL).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // On a transport success the code is read from the body's code field, else it is
                // the failed request's code; e.g. a body code of 200 gives confirmed and listener
                // code 0, while a body code of 403 gives 403.
                int code = result.success() ? result.data().json().optInt("code") : result.code();
                boolean confirmed = code == 200;
                // The flow and the listener get the same code; the message is always the request's
                // message, not a field of the body.
                flow.onCheckEnd(new AlResult<Void>(confirmed ? 0 : code, confirmed, result.message()));
                listener.onResult(confirmed ? 0 : code, result.message());
            }
        });
    }

    /**
     * Reads the current user on each call; the check step chains its extra fields onto the map
     * returned here.
     */
    private static ChainedMap<String, String> params(FaceVerifyOrder order) {
        UserModel user = SdkProvider.instance().user();
        return SdkProvider.instance().commonParams()
                .chain("uid", user.uid)
                .chain("state", user.state)
                .chain("order_no", order.orderNo);
    }
}
