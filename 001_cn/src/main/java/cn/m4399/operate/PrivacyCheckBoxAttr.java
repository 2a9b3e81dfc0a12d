/*
 * Holds the size and the two state images of the privacy-agreement checkbox. parseAttribute fills
 * them from layout attributes once matchesId accepts the checkbox view id.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

/**
 * 协议勾选框
 */
final class PrivacyCheckBoxAttr extends ViewAttr {
    // 宽度
    int width;
    // 高度
    int height;
    // 未选中状态的图片
    String uncheckedImage;
    // 已选中状态的图片
    String checkedImage;

    @Override
    boolean matchesId(int resId) {
        return Res.id("ct_auth_privacy_checkbox") == resId;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox"
                + '{' +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + uncheckedImage + '\'' +
                ", imgChecked='" + checkedImage + '\'' +
                '}';
    }

    @Override
    void parseAttribute(String attr, String value, int resId) {
        // Only width, height and button are read; other attribute names leave the fields as they
        // are.
        if ("layout_width".equals(attr)) {
            // Width and height both pass 14 as parseSize's second argument.
            this.width = parseSize(value, 14);
        } else if ("layout_height".equals(attr)) {
            this.height = parseSize(value, 14);
        } else if ("button".equals(attr)) {
            // 初始化 checkbox 状态对应的背景
            DrawableSelector selector = new DrawableSelector();
            // loadSelector receives the button resource id and two drawable names. Its unchecked
            // and checked results are then copied into this object's two image fields.
            selector.loadSelector(
                    resId,
                    "ct_account_auth_privacy_uncheck",
                    "ct_account_auth_privacy_checked");
            this.uncheckedImage = selector.uncheckedDrawable;
            this.checkedImage = selector.checkedDrawable;
        }
    }
}
