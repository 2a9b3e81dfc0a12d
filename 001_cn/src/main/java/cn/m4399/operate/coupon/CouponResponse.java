/*
 * Model for the coupon popup API. isSuccess caches the "connects" node under a per-user key, then
 * accepts only code 200 with a non-empty result. parse reads nodes keyed "0", "1", ... and sorts
 * them by their "type" into a VIP popup, up to two coupon groups, a banner and a list. Each of
 * these nodes increments CouponManager's popup counter. CouponData and CouponItem hold one coupon
 * dialog's config and entries, and HiddenCouponInfo carries the counts used in the hidden-coupon
 * report.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.coupon.list.CouponList;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponResponse implements ResponseModel {
    /**
     * Values of a node's "type" field; any other value, including a missing one (0), is ignored.
     */
    static final int TYPE_POPUP = 2;
    static final int TYPE_COUPON = 3;
    static final int TYPE_BANNER = 4;
    static final int TYPE_LIST = 5;
    /**
     * Filled by the first coupon node; secondaryGroup takes the last of any later coupon nodes.
     */
    NewCouponDialogs.NewDialogData primaryGroup;
    NewCouponDialogs.NewDialogData secondaryGroup;
    VipCouponDialogs.VipData popupInfo;
    CouponHelper.ReminderData bannerInfo;
    CouponList listInfo;
    HiddenCouponInfo hiddenInfo;

    static String connectsKey() {
        // Keyed by uid so each user keeps a separate cached connects value.
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        // Cache the 'connects' node
        JSONObject connects = data.optJSONObject("connects");
        if (connects != null) {
            // Stored before the status check, so a connects node is cached even from a response
            // that then fails.
            SdkPreference.set(CouponResponse.connectsKey(), String.valueOf(connects));
        }

        return new JSONLint().same(200, "code")
                .notEmpty("result").on(data);
    }

    @Override
    public void parse(JSONObject result) {
        // result.length() counts every key, "hidden" included: with keys "0", "1" and "hidden" the
        // loop tries "0", "1" and "2", skipping "2". A key at or beyond the key count, such as "5"
        // among two keys, is never read.
        for (int i = 0; i < result.length(); i++) {
            JSONObject node = result.optJSONObject(String.valueOf(i));
            if (node == null) {
                continue;
            }

            switch (node.optInt("type")) {
                case TYPE_POPUP:
                    popupInfo = new VipCouponDialogs.VipData();
                    popupInfo.parseFrom(node);

                    CouponManager.getInstance().increasePopupCount();
                    break;
                case TYPE_COUPON:
                    // With three coupon nodes, the first fills primaryGroup and the third
                    // overwrites the second in secondaryGroup, yet all three increment the popup
                    // count.
                    if (primaryGroup == null) {
                        primaryGroup = new NewCouponDialogs.NewDialogData();
                        primaryGroup.parseFrom(node);

                        CouponManager.getInstance().increasePopupCount();
                        break;
                    }

                    secondaryGroup = new NewCouponDialogs.NewDialogData();
                    secondaryGroup.parseFrom(node);

                    CouponManager.getInstance().increasePopupCount();
                    break;
                case TYPE_BANNER:
                    bannerInfo = new CouponHelper.ReminderData();
                    bannerInfo.parseFrom(node);

                    CouponManager.getInstance().increasePopupCount();
                    break;
                case TYPE_LIST:
                    listInfo = new CouponList();
                    listInfo.parseFrom(node);

                    CouponManager.getInstance().increasePopupCount();
                    break;
                default:
                    break;
            }
        }

        // The hidden node is read separately and is not counted as a popup.
        JSONObject hidden = result.optJSONObject("hidden");
        if (hidden != null) {
            hiddenInfo = new HiddenCouponInfo();
            hiddenInfo.parseFrom(hidden);
        }
    }

    static class CouponData {
        JSONObject config;

        String title;
        String buttonName;
        String buttonFunc;
        String buttonUrl;
        boolean hasCloseButton;
        int buttonType;
        String tipsName;
        String tipsFunc;
        String tipsUrl;
        String tipsCouponMoney;
        String useButtonName;
        int getType;
        List<String> couponIds = new ArrayList<>();
        ArrayList<CouponItem> coupons = new ArrayList<>();

        /**
         * getType keeps the remainder mod 2: get_type 3 gives 1 and 4 gives 0; Java's % gives -1
         * for -3.
         */
        void parseFrom(JSONObject data) {
            config = data.optJSONObject("config");
            getType = data.optInt("get_type") % 2;

            if (config != null) {
                title = config.optString("title");

                JSONArray buttonArray = config.optJSONArray("buttons");
                // Only the first entry of "buttons" is read; name, func and url stay null when the
                // array or its first object is missing.
                if (buttonArray != null && buttonArray.optJSONObject(0) != null) {
                    JSONObject buttonData = buttonArray.optJSONObject(0);
                    buttonName = buttonData.optString("name");
                    buttonFunc = buttonData.optString("func");
                    buttonUrl = buttonData.optString("url");
                }

                // 'X' icon
                hasCloseButton = config.optJSONObject("btn_x") != null;
                buttonType = config.optInt("btn_type");
                JSONArray useArray = config.optJSONArray("buttons_use");
                if (useArray != null && useArray.optJSONObject(0) != null) {
                    // Only the first button is read.
                    useButtonName = useArray.optJSONObject(0).optString("name");
                }

                JSONObject tips = config.optJSONObject("tips");
                if (tips != null) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }
                // Read outside the tips check, so it is "" whenever config exists but lacks the
                // key, which CouponDialog uses to hide the bottom icon.
                tipsCouponMoney = config.optString("tips_coupon_money");
            }

            JSONArray nodes = data.optJSONArray("coupons");
            // Without a coupons array, both the item list and the flattened id list stay empty.
            if (nodes == null) {
                return;
            }

            // Flattens every item's ids into couponIds. An item without coupon_ids is added but
            // adds no ids.
            for (int i = 0; i < nodes.length(); i++) {
                CouponItem cData = new CouponItem();
                cData.parseFrom(nodes.optJSONObject(i));

                coupons.add(cData);

                if (coupons.get(i).couponIds == null) {
                    continue;
                }
                for (int j = 0; j < coupons.get(i).couponIds.length(); j++) {
                    couponIds.add(coupons.get(i).couponIds.optString(j));
                }
            }
        }

        static class CouponItem {
            JSONArray couponIds;
            int type;
            int status;
            int iconType;
            int quota;
            String name;
            String expireTime;
            String iconTitle;
            String iconNum;
            String buttonText;
            String checkFalseMsg;

            /**
             * Missing keys give optInt's 0 and optString's ""; couponIds stays null when
             * coupon_ids is absent.
             */
            public void parseFrom(JSONObject data) {
                couponIds = data.optJSONArray("coupon_ids");
                type = data.optInt("type");
                quota = data.optInt("quota");
                name = data.optString("name");
                expireTime = data.optString("expire_time");
                iconType = data.optInt("icon_type");
                iconTitle = data.optString("icon_title");
                iconNum = data.optString("icon_num");
                buttonText = data.optString("button");
                status = data.optInt("status");
                checkFalseMsg = data.optString("check_false_msg");
            }
        }
    }

    /**
     * Counts for the hidden-coupon report; the id and name arrays are passed to the report
     * unchanged.
     */
    static class HiddenCouponInfo {
        int popupNum;
        int couponNum;
        JSONArray couponIds;
        JSONArray couponNames;

        void parseFrom(JSONObject data) {
            popupNum = data.optInt("popup_num");
            couponNum = data.optInt("coupon_num");
            couponIds = data.optJSONArray("coupon_ids");
            couponNames = data.optJSONArray("coupon_names");
        }
    }
}
