/*
 * Holds payment settings read from a response's "pay" object plus a channel list supplied
 * separately through updateChannels. isSuccess accepts a response only when it has both result and
 * pay, and parse then reads each field with fallbacks. getSortedChannels reorders the shared
 * channel list in place so the last used channel comes first. findChannel and getChannel each
 * return the first channel with a matching id, or null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 支付配置内信息。
 */
public class PayConfig implements ResponseModel {
    // 支付货币
    public PayCurrency currency;
    // 订单有效期
    public int orderLifetime;
    public String gameUnion;
    // 客服电话
    public String customerTel;
    // 客服 QQ
    public String customerQQ;
    // 常见问题链接
    public String faqUrl;
    // 是否开启虚拟充值
    public boolean bzTestSwitched;
    // 虚拟充值页
    public String bzTestUrl;
    // 券选择页
    public String couponSelectUrl;
    // 充值成功页
    public String resultSuccessUrl;
    // 可用付费方式列表
    List<ChannelInfo> channels = new ArrayList<>();
    /**
     * Count carried over from the channel config; only updateChannels sets it.
     */
    int permNum;

    /**
     * 应用支付渠道配置。
     */
    public void updateChannels(ChannelConfig channelConfig) {
        // This stores the config's own list reference, so sorting here also reorders the list the
        // config holds.
        this.channels = channelConfig.channels;
        this.permNum = channelConfig.permNum;
    }

    public boolean isChannelEmpty() {
        return this.channels.size() == 0;
    }

    public int getPermNum() {
        return permNum;
    }

    @Override
    public boolean isSuccess(int status, JSONObject descriptor) {
        // parse reads the pay object without a null check, so it relies on this test having
        // passed.
        return new JSONLint().exist("result", "pay").on(descriptor);
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject pay = data.optJSONObject("pay");
        this.currency = new PayCurrency(pay);
        // A missing lifetime becomes 48, and a missing QQ falls back to a string resource.
        this.orderLifetime = pay.optInt("pay_order_lifetime", 48);
        this.gameUnion = pay.optString("game_union");
        this.customerTel = "";
        this.customerQQ = pay.optString("customer_qq", Res.getString(Res.string("m4399_ope_pay_help_qq_value")));
        this.faqUrl = pay.optString("common_problem_url");
        // Only the value 1 turns virtual recharge on; optInt also turns the string "1" into 1. An
        // absent key or any other value means off.
        this.bzTestSwitched = (pay.optInt("virtual_recharge_switch", 0) == 1);
        this.bzTestUrl = pay.optString("virtual_recharge_url");
        this.couponSelectUrl = pay.optString("coupon_select_url");
        this.resultSuccessUrl = pay.optString("result_success_url");
    }

    @NonNull
    @Override
    public String toString() {
        return "PayConfig{" +
                "currency=" + currency +
                ", orderLifetime=" + orderLifetime +
                ", gameUnion='" + gameUnion + '\'' +
                ", customerTel='" + customerTel + '\'' +
                ", customerQQ='" + customerQQ + '\'' +
                ", faqUrl='" + faqUrl + '\'' +
                ", bzTestSwitched=" + bzTestSwitched +
                ", bzTestUrl='" + bzTestUrl + '\'' +
                ", couponSelectUrl='" + couponSelectUrl + '\'' +
                ", resultSuccessUrl='" + resultSuccessUrl + '\'' +
                ", channelList.size=" + (channels == null ? 0 : channels.size()) +
                ", permNum=" + permNum +
                '}';
    }

    public ChannelInfo findChannel(String channel) {
        for (ChannelInfo ci : channels) {
            if (ci.id.equals(channel)) {
                return ci;
            }
        }
        return null;
    }

    public List<ChannelInfo> getSortedChannels() {
        // When no preferred id matches, whether because it is null or unknown, every channel keeps
        // its defaultOrder.
        String bestChan = ChannelPreference.lastChannel((String) null);

        // the preferred channel goes first
        for (ChannelInfo chan : channels) {
            if (chan.id.equals(bestChan)) {
                // Every other channel is reset to defaultOrder on each pass, so a previous
                // preference does not linger.
                chan.order = 0;
            } else {
                chan.order = chan.defaultOrder;
            }
        }
        // The field's own list is sorted and returned, so callers get the same list rather than a
        // copy.
        Collections.sort(channels);

        return channels;
    }

    public ChannelInfo getChannel(String channel) {
        for (ChannelInfo info : this.channels) {
            if (info.id.equals(channel)) {
                return info;
            }
        }
        return null;
    }
}
