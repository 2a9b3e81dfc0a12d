/*
 * Ties one activity's floating ball, panel, close area and hint together and answers lifecycle,
 * ball and FabCallback events for them. The constructor builds the views only for a valid
 * activity, and the callbacks that use ball, panel or closeArea without a null check assume it
 * did. Attaching prepares the ball, registers with the host and shows it. Pausing or destroying
 * releases everything. Drags and resizes are forwarded to the panel, ball and close area. The
 * controller also measures how long the ball stays shown, reports durations through EventReporter,
 * and hit-tests raw touch-downs against the ball.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;

import org.json.JSONObject;

class FabController2 implements FabHost.ActivityListener, FloatBall.Listener, FabCallback {
    private FloatBall ball;
    private FabLayout panel;
    private long showStartTime;
    /**
     * Time collected across pause and resume cycles that have not been reported yet. It is added
     * to the current span when the next report is made.
     */
    private long accumulatedDuration;
    private FabHost host;
    private Fab.Listener callback;
    private FabHint hint;
    private FabCloseArea closeArea;
    /**
     * Cleared when the ball is dropped on the close area and set again 500 ms after onStarted.
     * onResume does nothing while it is false.
     */
    private boolean enabled = true;
    private int activityHash;
    /**
     * Set by markPending, so the next trackDuration(false, true) adds time to the total instead of
     * reporting it.
     */
    private boolean pendingPause;
    private boolean tracking;

    FabController2(Fab.ChannelItem item) {
        Activity activity = item.activity;
        if (AlChecker.isActivityValid(activity)) {
            host = new FabHost(activity);
            ball = FabBallView.builder(activity)
                    .setLogo(item.logo)
                    .setColor(item.color)
                    .build();
            // Recorded so callers can match this controller to its activity without holding on to
            // it.
            activityHash = activity.hashCode();

            closeArea = new FabCloseArea(activity);
            panel = new FabLayout(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause runs the same full teardown as a destroy.
        onDestroy();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onDestroy() {
        // Reports the shown duration first, if tracking is on, before the views are released.
        trackDuration(false, false);

        if (ball != null) {
            ball.setSuspended(false);
            if (ball.isAttached()) {
                ball.setAttached(false);
            }
            ball.release();

            // closeArea and panel are released only inside the ball check, because the constructor
            // creates all three together.
            closeArea.remove();
            panel.dismiss();

            host.release();
        }
        if (hint != null) {
            hint.stop();
        }

        // Event 130 is reported on every call, even when no views were built.
        EventReporter.report(130);
    }

    @Override
    public void onAttached() {
        // Returns early if the ball is already attached, so repeated attach callbacks neither
        // register twice nor show twice.
        if (ball.isAttached()) {
            return;
        }

        // The ball is prepared before the host registration and the listener are set, and it is
        // shown last.
        ball.prepare();
        host.register(this);
        ball.setListener(this);

        ball.show();
    }

    @Override
    public void onLayoutChanged() {
        panel.refresh();
    }

    @Override
    public boolean isAttached() {
        return ball.isAttached();
    }

    @Override
    public void updatePosition() {
        int x = ball.getBallX();
        int y = ball.getBallY();
        final int size = ball.getDiameter();
        panel.updatePosition(x, y, size);
    }

    int getActivityHash() {
        return activityHash;
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ball.getBallX(), ball.getBallY());
    }

    boolean isAvailable() {
        return FabPrefs.isAvailable();
    }

    boolean isBallHiddenForClose() {
        // True only when the close area is highlighted and the ball is GONE, which is how a drop
        // on the close area looks.
        return closeArea != null && closeArea.isHighlighted() && ball.getVisibility() == View.GONE;
    }

    boolean isReady() {
        return FabPrefs.isReady();
    }

    boolean isBallShown() {
        return isAttached() && ball.getVisibility() == View.VISIBLE;
    }

    public void markPending() {
        this.pendingPause = true;
    }

    void restoreBall() {
        if (ball == null) {
            return;
        }

        // The ball is marked attached, then hidden and suspended, prepared again, and finally made
        // visible.
        ball.setAttached(true);
        hideBall(false);
        ball.prepare();
        showBall();
    }

    void showBall() {
        if (ball != null) {
            ball.setVisibility(View.VISIBLE);
            ball.show();
            ball.refresh();
            // Showing the ball stops any running hint.
            if (hint != null) {
                hint.stop();
            }
        }
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    void markTracking() {
        tracking = true;
    }

    @Override
    public void onClosed() {
        SdkProvider.getInstance().getAssistant().setEnabled(false);

        ball.setAttached(false);
    }

    @Override
    public void onCloseAreaHidden() {
    }

    @Override
    public void onDragged(Fab.Outcome outcome) {
        onPositionChanged(outcome, null);
    }

    @Override
    public void onPositionChanged(Fab.Outcome outcome, Fab.Emulator emulator) {
        // Position changes are ignored while the ball is not attached.
        if (!isAttached()) {
            return;
        }

        panel.update(outcome, emulator);
        updatePosition();
    }

    @Override
    public void onResize(int width, int height) {
        panel.onResize(width, height);
        ball.onResize(width, height);
        // setScreenSize leaves the close area removed from its window, so it is added again on the
        // next show().
        closeArea.setScreenSize(width, height);
    }

    void setBallExpanded(boolean expanded) {
        if (ball != null) {
            ball.expand(expanded);
        }
    }

    @Override
    public void setBallVisible(boolean visible) {
        if (isAttached()) {
            ball.setCrossVisible(visible);
        }
    }

    void hideBall(boolean reset) {
        if (ball != null) {
            ball.setVisibility(View.GONE);
            if (reset) {
                // With reset, the ball is also marked attached, and it is suspended either way.
                ball.setAttached(true);
            }
            ball.setSuspended(true);
        }
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        if (closeArea != null) {
            closeArea.hide();
        }
    }

    @Override
    public void setListener(Fab.Listener listener) {
        callback = listener;
    }

    @Override
    public void trackDuration(boolean started, boolean resume) {
        // Example: start at 1000 ms, then markPending and a pause-resume call at 4000 ms give an
        // accumulated 3000 ms and restart the span. A final stop at 6000 ms reports a duration of
        // 5000. Without tracking set, a stop call does nothing.
        if (started) {
            showStartTime = System.currentTimeMillis();
        } else if (tracking) {
            long nowAt = System.currentTimeMillis();
            if (resume && pendingPause) {
                accumulatedDuration = accumulatedDuration + nowAt - showStartTime;
                showStartTime = System.currentTimeMillis();
                pendingPause = false;
                return;
            }

            JSONObject jb = new JSONObject();
            try {
                jb.put("duration", String.valueOf(accumulatedDuration + nowAt - showStartTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReporter.reportData(73, jb.toString());

            // Event 72 is sent only when no pause was pending and no time was collected from
            // earlier spans.
            if (!pendingPause && accumulatedDuration <= 0) {
                EventReporter.report(72);
            }
            accumulatedDuration = 0;
            // The total is reset and tracking is cleared, so later stop calls report nothing until
            // markTracking.
            tracking = false;
        }
    }

    @Override
    public void onResume() {
        // The timer starts and the listener is told only while enabled and a listener is set.
        if (callback != null && enabled) {
            trackDuration(true, false);
            callback.onShow();
        }
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        // The panel is dismissed and the close area is shown. The two values are then tested as a
        // point against the close area.
        panel.dismiss();
        closeArea.show();
        closeArea.updateHighlight(width, height);
    }

    @Override
    public void onStarted(Context context, boolean firstTimes) {
        // Hide the close area if it was shown.
        closeArea.hide();
        // hide() does not clear highlighted, so the result of the last updateHighlight still
        // counts here. A drop inside the bar, when this is not the first start, disables the ball
        // and records the close in FabPrefs.
        if (closeArea.isHighlighted() && !firstTimes) {
            enabled = false;
            FabPrefs.markClosed(context);
        }
        EventReporter.report(1);
        // Re-enabled on the main thread after 500 ms, so an onResume that arrives during that
        // window is ignored.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                enabled = true;
            }
        }, 500L);
    }

    void handleTouch(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and a ball position of (0, 0) is taken to mean the ball is
        // not placed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int rawX = (int) ev.getRawX();
            int rawY = (int) ev.getRawY();
            Pair<Integer, Integer> value = getBallPosition();
            Integer ballX = value.first;
            Integer ballY = value.second;

            ballX = ballX == null ? 0 : ballX;
            ballY = ballY == null ? 0 : ballY;
            if (ballX == 0 && ballY == 0) {
                return;
            }
            final int ballSize = ball.getDiameter();
            AlLog.i("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
            // bottomXY extends the hit box to the right and downward. By default it is half the
            // diameter.
            int bottomXY = ballSize / 2;

            String model = Device.Model;
            AlLog.e("operate:-- %s", model);
            // Listed models use the absolute ball position as hit extent when notch compat is off.
            if (!OperateCenter.getInstance().getConfig().compatNotch() && (model.equals("SM-G9730") || model.equals("ANE-TL00") || model.equals("V2199A") || model.contains("YAL-AL") || model.equals("V2196A") || model.equals("24129PN74C"))) {
                bottomXY = Math.abs(ballX);
                ballY = Math.abs(ballY);
            }
            AlLog.i("assist click x: %s, y: %s", rawX, rawY);
            // Example: ball at (100, 500) with diameter 104 gives bottomXY = 52, so a hit needs x
            // in (74, 256) and y in (466, 621).
            if (rawX > ballX - ballSize / 4 && rawX < ballX + ballSize + bottomXY
                    && rawY > ballY - ballSize / 3 && rawY < ballY + ballSize + bottomXY / 3) {
                SdkProvider.getInstance().getAssistant().onBallClicked();
            }
        }
    }

    void showHint(boolean guide, String positive, String negative) {
        // The guided flag is saved first. The hint is created once and bound to the settings only
        // if guide is false on that first creation.
        FabPrefs.setGuided(guide);
        if (hint == null) {
            hint = new FabHint();

            if (!guide) {
                hint.bind(SdkProvider.getInstance().getSettings());
            }
        }

        if (guide) {
            hint.stop();
            ActivityExt.toast(positive);
        } else {
            hint.start();
            // The message is chosen after start(), so it depends on whether the hint actually
            // started.
            ActivityExt.toast(FabHint.isStarted() ? positive : negative);
        }
    }

}
