/*
 * A ball view placed as its own window. prepare fixes its start position once, show adds the
 * window and lifts the suspended state, refresh pushes the current params to the window manager,
 * and setAttached(false) or release take the window away. onTouchEvent turns raw touches into
 * drags, which move params within the screen and report every step to the Listener, and into taps,
 * which go to performClick. When a drag ends the ball either closes, if the listener's callback
 * marked FabPrefs closed, or snaps to the nearer side edge. screenWidth and screenHeight bound
 * every move and are replaced by onResize.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import cn.m4399.operate.provider.SdkProvider;

/**
 * The ball as a window over its activity: it is dragged, snaps to the nearer side edge when
 * dropped, and a tap without a drag opens the user center.
 */
@SuppressLint("ViewConstructor")
class FloatBall extends FabBallView {
    private final WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private Listener listener;
    private boolean attached;
    private boolean added;
    /**
     * While suspended, onTouchEvent returns false, so touches are left unhandled.
     */
    private boolean suspended;
    private boolean dragging;
    /**
     * Raw touch point and ball position at ACTION_DOWN; every move is applied relative to these.
     */
    private float downX, downY;
    private int startX, startY;
    private int screenWidth, screenHeight;
    /**
     * Platform distance a finger may travel before a touch counts as a drag.
     */
    private final int touchSlop;

    FloatBall(Context context, BallStyle style) {
        super(context, style);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = FabWindow.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isAttached() {
        return attached;
    }

    /**
     * Detaching also takes the ball's window away.
     */
    void setAttached(boolean attached) {
        this.attached = attached;
        if (!attached) {
            removeWindow();
        }
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
        setAlpha(suspended ? 178 : 0xff);
    }

    /**
     * Builds the window parameters once, at the side the configuration asks for, halfway down.
     */
    void prepare() {
        if (params == null) {
            params = FabWindow.createLayoutParams(getContext());
            // Example with screenWidth 1080, screenHeight 1920 and size 120: a right start puts x
            // at 960, and y at 960 - 60 = 900 centres the ball vertically.
            params.x = FabController.startsRight() ? screenWidth - style.dimens.size : 0;
            params.y = screenHeight / 2 - style.dimens.size / 2;
        }
    }

    void show() {
        // Parameters must exist before addView; prepare keeps any earlier position.
        prepare();
        attached = true;
        setSuspended(false);
        if (!added) {
            try {
                // A failed add leaves added false, so the next show tries again.
                windowManager.addView(this, params);
                added = true;
            } catch (Exception e) {
                FabController.logger.e("add fab ball failed {0}", e.getMessage());
            }
        }
        // Called after every show, whether or not the add succeeded.
        if (listener != null) {
            listener.updatePosition();
        }
    }

    void refresh() {
        setCrossVisible(FabHint.isStarted());
        if (added) {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                FabController.logger.e("update fab ball failed {0}", e.getMessage());
            }
        }
        invalidate();
    }

    void release() {
        removeWindow();
        listener = null;
    }

    int getBallX() {
        // Zero until prepare has built the parameters.
        return params == null ? 0 : params.x;
    }

    int getBallY() {
        return params == null ? 0 : params.y;
    }

    void expand(boolean expanded) {
        setExpanded(expanded);
    }

    void onResize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (params != null) {
            // Snaps to the edge nearer the ball's centre on the new width and clamps y into the
            // new height; e.g. width 1920, size 100, x 900: the centre 950 is not past 960, so x
            // becomes 0.
            params.x = params.x + style.dimens.size / 2 > width / 2 ? width - style.dimens.size : 0;
            params.y = Math.max(0, Math.min(params.y, height - style.dimens.size));
            refresh();
        }
    }

    private void removeWindow() {
        if (added) {
            // Cleared before removal, as in FabLayout, so a failed removal is not retried.
            added = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.logger.e("remove fab ball failed {0}", e.getMessage());
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without params there is no position to move, so touches are ignored until prepare has
        // run.
        if (suspended || listener == null || params == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Distance is |dx| + |dy|: with touchSlop 16, a move of 10 right and 8 down (18)
                // starts the drag, and onStarted(..., true) fires once per drag.
                if (!dragging && Math.abs(dx) + Math.abs(dy) > touchSlop) {
                    dragging = true;
                    listener.onStarted(getContext(), true);
                }
                if (dragging) {
                    // Clamped so the whole ball stays on screen: x from 0 to screenWidth - size, y
                    // likewise.
                    params.x = Math.max(0, Math.min(screenWidth - style.dimens.size, startX + (int) dx));
                    params.y = Math.max(0, Math.min(screenHeight - style.dimens.size, startY + (int) dy));
                    refresh();
                    // The controller takes this as the drag point: it shows the close area and
                    // highlights it when the point is over it.
                    listener.onScreenSizeChanged((int) event.getRawX(), (int) event.getRawY());
                    listener.onPositionChanged(outcome(), new Fab.Emulator(screenWidth, screenHeight));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that never passed the slop is a tap; only ACTION_UP clicks, a cancel
                // does nothing.
                if (!dragging) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    break;
                }
                dragging = false;
                // Read before onStarted(..., false), so a close made by that call shows as closed
                // by this very drop.
                boolean wasAvailable = FabPrefs.isAvailable();
                // A drop on the highlighted close area marks the ball closed (FabPrefs).
                listener.onStarted(getContext(), false);
                // A closed ball skips the snap and the remaining callbacks.
                if (wasAvailable && !FabPrefs.isAvailable()) {
                    listener.onClosed();
                    break;
                }
                // Same nearer-edge rule as onResize.
                params.x = params.x + style.dimens.size / 2 > screenWidth / 2 ? screenWidth - style.dimens.size : 0;
                refresh();
                listener.onDragged(outcome());
                listener.onCloseAreaHidden();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Click listeners set on the view still run; then the listener and the assistant are told
        // of the tap.
        super.performClick();
        if (listener != null) {
            listener.onLayoutChanged();
        }
        SdkProvider.getInstance().getAssistant().onBallClicked();
        return true;
    }

    private Fab.Outcome outcome() {
        // The flag is true when the ball's centre lies on the right half of the screen.
        return new Fab.Outcome(params.x, params.y, params.x + style.dimens.size / 2 > screenWidth / 2);
    }

    interface Listener {
        void onAttached();

        void onLayoutChanged();

        boolean isAttached();

        void updatePosition();

        void onResize(int width, int height);

        void onScreenSizeChanged(int width, int height);

        void onClosed();

        void onCloseAreaHidden();

        void onDragged(Fab.Outcome outcome);

        void onPositionChanged(Fab.Outcome outcome, Fab.Emulator emulator);

        void onStarted(Context context, boolean firstTimes);
    }
}
