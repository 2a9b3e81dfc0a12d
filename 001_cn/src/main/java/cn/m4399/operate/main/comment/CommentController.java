/*
 * Decides when to show a dialog asking the user to comment on the game. showCommentDialog is the
 * manual path (type "1") and checkAndPrompt is the automatic one (type "2"). Both first ask the
 * server through checkCommentState, where success means the user has already commented, and only
 * then fetch the dialog content as a CommentEntity. The automatic path also checks the daily
 * counters that CommentDialog stores in SdkPreference. It then arms a TimeMachine task that shows
 * the dialog once entity.cycle has elapsed. The timer, pendingEntity and dialogShown are shared
 * with CommentDialog, which calls scheduleComment and recheckPending when it closes.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Controller used to judge conditions and show the comment dialog.
 */
public class CommentController implements Observer {
    private static final String COMMENT_CHECK_URL = "https://api.sdk.example/openapiv2/comment-check.html";
    private static final String COMMENT_URL = "https://api.sdk.example/openapiv2/comment.html";
    /**
     * Last entity fetched for the automatic prompt, kept so recheckPending can arm the timer again
     * after a dialog closes.
     */
    private CommentEntity pendingEntity;
    private TimeMachine.Task timeTask;
    private TimeMachine timeMachine;
    /**
     * Set when the manual path shows a dialog, so an automatic fetch only stores its entity and
     * does not start a timer; recheckPending clears it.
     */
    private boolean dialogShown;

    @Override
    public void update(Observable o, Object arg) {
        // Any change to the user model, such as a login or logout, drops the pending prompt.
        if (arg instanceof UserModel) {
            cancelTimer();
        }
    }

    /**
     * Also stops watching the user, so a later change does not call back in; with no timer it only
     * unregisters.
     */
    void cancelTimer() {
        SdkProvider.instance().unregisterUserObserver(this);
        if (timeMachine != null && timeTask != null) {
            timeMachine.stop();
            timeMachine.removeTask(timeTask);
            timeMachine = null;
            timeTask = null;
        }
    }

    /**
     * The stored value is "date,count". The limit counts as not reached only when there is no
     * record, or the record is from another day with a count below totalTimes. With totalTimes 3,
     * a record from an earlier day with count 2 gives false, while a record dated today or a count
     * of 3 gives true.
     */
    private boolean isNotPromptLimitReached(CommentEntity entity) {
        String notPromptTimes = SdkPreference.get(CommentDialog.KEY_NOT_PROMPT_TIMES, "");
        boolean limitReached = false;
        if (!TextUtils.isEmpty(notPromptTimes)) {
            String[] pair = notPromptTimes.split(",");
            // Uses the device clock and default locale, the same format CommentDialog writes, so
            // the string comparison matches.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());
            if (!pair[0].equals(today) && Integer.parseInt(pair[1]) < entity.totalTimes) {
                limitReached = false;
            } else {
                limitReached = true;
            }
        }
        return limitReached;
    }

    public void showCommentDialog(final Activity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity,
                Res.string("m4399_ope_loading"));
        checkCommentState(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // A check that succeeds means the user has already commented, so the server
                // message is shown instead of the dialog.
                if (!result.success()) {
                    fetchCommentEntity("1", new AlListener<CommentEntity>() {
                        @Override
                        public void onFinished(AlResult<CommentEntity> result) {
                            dialog.dismiss();
                            // The progress dialog is dismissed either way, but nothing is shown if
                            // the user logged out while the requests ran.
                            if (SdkProvider.instance().user().isValid()) {
                                if (result.success()) {
                                    // Drops any armed automatic prompt so it cannot show a second
                                    // dialog on top of this one.
                                    cancelTimer();
                                    dialogShown = true;
                                    new CommentDialog(activity, result.data()).show();
                                } else {
                                    ActivityExt.toast(result.message());
                                }
                            }
                        }
                    });
                } else {
                    dialog.dismiss();
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    public void checkAndPrompt() {
        // The automatic prompt runs only when the comment feature is enabled in the SDK config.
        boolean allowed = SdkProvider.instance().config().features.comment;
        if (allowed) {
            checkCommentState(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        return;
                    }
                    fetchCommentEntity("2", new AlListener<CommentEntity>() {
                        @Override
                        public void onFinished(AlResult<CommentEntity> result) {
                            if (SdkProvider.instance().user().isValid() && result.success()) {
                                CommentEntity entity = result.data();
                                // Either daily counter at its limit stops the automatic prompt
                                // before anything is stored.
                                if (isNotPromptLimitReached(entity) ||
                                        isExperienceLimitReached(entity)) {
                                    return;
                                }
                                pendingEntity = entity;
                                // While a manual dialog is open, the entity is only kept;
                                // recheckPending arms the timer later.
                                if (!dialogShown) {
                                    scheduleComment(entity);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Cancels any earlier timer first, so at most one prompt task exists. The task drops itself
     * when the user becomes invalid. Once elapsed reaches entity.cycle, it re-checks the server
     * and shows the dialog only if the user has not commented.
     */
    void scheduleComment(final CommentEntity entity) {
        cancelTimer();
        SdkProvider.instance().registerUserObserver(this);
        pendingEntity = entity;
        timeMachine = new TimeMachine(1L);
        timeTask = new TimeMachine.Task(entity.cycle) {
            @Override
            public void onTick(boolean isProgress, long last, long elapsed, long totalTime) {
                if (!SdkProvider.instance().user().isValid()) {
                    cancelTimer();
                    return;
                }

                if (elapsed >= entity.cycle) {
                    cancelTimer();
                    checkCommentState(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (!result.success()) {
                                (new CommentDialog(SdkProvider.instance().activity(), entity))
                                        .show();
                            }
                        }
                    });
                    // Cleared as soon as the check is sent, before its answer arrives, so the
                    // dialog's recheckPending finds nothing to reschedule.
                    pendingEntity = null;
                }
            }
        };
        timeMachine.addTask(timeTask);
        timeMachine.start();
    }

    /**
     * True only when the record is dated today and its count has reached times. With times 2, a
     * record for today with count 2 gives true and with count 1 gives false, and any earlier date
     * gives false. A null entity also gives false.
     */
    private boolean isExperienceLimitReached(CommentEntity entity) {
        if (entity == null) {
            return false;
        }
        String experienceAgainTimes = SdkPreference.get(
                CommentDialog.KEY_EXPERIENCE_AGAIN_TIMES, "");

        if (!TextUtils.isEmpty(experienceAgainTimes)) {
            String[] pair = experienceAgainTimes.split(",");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());

            return (pair[0].equals(today) && Integer.parseInt(pair[1]) >= entity.times);
        }

        return false;
    }

    /**
     * Called by CommentDialog.dismiss when entity.cycle is 0. When today's limit is not reached,
     * it re-arms the timer for a pending entity if the user still has not commented, and clears
     * dialogShown. At the limit, it leaves both untouched.
     */
    void recheckPending() {
        if (!isExperienceLimitReached(pendingEntity)) {
            if (pendingEntity != null) {
                checkCommentState(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (!result.success()) {
                            //  Reset timer.
                            scheduleComment(pendingEntity);
                        }
                    }
                });
            }
            dialogShown = false;
        }
    }

    /**
     * Callers treat success of the passed result as "already commented"; a failed request reaches
     * the listener as AlResult.BAD.
     */
    void checkCommentState(final AlListener<Void> listener) {
        Map<String, String> form = SdkProvider.instance().commonParams();
        form.put("state", SdkProvider.instance().user().state);
        Request.post().api(COMMENT_CHECK_URL).body(form).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.success()) {
                    JSONObject json = result.data().json();
                    int code = json.optInt("code");
                    boolean commented = json.optBoolean("result");
                    String message = json.optString("message");
                    // The server's code, its boolean result and its message are packed into one
                    // AlResult for the listener.
                    listener.onFinished(new AlResult<>(code, commented, message));
                } else {
                    listener.onFinished(AlResult.BAD);
                }
            }
        });
    }

    /**
     * The response is parsed into a CommentEntity; type is "1" for the manual dialog and "2" for
     * the automatic prompt.
     */
    private void fetchCommentEntity(String type, final AlListener<CommentEntity> listener) {
        Map<String, String> form = SdkProvider.instance().commonParams();
        form.put("state", SdkProvider.instance().user().state);
        form.put("type", type);
        Request.post().api(COMMENT_URL)
                .body(form)
                .execute(CommentEntity.class, new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> result) {
                        listener.onFinished(result);
                    }
                });
    }
}
