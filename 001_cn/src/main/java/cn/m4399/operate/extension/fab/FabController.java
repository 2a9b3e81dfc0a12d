/*
 * Manages one floating ball over the game's activity. start registers the lifecycle callbacks once
 * and attaches a FabController2 to the activity. Later resumes of an activity of the same class
 * attach a new ball when none is attached, and destroying that activity detaches the ball. Every
 * show path goes through canShow, which needs the ball enabled, left visible by the host, no open
 * source and FabPrefs available. Sources and the host only hide the ball, while disabling destroys
 * it.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.graphics.Color;

import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.util.EnumSet;

/**
 * The SDK's floating ball ("assistant"). start(activity) puts the ball on the game's activity
 * when the configuration asks for a float button, and a ball is built again (FabController2) each
 * time that activity resumes. A tap opens the user center. The ball stays hidden while a source
 * (user center, recording window) is shown, while the host hid it (showWindow(false)) and after a
 * drop on the close area (setEnabled(false)).
 */
public class FabController extends ActivityLifecycle {
    static final JULLogger logger = JUL.getLogger("fab");

    public enum ShowSource {USER_CENTER, RECORD}

    /**
     * The sources currently covering the screen; the ball may only show while this set is empty.
     * EnumSet holds each source once, so a source shown twice needs only one close.
     */
    private final EnumSet<ShowSource> sources = EnumSet.noneOf(ShowSource.class);
    /**
     * Null until a successful start, so it also shows whether the lifecycle callbacks are
     * registered.
     */
    private Class<? extends Activity> hostClass;
    private Activity activity;
    private FabController2 ball;
    private boolean enabled = true;
    /**
     * The host's choice through showWindow. It is kept apart from enabled, so hiding by the host
     * never destroys the ball.
     */
    private boolean visible = true;

    public FabController() {
    }

    /**
     * Puts the ball on this activity (and on later resumes of an activity of its class), if the
     * configuration has the float button on. Calling it again with another activity moves it.
     */
    public void start(Activity activity) {
        // The notch check may turn notch compat on, which the ball's hit box (handleTouch) reads.
        new NotchScreenHelper().checkNotchSupport();
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null || !config.isShowFloatButton() || !AlChecker.isActivityValid(activity)) {
            return;
        }
        // Registering only on the first successful start keeps each lifecycle callback from
        // arriving twice.
        if (hostClass == null) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        // Replaced on every call, so resumes are matched against the class of the last activity
        // passed to start.
        hostClass = activity.getClass();
        attach(activity);
    }

    /**
     * The host's show/hide of the account window (AccountManager.showWindow).
     */
    public void showWindow(boolean show) {
        visible = show;
        // Showing goes through refresh, so sources, enabled and FabPrefs still decide whether the
        // ball appears.
        if (show) {
            refresh();
        } else if (ball != null) {
            ball.hideBall(false);
        }
    }

    public boolean isBallShown() {
        return ball != null && ball.isBallShown();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            // reopen runs before refresh, whose canShow check reads FabPrefs.isAvailable.
            FabPrefs.reopen();
            refresh();
        } else {
            // The activity is kept after detach, so enabling again rebuilds the ball on the same
            // activity.
            detach();
        }
    }

    public void onBallClicked() {
        // Does nothing when the activity is no longer valid or no user center is set.
        if (AlChecker.isActivityValid(activity) && SdkProvider.getInstance().userCenter != null) {
            SdkProvider.getInstance().userCenter.show(activity);
        }
    }

    public void onSourceShown(ShowSource source) {
        // This only hides the ball; the object stays, so refresh can restore it when the last
        // source closes.
        sources.add(source);
        if (ball != null) {
            ball.hideBall(false);
        }
    }

    public void onSourceClosed(ShowSource source) {
        sources.remove(source);
        refresh();
    }

    public void addSource(ShowSource source) {
        onSourceShown(source);
    }

    public void removeSource(ShowSource source) {
        onSourceClosed(source);
    }

    static boolean startsRight() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // True when the configured position's enum name contains "RIGHT". With no configuration or
        // no position, the result is false.
        return config != null && config.getPopWinPosition() != null
                && config.getPopWinPosition().name().contains("RIGHT");
    }

    private boolean canShow() {
        return enabled && visible && sources.isEmpty() && FabPrefs.isAvailable();
    }

    /**
     * Brings the ball back on the current activity: restored if it is still built, else built.
     */
    private void refresh() {
        if (!canShow() || activity == null) {
            return;
        }
        // A ball that is still attached is restored in place. One torn down by a pause, or never
        // built, is replaced by a fresh attach.
        if (ball != null && ball.isAttached()) {
            ball.restoreBall();
        } else {
            attach(activity);
        }
    }

    private void attach(Activity a) {
        // Any previous ball is destroyed first, so at most one ball exists at a time. The activity
        // is kept even when nothing is shown, so refresh can build the ball later.
        detach();
        activity = a;
        if (!canShow()) {
            return;
        }
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // The logo style is the enum's ordinal, or 0 when it is unset; the ball colour is always
        // white.
        int logo = config.getPopLogoStyle() == null ? 0 : config.getPopLogoStyle().ordinal();
        ball = new FabController2(new Fab.ChannelItem(a, logo, Color.WHITE));
        // A ball whose getActivityHash returns 0 is discarded, and nothing is shown.
        if (ball.getActivityHash() == 0) {
            ball = null;
            return;
        }
        ball.onAttached();
        ball.markTracking();
        ball.trackDuration(true, false);
    }

    private void detach() {
        if (ball != null) {
            // The field is cleared before onDestroy runs, so isBallShown and refresh already treat
            // the ball as gone.
            FabController2 old = ball;
            ball = null;
            old.onDestroy();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        // Only activities of the host's class get a ball, and only when none is attached, so a
        // ball dropped on pause is rebuilt here on resume.
        if (hostClass != null && hostClass.isInstance(a) && (ball == null || !ball.isAttached())) {
            attach(a);
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        // FabController2 tears its views down on pause by itself (FabHost); only the reference goes.
        if (a == activity) {
            ball = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            // Only the tracked activity's destruction clears the state; a later activity of the
            // same class gets its ball when it resumes.
            detach();
            activity = null;
        }
    }
}
