/*
 * Binds one CouponItem to a coupon list row: the name as HTML, the expiry text, the amount, an
 * icon badge and an optional count. Because rows are recycled, the layout's text sizes are
 * captured in initView and put back for amounts of up to three digits. Longer amounts switch to
 * smaller dimensions, and the name's size also depends on CouponManager's list type. The desc and
 * num views are null-checked before use.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder<CouponResponse.CouponData.CouponItem> {
    private TextView iconView, nameView, quotaView, descView, yuanView, numView;
    // The layout's text sizes, put back when a recycled row shows a short amount again.
    private float yuanSize, quotaSize, nameSize;

    @Override
    protected void initView(View convertView) {
        iconView = (TextView) convertView.findViewById(Res.id("m4399_ope_new_coupon_icon"));
        quotaView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_coupon_quota"));
        nameView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        descView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
        numView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_coupon_num"));
        yuanView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_coupon_yuan"));
        // Read once per holder from the freshly inflated layout, before any bindView has resized
        // them.
        yuanSize = yuanView.getTextSize();
        quotaSize = quotaView.getTextSize();
        nameSize = nameView.getTextSize();
    }

    @Override
    protected void bindView(int position, CouponResponse.CouponData.CouponItem data) {
        nameView.setText(Html.fromHtml(data.name));
        if (descView != null) {
            descView.setText(data.expireTime);
        }
        quotaView.setText(String.valueOf(data.quota));

        // More than three digits (1000 and up) switches to the smaller text sizes. 999 gets the
        // layout defaults.
        if (String.valueOf(data.quota).length() > 3) {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_symbol_text")));
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_money_text")));

            // The banner list type uses a different smaller name size from other list types.
            if (CouponManager.getInstance().getListType() == CouponResponse.TYPE_BANNER) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_expire_name_text")));
            } else {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_name_text")));
            }
        } else {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX, yuanSize);
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, quotaSize);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        }

        int iconType = data.iconType;

        // Icon type 0 hides the badge; its text and background are still set.
        iconView.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
        iconView.setText(data.iconTitle);
        // Types 1, 3 and 9 get the item icon shape; any other type, for example 2, gets the VIP
        // shape.
        iconView.setBackgroundResource(iconType == 1 || iconType == 3 || iconType == 9
                ? Res.drawable("m4399_ope_shape_coupon_new_item_icon")
                : Res.drawable("m4399_ope_coupon_shape_new_icon_available_vip"));

        if (numView != null) {
            // A missing icon_num arrives as "" from optString and hides the count, so a recycled
            // row does not keep an old number.
            if (TextUtils.isEmpty(data.iconNum)) {
                numView.setVisibility(View.GONE);
            } else {
                numView.setVisibility(View.VISIBLE);
                numView.setText(data.iconNum);
            }
        }
    }
}
