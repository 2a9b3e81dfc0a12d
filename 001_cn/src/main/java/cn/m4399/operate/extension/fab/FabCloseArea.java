/*
 * Shows the close drop target in its own window along the bottom of the screen: a translucent
 * rounded bar with an icon and a label. Both switch to a highlighted form when a tested point
 * falls inside the bar. Two flags track its state: attached means it is added to the
 * WindowManager, and shown means it is visible at alpha 1. The first show() only adds the window,
 * and a later show() makes it visible. hide() sets the view to GONE and the window alpha to 0, and
 * remove() takes the window out. Every WindowManager call catches its exception and logs it.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class FabCloseArea extends View {
    /**
     * One rectangle is reused on each draw to avoid allocating during drawing.
     */
    private final RectF bounds = new RectF();
    private final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    private final CloseAreaStyle style;
    private boolean shown;
    private boolean highlighted;
    private int screenWidth;
    private int screenHeight;
    private boolean attached;
    /**
     * It starts true so the first hide() takes effect even if show() was never called.
     */
    private boolean pendingShow;

    FabCloseArea(Context context) {
        super(context);

        style = new CloseAreaStyle();
        applyStyle();

        pendingShow = true;
        params = FabWindow.createLayoutParams(context);
        // FLAG_NOT_TOUCHABLE lets touches pass through this window to whatever is beneath it.
        // Highlighting is driven by coordinates passed to updateHighlight.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The cached screen size drives the measured width, the window's y position and the
        // highlight test.
        final Pair<Integer, Integer> point = FabWindow.getScreenSize(context);
        screenWidth = point.first;
        screenHeight = point.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    private void applyStyle() {
        final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        final float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());

        // Colors
        style.colors.normal = Color.WHITE;
        style.colors.highlight = Res.getColor(Res.color("m4399_color_primary"));

        // Dimensions
        style.dimens.width = (int) (60 * density);
        // height (280 dp) is used as the bar's horizontal extent, and width (60 dp) as its
        // vertical size in onMeasure and addOrUpdate.
        style.dimens.height = (int) (280 * density);
        style.dimens.radius = (int) (23 * density);
        style.dimens.textSize = (int) (14 * scaledDensity);
        style.dimens.margin = (int) (30 * density);

        // Labels
        style.labels.textNormal = Res.getString(Res.string("m4399_ope_fab_close_area_content"));
        style.labels.textHighlight = Res.getString(Res.string("m4399_ope_fab_close_area_content_in"));
        style.labels.iconNormal = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish"));
        style.labels.iconHighlight = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish_in"));
    }

    void show() {
        // If the view is not attached yet, this call only adds the window and returns. A later
        // call finds it attached and makes it visible. If it is already shown, addOrUpdate returns
        // at once.
        if (!attached || shown) {
            addOrUpdate(false);
            return;
        }

        shown = true;
        setVisibility(View.VISIBLE);

        // Alpha 1 undoes the alpha 0 that hide() set.
        params.alpha = 1f;
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception ex) {
            FabController.logger.e("update visible gc view failed {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;

        // Re-laid out only while attached and shown. The view is then taken out of the window
        // regardless, so the next show() adds it again.
        if (attached && shown) {
            // Update layout params for the new screen size.
            addOrUpdate(true);
        }
        remove();
    }

    void hide() {
        // Proceeds only if the area is shown or the initial pending state is still set. Clearing
        // pendingShow makes a repeated hide() a no-op.
        if (shown || pendingShow) {
            pendingShow = false;
        } else {
            return;
        }
        shown = false;

        setVisibility(View.GONE);

        params.alpha = 0;
        try {
            // When not attached, only the local state and params change, and the params are reused
            // on the next add.
            if (attached) {
                windowManager.updateViewLayout(this, params);
            }
        } catch (Exception ex) {
            FabController.logger.e("update invisible gc view failed {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(179);
        // The corner radius is a width shift of 3 bits, that is width/8. At density 2: 120 >> 3 =
        // 15 px.
        final float radius = style.dimens.width >> 3;
        // The bar is centered horizontally, dimens.height wide, and spans the full view height.
        bounds.set((getWidth() - style.dimens.height) / 2f, 0,
                (getWidth() + style.dimens.height) / 2f, getHeight());
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setAlpha(0xff);

        final Paint.FontMetrics fm = paint.getFontMetrics();
        final int centerY = (getHeight() / 2);
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down enough to center the text vertically on centerY.
        final int textMiddle = (int) (centerY - ((fm.ascent + fm.descent) / 2));

        // Icon
        final Drawable icon = highlighted ? style.labels.iconHighlight : style.labels.iconNormal;
        final String text = highlighted ? style.labels.textHighlight : style.labels.textNormal;
        final int color = highlighted ? style.colors.highlight : style.colors.normal;

        // Label
        paint.setColor(color);
        // The label is drawn right of center by textSize/2, which leaves room for the icon on its
        // left.
        canvas.drawText(text, (style.dimens.textSize + getWidth()) >> 1, textMiddle, paint);

        final int textWidth = (int) paint.measureText(text);
        // The icon's right edge sits at the text's left edge. It is 20 dp wide and 20 dp tall
        // around centerY.
        final int iconCenter = getWidth() / 2 - textWidth / 2;
        icon.setBounds(iconCenter - Res.dip2px(20.0F), centerY - Res.dip2px(10.0F),
                iconCenter, centerY + Res.dip2px(10.0F));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Width becomes the full screen width and height becomes dimens.width. Both specs take the
        // mode of the incoming width spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, widthMode),
                MeasureSpec.makeMeasureSpec(style.dimens.width, widthMode));
    }

    void remove() {
        if (attached) {
            // The flag is cleared before removal is tried, so a second remove() returns early even
            // if the first one threw.
            attached = false;
        } else {
            return;
        }

        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception ex) {
            FabController.logger.e("remove gc view failed {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    void updateHighlight(int x, int y) {
        final boolean old = highlighted;
        // Both coordinates are shifted by the margin before testing. At density 2 on a 1080×2340
        // screen with a 120 px view height, the shifted x must lie in (260, 820) and y in (2174,
        // 2294). A raw point (400, 2150) becomes (460, 2210) and is inside.
        x += style.dimens.margin;
        y += style.dimens.margin;
        highlighted =
                x > (screenWidth - style.dimens.height) / 2
                        && x < (screenWidth + style.dimens.height) / 2
                        && y > (screenHeight - getHeight() - style.dimens.radius)
                        && y < (screenHeight - style.dimens.radius);

        // Redraws only when the result flips, so moving within or outside the bar does not redraw.
        if (old != highlighted) {
            invalidate();
        }
    }

    private void addOrUpdate(boolean update) {
        if (attached && !update) {
            return;
        }

        WindowManager.LayoutParams layoutParams = params;
        layoutParams.x = 0;
        // The window is placed at the left edge, its top at screenHeight − width − radius. At
        // density 2 that is 2340 − 120 − 46 = 2174, the same top edge updateHighlight tests
        // against.
        layoutParams.y = screenHeight - style.dimens.width - style.dimens.radius;
        if (attached) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception ex) {
                FabController.logger.e("update gc view failed {0}", ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception ex) {
                FabController.logger.e("add gc view failed {0}", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    private static class CloseAreaStyle {
        final CloseAreaColors colors = new CloseAreaColors();
        final CloseAreaDimens dimens = new CloseAreaDimens();
        final CloseAreaLabels labels = new CloseAreaLabels();

        CloseAreaStyle() {
        }

        class CloseAreaColors {
            int normal;
            int highlight;
        }

        class CloseAreaDimens {
            int width;
            int height;
            int radius;
            int textSize;
            int margin;
        }

        class CloseAreaLabels {
            String textNormal;
            String textHighlight;
            Drawable iconNormal;
            Drawable iconHighlight;
        }
    }
}
