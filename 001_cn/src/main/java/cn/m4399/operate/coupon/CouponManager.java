/*
 * Process-wide coupon state: the last popup response, flags that gate automatic popups, a list
 * type and a popup counter. requestPopup posts the common SDK parameters plus the user's state and
 * the cached "connects" value. On success it creates a fresh cache, stores the parsed response,
 * shows the VIP popup and reports hidden-coupon counts. On failure it stores an empty response and
 * notifies an error. CouponResponse.parse increments popupCount while the response is parsed, and
 * reportHiddenCoupons then reports and resets it.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ErrorNotifier;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Coupons manager.
 */
public class CouponManager {
    private static final String POPUP_URL = "https://api.example/openapiv2/gbcoupon-popup.html";
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final CouponManager INSTANCE = new CouponManager();
    private OpeResultListener resultListener;
    /**
     * Null until the first request finishes; after that it is either the parsed response or an
     * empty one.
     */
    private CouponResponse popupResult;
    /**
     * Replaced with a new instance on each successful request; clearCache resets whichever
     * instance is current.
     */
    private CouponCache dataCache;
    private boolean autoPopupEnabled = true;
    private boolean allowed;
    /**
     * Counts the recognised nodes of one parsed response; set back to 0 once reported.
     */
    private int popupCount;
    private int listType;

    public static CouponManager getInstance() {
        return INSTANCE;
    }

    private void reportHiddenCoupons() {
        // Nothing is reported when no node was parsed. If building the payload throws, the count
        // is kept and adds to the next response's count.
        if (popupCount > 0) {
            try {
                JSONObject data = new JSONObject();
                data.put("pop_num", popupCount);

                CouponResponse.HiddenCouponInfo hiddenInfo = getPopupResult().hiddenInfo;
                // Without a hidden node the counts are 0 and the id and name fields are the string
                // "[]"; a null array inside the node leaves that key out.
                data.put("hidden_popup_num", hiddenInfo == null ? 0 : hiddenInfo.popupNum)
                        .put("hidden_coupon_num", hiddenInfo == null ? 0 : hiddenInfo.couponNum)
                        .put("hidden_coupon_ids", hiddenInfo == null ? "[]" : hiddenInfo.couponIds)
                        .put("hidden_coupon_names", hiddenInfo == null ? "[]" : hiddenInfo.couponNames);

                EventReporter.reportWithData(180, data.toString());

                popupCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAllowed() {
        return allowed;
    }

    void setAutoPopupEnabled(boolean enabled) {
        autoPopupEnabled = enabled;
    }

    void requestPopup() {
        HashMap<String, String> params = SdkProvider.getInstance().getCommonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // Echoes back the connects node that CouponResponse.isSuccess cached for this uid; "" when
        // none is stored.
        params.put("connects", SdkPreference.get(CouponResponse.connectsKey(), ""));

        Request.post().api(POPUP_URL).body(params)
                .execute(CouponResponse.class, new AlListener<CouponResponse>() {
                    @Override
                    public void onFinished(AlResult<CouponResponse> result) {
                        if (result.success()) {
                            // The new cache is initialised before the response is stored, then the
                            // VIP popup is shown and the counts are reported, in that order.
                            dataCache = new CouponCache();
                            dataCache.init();

                            popupResult = result.data();

                            // VIP popup dialog.
                            VipCouponDialogs.showVipCoupon();

                            reportHiddenCoupons();
                        } else {
                            // On failure popupResult holds an empty response with every group
                            // null, rather than keeping the previous one.
                            popupResult = new CouponResponse();

                            ErrorNotifier.notifyError(SdkProvider.getInstance().getHostContext());
                        }
                    }
                });
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    OpeResultListener getResultListener() {
        return resultListener;
    }

    CouponResponse getPopupResult() {
        return popupResult;
    }

    boolean canShow() {
        // Both the local switch and the provider's global popup permission must allow it.
        return autoPopupEnabled && SdkProvider.getInstance().isPopupAllowed();
    }

    public void increasePopupCount() {
        ++popupCount;
    }

    public void setAllowed(boolean enabled) {
        allowed = enabled;
    }

    public String connectsKey() {
        return CouponResponse.connectsKey();
    }

    int getListType() {
        return listType;
    }

    void setListType(int listType) {
        this.listType = listType;
    }

    void clearCache() {
        dataCache.reset();
    }
}
