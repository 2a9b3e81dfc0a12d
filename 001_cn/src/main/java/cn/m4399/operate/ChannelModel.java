/*
 * Describes one payment channel. Subclasses fill the layout resource, the layout drawer, the
 * confirm text and the confirm action. The base class loads the channel's info when the id is set
 * and builds the payment implementation on demand. Call setChannelId first, because both info and
 * the payment implementation are derived from channelId.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
    protected String channelId;
    // 布局资源 id
    protected int layoutId;
    // 绘制布局
    protected ChannelLayout layout;
    // 确认按钮文本
    protected int confirmText;
    // 确认按钮动作
    protected ConfirmAction confirmAction;
    // 渠道支付实现类
    private ChannelPayment payImpl;
    // 渠道信息
    protected ChannelInfo info;

    /**
     * Setting the id also replaces info with the runtime's channel list entry for that id, so info
     * always matches the id most recently set.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
        info = OperateRuntime.getInstance().getChannels().getChannel(channelId);
    }

    public int getConfirmText() {
        return confirmText;
    }

    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    public ChannelLayout getLayout() {
        return layout;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Built from channelId on the first call and cached, so later calls return the same object
     * even if the id has changed since then.
     */
    public ChannelPayment getPayImpl() {
        if (payImpl == null) {
            payImpl = ChannelPayment.create(channelId);
        }

        return payImpl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelModel{"
                + "id='" + channelId + '\''
                + ", layoutId=" + layoutId
                + ", inflator=" + layout.getClass().getName()
                + ", confirmText=" + confirmText
                + ", confirmAction=" + confirmAction.getClass().getName()
                + ", payImpl=" + payImpl
                + '}';
    }

    /**
     * Runs when the confirm button is pressed, receiving the hosting activity and the channel
     * request. It reports its outcome through cb rather than a return value.
     */
    public interface ConfirmAction {

        void perform(AbsActivity activity, ChannelRequest req, AlListener<ChannelResult> cb);
    }
}
