/*
 * Lists the position, size and scheduling calls the drag logic needs from a window view; getWidth,
 * getHeight, getContext, post and removeCallbacks match View's own methods, so a View subclass
 * already provides them.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * A window view that SuspensionTouchHandler can drag, snap to an edge and tap.
 */
interface DraggableView {
    int getPosX();

    int getPosY();

    int getScreenWidth();

    int getScreenHeight();

    int getWidth();

    int getHeight();

    Context getContext();

    void onDrag(int dx, int dy);

    /**
     * A tap at x inside the window.
     */
    void onTap(int x);

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);
}
