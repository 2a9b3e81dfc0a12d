/*
 * Shows the comment prompt built from a CommentEntity, with a close icon and up to three buttons.
 * The top button opens CommentFragment, which reports whether the user commented through
 * SdkProvider.commentResultListener; the constructor replaces that listener with one bound to this
 * dialog. The negative button and the close or positive actions update two daily "date,count"
 * counters in SdkPreference, which CommentController reads to stop further prompts. Dismissing
 * also stops watching the user and, when cycle is 0, lets the controller re-arm the prompt. The
 * dialog also closes itself when the user changes.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Comment entrance dialog.
 */
public class CommentDialog extends AbsDialog
        implements View.OnClickListener, AlListener<String>, Observer {

    /**
     * Keys shared with CommentController; both values have the form "yyyy-MM-dd,count".
     */
    static final String KEY_NOT_PROMPT_TIMES = "key_comment_not_prompt_times";
    static final String KEY_EXPERIENCE_AGAIN_TIMES = "key_comment_experience_again_times";
    private final CommentEntity entity;

    public CommentDialog(@NonNull Activity context, CommentEntity comment) {
        super(context, new Builder()
                .layout(Res.layout("m4399_ope_comment_dialog"))
                .width(Res.dimen("m4399_dialog_width_304")));
        setOwnerActivity(context);
        entity = comment;
        // A single global slot, so only the most recently constructed dialog receives comment
        // results.
        SdkProvider.instance().commentResultListener = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // A dialog already dismissed ignores a later result.
                if (!isShowing()) {
                    return;
                }
                boolean commented = result.success();
                // A confirmed comment counts as one more experience-again use and closes the
                // dialog; the toast shows in both cases.
                if (commented) {
                    recordExperienceAgain();
                    dismiss();
                }
                ActivityExt.toast(commented ? entity.commentSuccess : entity.unComment);
            }
        };
    }

    @Override
    protected void initData() {}

    @Override
    public void dismiss() {
        // Only a zero cycle asks the controller to re-arm; the null check matters because
        // initViews dismisses when there is no entity.
        if (entity != null && entity.cycle == 0) {
            SdkProvider.instance().commentController.recheckPending();
        }
        // Pairs with the registration in initViews.
        SdkProvider.instance().unregisterUserObserver(this);
        super.dismiss();
    }

    @Override
    protected void initViews() {
        // Without an entity there is nothing to show, so the dialog closes at once.
        if (entity == null) {
            ActivityExt.toast(Res.string("m4399_error_broken_state"));
            dismiss();
            return;
        }

        // Watch login state.
        SdkProvider.instance().registerUserObserver(this);

        // Close button
        ImageView close = (ImageView) findViewById(Res.id("m4399_ope_id_iv_close"));
        // closeVisible is true when the response had a "btn_x" object.
        close.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        close.setOnClickListener(this);

        // Content
        AlignTextView content = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_message"));
        content.setContent(entity.content, Res.color("m4399_ope_color_333333"), 3.0F, 16);
        // Label clicks inside the content arrive at onFinished.
        content.setOnALabelClick(this);

        // Buttons
        Button top = (Button) findViewById(Res.id("m4399_ope_id_btn_top"));
        Button negative = (Button) findViewById(Res.id("m4399_ope_id_btn_negative"));
        Button positive = (Button) findViewById(Res.id("m4399_ope_id_btn_positive"));
        // Buttons with no name are hidden; the entity always creates all three button objects, so
        // only name can be empty.
        bindButton(top, entity.topButtonEntity.name);
        bindButton(negative, entity.negativeButtonEntity.name);
        bindButton(positive, entity.positiveButtonEntity.name);
        // The divider shows only when both bottom buttons are visible.
        findViewById(Res.id("m4399_ope_id_line")).setVisibility(
                negative.getVisibility() == View.VISIBLE && positive.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
    }

    // Click events
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id("m4399_ope_id_iv_close")) {
            // This is same as the second time to experience.
            recordExperienceAgain();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_top")) {
            // The dialog stays open while CommentFragment runs; it closes later through
            // commentResultListener.
            AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class).fragment(CommentFragment.class)
                    .theme(Res.style("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == Res.id("m4399_ope_id_btn_negative")) {
            // Counts a "do not prompt" choice for today before closing.
            recordNotPrompt();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_positive")) {
            // Dismisses before scheduling. scheduleComment cancels any timer that dismiss's
            // recheck may start, so only one stays armed.
            dismiss();
            // Schedule the prompt again unless the daily limit was reached.
            if (!recordExperienceAgain()) {
                SdkProvider.instance().commentController.scheduleComment(entity);
            }
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        LabelClickHandler.handle(SdkProvider.instance().activity(), this, result.data());
    }

    @Override
    public void update(Observable o, Object arg) {
        // Closes on any user change; any Throwable from dismiss is swallowed.
        if (arg instanceof UserModel) {
            try {
                dismiss();
            } catch (Throwable ignore) {
                // Do nothing.
            }
        }
    }

    /**
     * Button text is rendered as HTML, and hidden buttons get no click listener.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }

    /**
     * Returns true once today's count has reached times. With times 2: no record stores "today,1"
     * and returns false; the next call raises it to 2, records a not-prompt and returns true;
     * further calls today return true without writing. A record from an earlier day resets to 1
     * and returns false, so the first record of a day never returns true, even when times is 1.
     */
    private boolean recordExperienceAgain() {
        String times = SdkPreference.get(KEY_EXPERIENCE_AGAIN_TIMES, "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        if (!TextUtils.isEmpty(times)) {
            String[] pair = times.split(",");
            if (pair[0].equals(today)) {
                if (Integer.parseInt(pair[1]) >= entity.times) {
                    return true;
                } else {
                    int count = Integer.parseInt(pair[1]) + 1;
                    SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, today + "," + count);
                    if (count >= entity.times) {
                        recordNotPrompt();
                        return true;
                    }
                }
            } else {
                SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, today + "," + 1);
            }
        } else {
            SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, today + "," + 1);
        }

        return false;
    }

    /**
     * Raises the count only when the record is from an earlier day and still below totalTimes, so
     * it grows at most once a day. With totalTimes 3, an earlier-day count of 2 becomes "today,3";
     * a record dated today, or a count of 3, stays unchanged.
     */
    private void recordNotPrompt() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        String times = SdkPreference.get(KEY_NOT_PROMPT_TIMES, "");
        if (!TextUtils.isEmpty(times)) {
            String[] pair = times.split(",");
            if (!pair[0].equals(today) && Integer.parseInt(pair[1]) < entity.totalTimes) {
                String record = today + "," + (Integer.parseInt(pair[1]) + 1);
                SdkPreference.set(KEY_NOT_PROMPT_TIMES, record);
            }
        } else {
            // First time click.
            String record = today + "," + 1;
            SdkPreference.set(KEY_NOT_PROMPT_TIMES, record);
        }
    }
}
