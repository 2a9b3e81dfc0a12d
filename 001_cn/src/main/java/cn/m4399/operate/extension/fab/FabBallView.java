/*
 * Draws the floating ball. A logo drawable is drawn at a normal or an expanded diameter, with an
 * optional red dot near its upper right. While progress is above zero, the canvas is shifted and
 * rotated so the ball slides toward the edge it is docked on. BallBuilder turns dp and sp defaults
 * into pixels, chooses the logo drawables, stores both in a BallStyle and passes that style to
 * FloatBall in build(). The setters change edge, alpha, rotation, progress, expanded state and dot
 * visibility, and onDraw reads all of them on every pass.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class FabBallView extends View {
    /**
     * The edge value picks the canvas transform in onDraw. Any value other than LEFT, TOP or
     * BOTTOM, including RIGHT, falls through to the last branch.
     */
    static final int EDGE_LEFT = 1;
    static final int EDGE_TOP = 2;
    static final int EDGE_BOTTOM = 3;
    static final int EDGE_RIGHT = 4;
    int edge = EDGE_LEFT;
    final BallStyle style;
    static final float MIN_PROGRESS = 0f;
    /**
     * The sine and cosine of 45 degrees, used to place the dot on the ball's diagonal.
     */
    private static final float SIN_45 = 0.70710678118654752440084436210485f;
    private final Paint paint;
    /**
     * A 0–255 alpha applied to the logo drawable. setProgress also compares it with 178 to set
     * isAnimating.
     */
    private int alpha = 0xff;
    private int rotation;
    /**
     * The canvas is shifted only while this is above MIN_PROGRESS (0). At 0 the ball draws
     * untransformed.
     */
    private float progress;
    private boolean isAnimating;
    private boolean showCross;
    private boolean expanded;

    FabBallView(Context context, BallStyle style) {
        super(context);

        this.style = style;

        paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    static BallBuilder builder(Context context) {
        return new BallBuilder(context);
    }

    /**
     * Redraws only when the value actually changes, so repeated calls with the same alpha cost
     * nothing.
     */
    void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setCrossVisible(boolean showCross) {
        if (this.showCross != showCross) {
            this.showCross = showCross;

            invalidate();
        }
    }

    /**
     * Always returns the normal diameter, even while the ball is drawn expanded.
     */
    public int getDiameter() {
        return style.dimens.diameter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, at density 2 the defaults give a diameter of 104 px (center 52) and an
        // expanded diameter of 90 px (center 45).
        final int diameter = this.expanded ? style.dimens.expandedDiameter : style.dimens.diameter;
        final int center = diameter / 2;

        final BallStyle.BallLogo logo = style.logo;
        // Logo style 0 is also the value a fresh BallLogo has, so a ball built without setLogo
        // counts as oneStyle.
        final boolean oneStyle = logo.style == 0;

        // compatRatio is used only on the TOP edge: 1.4 on the compact model, otherwise 1.15 for
        // style 0 and 1.3 for other styles.
        final float compatRatio = logo.compact ? 1.4f : oneStyle ? 1.15f : 1.3f;
        final float offsetRatio = oneStyle ? 1.35f : 1.24f;

        if (this.progress > MIN_PROGRESS) {
            if (this.edge == EDGE_BOTTOM) {
                // The pivot moves up from the center as progress grows, and the ball then shifts
                // up by center*progress. With center 52 and progress 0.5, the pivot is (52, 26)
                // and the shift is 26 px.
                canvas.rotate(this.rotation, center, center * (1 - this.progress));
                canvas.translate(0, -center * this.progress);
            } else if (this.edge == EDGE_LEFT) {
                // This mirrors the bottom case on the horizontal axis: the pivot and the shift
                // move left by center*progress.
                canvas.rotate(this.rotation, center * (1 - this.progress), center);
                canvas.translate(-center * this.progress, 0);
            } else if (this.edge == EDGE_TOP) {
                // The ball is pushed down by dimens.offset first, so the later rotation and the
                // rightward shift both work from the offset position.
                canvas.translate(0, style.dimens.offset);
                canvas.rotate(this.rotation, center * (this.progress + 1) * compatRatio, center);
                canvas.translate(center * this.progress * compatRatio, 0);
            } else {
                // This branch covers RIGHT and any unknown edge. It rotates only for logo styles
                // other than 0, and always shifts down by center*progress*offsetRatio.
                if (!oneStyle) {
                    canvas.rotate(this.rotation, center, center * (this.progress + 1) * offsetRatio);
                }
                canvas.translate(0, center * this.progress * offsetRatio);
            }
        }

        // Index 1 is the expanded image and index 0 the normal one, so the array needs at least
        // two entries.
        final Drawable drawable = logo.drawables[this.expanded ? 1 : 0];
        // Bounds are set again on every draw because the diameter switches between normal and
        // expanded.
        drawable.setBounds(0, 0, diameter, diameter);
        drawable.setAlpha(this.alpha);
        drawable.draw(canvas);

        // Cross
        if (this.showCross) {
            // bs is half the cross size. At density 2 the normal case gives bs = 44 and br = (int)
            // 7.0 = 7.
            final int bs = (this.expanded ? style.dimens.expandedCrossSize : style.dimens.crossSize) / 2;

            final int br = this.expanded ? style.dimens.expandedCrossRadius :
                    style.dimens.crossRadius;

            paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_red_color")));

            // By default the dot sits up and to the right of the center. With center 52, bs 44 and
            // br 7: cx = 52 + 37*0.7071 ≈ 78.2 and cy = 52 − 51*0.7071 ≈ 15.9.
            float cx = center + (bs - br) * SIN_45, cy = center - (bs + br) * SIN_45;

            // The dot is moved only while isAnimating, which setProgress set from alpha == 178.
            // Edge and logo style then choose the position.
            if (this.isAnimating && this.edge == EDGE_LEFT && oneStyle) {
                cx = center - (bs - br) * SIN_45;
            } else if (this.isAnimating && this.edge == EDGE_LEFT) {
                if (logo.style == 1) {
                    cy = (float) (center - (br - bs + 2 * (bs - br) * this.progress) * SIN_45);
                    cx = center + (bs + br) * SIN_45;
                } else {
                    cy = (float) (center - (br - bs + 3 * (bs - br * 1.8) * this.progress) * SIN_45);
                    cx = (float) (center - (bs / 2.0 - br * 4) * SIN_45);
                }
            } else if (this.isAnimating && this.edge == EDGE_BOTTOM && oneStyle) {
                cx = center - (bs - br) * SIN_45;
            } else if (this.isAnimating && this.edge == EDGE_BOTTOM && !oneStyle) {
                // At 160 degrees the cosine is negative and the sine positive, so the dot moves
                // left of the center and below it in screen coordinates.
                final double radian = (float) Math.toRadians(160);
                cx = (float) (center + bs * Math.cos(radian));
                cy = (float) (center + (bs + br) * Math.sin(radian));
            } else if (this.isAnimating && this.edge == EDGE_RIGHT && !oneStyle) {
                cx = center - (bs - 2 * br) * SIN_45;
            } else if (this.isAnimating && this.edge == EDGE_TOP && !oneStyle) {
                // At 260 degrees the cosine is about −0.17 and the sine about −0.98, which puts
                // the dot near the top, slightly left of the center.
                final double radian = (float) Math.toRadians(260);
                cx = (float) (center + bs * Math.cos(radian));
                cy = (float) (center + bs * Math.sin(radian));
            }

            canvas.drawCircle(cx, cy, br, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored. The view is always the 56 dp style size square, a little larger
        // than the 52 dp ball.
        setMeasuredDimension(style.dimens.size, style.dimens.size);
    }

    void setProgress(int rotation, float progress) {
        // Everything here is skipped when progress is unchanged, so a new rotation alone neither
        // gets stored nor causes a redraw.
        if (progress != this.progress) {
            // isAnimating is recomputed only on a progress change, from the alpha at that moment.
            this.isAnimating = this.alpha == 178;
            this.progress = progress;

            if (rotation != this.rotation) {
                this.rotation = rotation;
            }

            // A negative progress is stored but does not trigger a redraw.
            if (progress >= MIN_PROGRESS) {
                invalidate();
            }
        }
    }

    void setExpanded(boolean expanded) {
        if (expanded != this.expanded) {
            this.expanded = expanded;
            invalidate();
        }
    }

    /**
     * A shared bag of the sizes and logo data that BallBuilder fills and the view reads during
     * layout and drawing.
     */
    static class BallStyle {
        final BallDimens dimens = new BallDimens();
        final BallLogo logo = new BallLogo();

        class BallDimens {
            int size;
            int diameter;
            int crossSize;
            int expandedDiameter;
            int expandedCrossSize;
            int crossRadius;
            int expandedCrossRadius;
            int textSize;
            int color;
            int offset;
        }

        class BallLogo {
            Drawable[] drawables;
            boolean compact;
            int style;
        }
    }

    static class BallBuilder {
        private final Context context;
        private final BallStyle style;

        private void applyDefaults() {
            // density is pixels per dp and scaledDensity is pixels per sp, which also includes the
            // user's font scale. Every default below is multiplied by one of them.
            final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics());
            final float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    context.getResources().getDisplayMetrics());

            // Ball
            style.dimens.size = (int) (56 * density);
            style.dimens.diameter = (int) (52 * density);
            style.dimens.crossSize = (int) (44 * density);
            style.dimens.expandedDiameter = (int) (45 * density);
            style.dimens.expandedCrossSize = (int) (38 * density);
            style.dimens.textSize = (int) (9 * scaledDensity);
            style.dimens.crossRadius = (int) (3.5 * density);
            style.dimens.expandedCrossRadius = (int) (2.8 * density);
            style.dimens.color = Color.WHITE;
            style.dimens.offset = (int) (5.5 * density);

            style.logo.drawables =
                    new Drawable[]{
                            Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal")),
                            Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal")),
                    };
            // compact depends on an exact Build.MODEL match and only changes compatRatio in
            // onDraw.
            style.logo.compact = Build.MODEL.equals("LGE-AN00");
        }

        BallBuilder setColor(int color) {
            style.dimens.color = color;

            return this;
        }

        /**
         * The constructor is private, so builders come only from FabBallView.builder, and every
         * builder starts from applyDefaults.
         */
        private BallBuilder(Context context) {
            this.context = context;
            this.style = new BallStyle();

            applyDefaults();
        }

        public FloatBall build() {
            return new FloatBall(this.context, this.style);
        }

        /**
         * Values 0, 1 and 2 each pick a pair of drawables. Any other value keeps the current
         * drawables but is still stored as the style, so onDraw treats it as neither style 0 nor
         * style 1.
         */
        BallBuilder setLogo(int logo) {
            final Drawable[] newOnes;

            if (logo == 0) {
                newOnes =
                        new Drawable[]{
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one")),
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one")),
                        };
            } else if (logo == 1) {
                newOnes =
                        new Drawable[]{
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two")),
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two")),
                        };
            } else if (logo == 2) {
                newOnes =
                        new Drawable[]{
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three")),
                                Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three")),
                        };
            } else {
                newOnes = style.logo.drawables;
            }

            style.logo.drawables = newOnes;
            style.logo.style = logo;

            return this;
        }
    }
}
