/*
 * Frame layout that never measures taller than a maximum read from a dimen resource. Until
 * setMaxHeight is called the cap is 0, and measuring is passed through unchanged.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.support.Res;

/**
 * A frame whose height is capped; setMaxHeight takes a dimen resource id.
 */
public class CouponExpandedLayout extends FrameLayout {
    private int maxHeight;

    public CouponExpandedLayout(Context context) {
        super(context);
    }

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setMaxHeight(int dimenRes) {
        // requestLayout makes the new cap apply at once, without waiting for the next layout pass.
        maxHeight = (int) Res.getDimen(dimenRes);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            // With UNSPECIFIED the parent allows any height, so the cap alone applies; otherwise
            // the smaller of the offered size and the cap is used. Example: an offer of 900px
            // EXACTLY with a 600px cap becomes 600px AT_MOST, so content shorter than that can
            // measure shorter still.
            int cap = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
