/*
 * Turns raw touch events on a DraggableView into drags, taps and edge snapping. ACTION_DOWN stops
 * any running snap and resets the gesture state. ACTION_MOVE past the touch slop moves the view by
 * the delta since the previous event. ACTION_UP snaps the view to the nearer side after a drag or
 * long press, and otherwise reports a tap with its x measured inside the view. EdgeSnapper drives
 * the snap with a Scroller, reposting itself on the view each frame and feeding offset deltas back
 * through onDrag.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

class SuspensionTouchHandler {
  private final DraggableView view;
  private final EdgeSnapper snapper;
  /**
   * Static, so every new handler overwrites the value for all instances.
   */
  private static int touchSlop;
  private int lastX;
  private int lastY;
  private int downX;
  private int downY;
  private long downTime;
  private boolean longPress;
  private boolean tapHandled;
  private boolean dragging;

  SuspensionTouchHandler(DraggableView view) {
    this.view = view;
    this.snapper = new EdgeSnapper(view);
    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
  }

  boolean onTouchEvent(final MotionEvent event) {
    if (MotionEvent.ACTION_DOWN == event.getAction()) {
      snapper.stop();
      lastX = downX = (int) event.getRawX();
      lastY = downY = (int) event.getRawY();
      tapHandled = false;
      downTime = System.currentTimeMillis();
      longPress = false;
      dragging = false;
    }

    // Once a tap has been reported, the rest of the gesture is swallowed; tapHandled is reset only
    // by the next ACTION_DOWN.
    if (tapHandled) return true;

    if (MotionEvent.ACTION_MOVE == event.getAction()) {
      // Long press is only detected on move events after 500 ms; a press held still with no moves
      // still ends as a tap.
      if ((System.currentTimeMillis() - downTime) > 500) {
        longPress = true;
      }
      int currentX = (int) event.getRawX(), currentY = (int) event.getRawY();
      int dx = currentX - lastX, dy = currentY - lastY;
      lastX = currentX;
      lastY = currentY;

      // The slop test uses the larger axis distance from the down point, but the applied delta is
      // from the previous event. With slop 8, moves of 5 then 5 px drag only the second 5 px; the
      // first is lost.
      int possibleEffectDistance = Math.max(Math.abs(currentX - downX), Math.abs(currentY - downY));
      boolean possibleEffectMove = possibleEffectDistance > touchSlop;
      // 屏幕范围内移动才响应
      if (possibleEffectMove && !isOutOfBounds()) {
        view.onDrag(dx, dy);
        dragging = true;
      }
    } else if (MotionEvent.ACTION_UP == event.getAction()) {
      if (longPress || dragging) {
        snapToEdge();
      } else {
        int notchInScreenHeight = 0;
        //横屏、未适配刘海屏且有刘海时，取刘海高度，否则刘海高度为0
        if (!OperateCenter.getInstance().getConfig().isPortrait()
            && !OperateCenter.getInstance().getConfig().compatNotch()
            && NotchHelper.hasNotch()) {
          notchInScreenHeight = NotchHelper.getNotchHeight(view.getContext());
        }
        String model = Device.Model;
        // vivo Y85A 直接取刘海高度
        if ("vivo Y85A".equals(model)) {
          notchInScreenHeight = NotchHelper.getNotchHeight(view.getContext());
        }
        // 三星 SM-G8870 刘海高度加倍
        if ("SM-G8870".equals(model)) {
          notchInScreenHeight += notchInScreenHeight;
        }
        // Raw screen x minus the view's left edge and any notch offset gives x inside the view.
        // For example, downX 300, posX 250 and notch 0 give 50.
        view.onTap(downX - view.getPosX() - notchInScreenHeight);
        tapHandled = true;
      }
    }
    return true;
  }

  void snapToEdge() {
    snapper.snapToEdge();
  }

  void cancelSnap() {
    snapper.reset();
  }

  /**
   * Allows x up to screenWidth minus half the view width. For screen 1080 and width 200, x above
   * 980 is out. y must stay between 0 and screenHeight minus height.
   */
  private boolean isOutOfBounds() {
    int x = view.getPosX(), y = view.getPosY();
    return x < 0 || x > view.getScreenWidth() - view.getWidth() + view.getWidth() / 2 || y < 0
        || y > view.getScreenHeight() - view.getHeight();
  }

  /**
   * Runnable that animates a snap, applying Scroller offset deltas to the view until the scroll
   * finishes.
   */
  private static class EdgeSnapper implements Runnable {

    private static final int MIN_DURATION = 100;
    private final DraggableView view;
    private final Scroller scroller;
    private boolean snapping;
    private int lastOffsetX;
    private int lastOffsetY;

    EdgeSnapper(DraggableView view) {
      scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
      this.view = view;
    }

    void snapToEdge() {
      int x = view.getPosX();
      if (!snapping) {
        snapping = true;
      }
      stop();

      // run() applies x offsets measured from 0, so x0 acts as the first step. A left snap ends
      // with posX at x0; a right snap ends at screenWidth - width. y is measured from posY capped
      // at y0, so only a view nearer the top than y0 moves down, to y0.
      int x0 = OperateCenter.getInstance().getConfig().isPortrait() ? Res.dip2px(12.0F) : Res.dip2px(46.0F);
      int y0;
      if (OperateCenter.getInstance().getConfig().isPortrait()) {
        y0 = Res.dip2px(41.0F);
      } else {
        y0 = Res.dip2px(21.0F);
      }

      int durationX;
      if (x < view.getScreenWidth() / 2) {
        // Duration scales at 250 ms per 800 px with a 100 ms floor. x 400 gives 125 ms, and x 200
        // gives 62, raised to 100.
        durationX = Math.max((int) ((Math.abs(x) * 1f / 800) * 250), MIN_DURATION);
        scroller.startScroll(x0, y0, -x, 0, durationX);
      } else {
        // endX is the distance to the right-edge position. Screen 1080, width 200 and x 700 give
        // endX 180 and a duration of 56, raised to 100.
        int endX = view.getScreenWidth() - view.getWidth() - x;
        durationX = Math.max((int) ((Math.abs(endX) * 1f / 800) * 250), MIN_DURATION);
        scroller.startScroll(0, y0, endX, 0, durationX);
      }

      view.post(this);
      lastOffsetX = 0;
      lastOffsetY = Math.min(y0, view.getPosY());
    }

    /**
     * Ends the scroll and drops any queued frame, so no further onDrag calls come from this snap.
     */
    void stop() {
      scroller.forceFinished(true);
      view.removeCallbacks(this);
    }

    void reset() {
      stop();
      snapping = false;
    }

    @Override
    public void run() {
      // Each frame passes only the change since the last offsets to onDrag, then reposts. Once the
      // Scroller reports it is done, the pending callback is removed.
      if (scroller.computeScrollOffset()) {
        int offsetX = scroller.getCurrX();
        int offsetY = scroller.getCurrY();
        view.onDrag(offsetX - lastOffsetX, offsetY - lastOffsetY);
        view.post(this);
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
      } else {
        view.removeCallbacks(this);
      }
    }
  }
}
