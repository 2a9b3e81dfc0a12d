/*
 * Dialog that makes the user solve an image captcha and reports the outcome to subclasses through
 * onVerified: 0 after the server accepts the code, 1 when the user cancels. initViews binds the
 * views and loads the first image, and tapping the image loads a new one. Confirm checks the
 * network, then sends the typed code; a rejected code loads a fresh image and shows the server's
 * message. Both requests post to the same captcha endpoint, told apart by the ac parameter.
 * setLoading disables confirm and shows a spinner while a request is in flight.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private EditText editText;
    private TextView messageView;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_pay_order_catpcha_dialog"))
                .width(Res.dimen("m4399_dialog_width_304")));
        // Cancel reports 1 and closes the dialog without contacting the server.
        buttons.negativeButton(Res.string("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onVerified(1);
                        dismiss();
                    }
                }).positiveButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a network connection, only a toast appears and the dialog stays open.
                if (AlChecker.isNetworkValid()) {
                    verifyCaptcha();
                } else {
                    ActivityExt.toast(
                            Res.string("m4399_ope_pay_captcha_error_network"));
                }
            }
        });
    }

    private void showMessageRes(int messageRes) {
        showMessage(Res.getString(messageRes));
    }

    /**
     * Looks up the message view by id again and clears the typed text, so the user types a new
     * attempt after any error.
     */
    private void showMessage(String message) {
        TextView messageView = (TextView) findViewById(Res.id("m4399_ope_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).setText("");
    }

    /**
     * Uses the editText and messageView fields, so initViews must have assigned them first. Clears
     * the input, hides the old message and shows the spinner, then requests a new image. The
     * response body is decoded as a bitmap, and a failed request or undecodable body shows the
     * request-failed message. The spinner is turned off in every callback branch.
     */
    private void refreshCaptcha() {
        editText.setText("");
        messageView.setVisibility(View.GONE);
        setLoading(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", SdkProvider.instance().userModel().uid);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        Request
                .post()
                .api(ApiUrls.captchaApi)
                .loggable(ResultDispatcher.logger)
                .body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        if (result.success()) {
                            CaptchaImage captchaImage = new CaptchaImage(result.data());
                            if (captchaImage.hasBitmap()) {
                                ImageView iv = (ImageView) findViewById(
                                        Res.id("m4399_ope_pay_captcha_iv"));
                                iv.setImageBitmap(captchaImage.bitmap);
                            } else {
                                showMessageRes(
                                        Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showMessageRes(Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                        }
                        setLoading(false);
                    }
                });
    }

    /**
     * The typed code must have at least 4 characters. For example, "ab3" shows the length error
     * and sends no request. A valid code is posted with the user's uid and access token.
     */
    private void verifyCaptcha() {
        CharSequence input = ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).getText();

        if (!TextUtils.isEmpty(input) && input.length() >= 4) {
            messageView.setText(Res.string("m4399_ope_pay_captcha_msg_validating"));
            setLoading(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("ac", "checkcap");
            params.put("label", "u");
            params.put("captcha", String.valueOf(input));
            final UserModel user = SdkProvider.instance().userModel();
            params.put("uid", user.uid);
            params.put("token", user.accessToken);
            params.put("time", String.valueOf(System.currentTimeMillis()));

            Request
                    .post()
                    .api(ApiUrls.captchaApi)
                    .loggable(ResultDispatcher.logger)
                    .body(params)
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            JSONObject resultJson = result.data().json();
                            // A response without "stat" defaults to "error" and follows the
                            // failure path.
                            final String stat = resultJson.optString("stat", "error");
                            if ("success".equals(stat)) {
                                // On success, the dismissed dialog keeps its loading state,
                                // because nothing turns it back off.
                                onVerified(0);
                                dismiss();

                                return;
                            }

                            // Failed
                            refreshCaptcha();
                            // Falls back to the network error text when the server sends no
                            // message.
                            String msg = resultJson.optString("msg",
                                    Res.getString(
                                            Res.string("m4399_ope_pay_captcha_error_network")));
                            showMessage(msg);
                        }
                    });
        } else {
            showMessageRes(Res.string("m4399_ope_pay_captcha_error_length"));
        }
    }

    /**
     * Binds the fields that refreshCaptcha and verifyCaptcha depend on, then starts the first
     * image request at once.
     */
    @Override
    protected void initViews() {
        messageView = (TextView) findViewById(Res.id("m4399_ope_pay_captcha_message"));
        editText = (EditText) findViewById(Res.id("m4399_ope_pay_captcha_edt"));
        editText.clearFocus();
        refreshCaptcha();

        bindClick(Res.id("m4399_ope_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }

    /**
     * Confirm stays disabled while loading, so a second verify cannot start mid-request. The
     * spinner is started through CircleProgressController and removed by clearing its drawable.
     */
    private void setLoading(boolean loading) {
        setViewEnabled(Res.id("m4399_id_tv_positive"), !loading);
        ImageView pbIcon = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));
        if (loading) {
            CircleProgressController.apply(pbIcon);

            setViewEnabled(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setViewEnabled(Res.id("m4399_id_iv_cpb"), false);
            pbIcon.setImageDrawable(null);
        }
    }

    /**
     * Receives 0 when the server accepts the captcha and 1 when the user cancels; the dialog is
     * dismissed right after either call.
     */
    protected abstract void onVerified(int result);

    /**
     * Decodes the whole response body as an image. decodeByteArray returns null for data it cannot
     * decode, and hasBitmap then reports false.
     */
    static class CaptchaImage {
        Bitmap bitmap;

        public CaptchaImage(Response response) {
            byte[] raw = response.data();
            this.bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        }

        boolean hasBitmap() {
            return bitmap != null;
        }
    }
}
