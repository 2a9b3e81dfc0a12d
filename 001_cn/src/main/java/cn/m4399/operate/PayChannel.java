/*
 * Sets up a ChannelModel whose confirm action forwards the request and callback straight to
 * getPayImpl().pay.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The channel the recharge flow pays through: the order goes to the pay server and its status is
 * polled there (ChannelPayment). The pay page is not part of this SDK slice, so it has no layout.
 */
public class PayChannel extends ChannelModel {

    public PayChannel(String channelId) {
        setChannelId(channelId);
        // An empty anonymous layout that overrides nothing from ChannelLayout.
        layout = new ChannelLayout() {
        };
        confirmText = Res.string("m4399_action_confirm");
        confirmAction = new ConfirmAction() {
            @Override
            public void perform(AbsActivity activity, ChannelRequest req, AlListener<ChannelResult> cb) {
                // getPayImpl is called when the user confirms, not in the constructor, so the
                // implementation in place at confirm time does the payment.
                getPayImpl().pay(activity, req, cb);
            }
        };
    }

    public ChannelInfo getInfo() {
        return info;
    }
}
