/*
 * Sets the circle drawable on the view and drives its level across the drawable level range once a
 * second, linearly and without end. The animator holds the view and the drawable, and it checks
 * after every frame whether it should stop.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * A turning circle in an ImageView, shown while something loads. It stops once the view shows
 * another image or none (setImageDrawable(null)).
 */
public class CircleProgressController {

    public static void apply(final ImageView view) {
        final Drawable drawable = Res.getDrawable(Res.drawable("m4399_ope_support_circle_progress"));
        view.setImageDrawable(drawable);
        // 10000 is the top of a Drawable's level range, so each 1000 ms pass sweeps the whole
        // range.
        final ValueAnimator animator = ValueAnimator.ofInt(0, 10000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The check compares by identity. Any other drawable, or null, means the view has
                // moved on, so the endlessly repeating animator cancels itself.
                if (view.getDrawable() != drawable) {
                    animation.cancel();
                } else {
                    drawable.setLevel((Integer) animation.getAnimatedValue());
                }
            }
        });
        animator.start();
    }
}
