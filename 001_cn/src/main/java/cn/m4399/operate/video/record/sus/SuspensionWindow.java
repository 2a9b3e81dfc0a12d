/*
 * SuspensionView hosted as its own WindowManager window that the user can drag. It keeps its
 * position in posX and posY, mirrors it into layoutParams, and updates the window only when that
 * position changes. SuspensionTouchHandler interprets touches and calls back onDrag and onTap
 * through DraggableView. Each tap is resolved by onClickAt, and its result code and message go to
 * the listener as an action.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.WindowParamsFactory;
import cn.m4399.operate.extension.fab.FabWindow;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

@SuppressLint("ViewConstructor")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SuspensionWindow extends SuspensionView implements DraggableView {

  /**
   * Last position pushed to the window manager, used to skip updateViewLayout when nothing moved.
   */
  private int lastPosX;
  private int lastPosY;
  private int posX;
  private int posY;
  private int screenHeight;
  private int screenWidth;

  private final WindowManager.LayoutParams layoutParams;
  private final SuspensionTouchHandler touchHandler;
  private final WindowManager windowManager;

  private boolean attached;
  private SuspensionListener listener;

  SuspensionWindow(Context context, Config config, boolean isRecording) {
    super(context, config, isRecording);

    layoutParams = WindowParamsFactory.create();
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    touchHandler = new SuspensionTouchHandler(this);

    // Screen size and the initial state are set only when a window manager is available; otherwise
    // the screen size stays 0.
    if (windowManager != null) {
      Pair<Integer, Integer> res = FabWindow.getScreenSize(context);
      screenWidth = res.first;
      screenHeight = res.second;

      if (isRecording) {
        setRecording();
      } else {
        initStopped();
      }
    }
  }

  @Override
  public int getScreenHeight() {
    return screenHeight;
  }

  @Override
  public int getPosX() {
    return posX;
  }

  @Override
  public int getPosY() {
    return posY;
  }

  @Override
  public int getScreenWidth() {
    return screenWidth;
  }

  /**
   * The window is added only once, but every call starts a snap to the nearer edge.
   */
  void attachView() {
    if (!attached) {
      attached = true;
      windowManager.addView(this, layoutParams);
    }

    touchHandler.snapToEdge();
  }

  void detachView() {
    if (attached) {
      // The snap is cancelled and attached is cleared before removal, so queued snap frames cannot
      // reach onDrag. Removal errors are only logged.
      touchHandler.cancelSnap();
      attached = false;
      try {
        windowManager.removeViewImmediate(this);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  boolean isAttached() {
    return attached;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch notifies the listener before the handler sees the event.
    listener.onTouch();
    return touchHandler.onTouchEvent(event);
  }

  /**
   * layoutParams takes the raw values, while posY is clamped to 0 through screenHeight minus
   * height and posX is not clamped. y -30 puts -30 in layoutParams and leaves posY at 0.
   */
  private void moveTo(int x, int y) {
    layoutParams.x = posX = x;
    layoutParams.y = posY = y;
    if (y < 0) {
      posY = 0;
    } else if (y > (screenHeight - getHeight())) {
      posY = screenHeight - getHeight();
    }
  }

  @Override
  public void onDrag(int dx, int dy) {
    if (!attached) return;

    // The deltas are added to the fields first, and moveTo then stores the sums.
    moveTo(posX += dx, posY += dy);
    if (lastPosX != layoutParams.x || lastPosY != layoutParams.y) {
      lastPosX = layoutParams.x;
      lastPosY = layoutParams.y;
      try {
        windowManager.updateViewLayout(this, layoutParams);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onTap(int x) {
    onClickAt(x, new AlListener<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
        if (listener != null) {
          listener.onAction(result.code(), result.message());
        }
      }
    });
  }

  void setListener(SuspensionListener listener) {
    this.listener = listener;
  }

  public interface SuspensionListener {

    void onTouch();

    void onAction(int action, String extra);
  }
}
