/*
 * A ResultHandler step that stops the results asks picks, failures by default, and shows a confirm
 * dialog with the result's message. Cancel forwards the result to the sink; retry calls the
 * RetryCallback instead, so this result never reaches the sink on that path and the chain goes on
 * only through whatever the retry produces. Subclasses can change which results ask and the dialog
 * title.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.ResultSink;
import cn.m4399.operate.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * On a failure, asks whether to try again. Retry runs the callback
 * and keeps the result; cancel passes it on. Other results pass on at once.
 */
public class AlResultHandlerFailureRetry<T> implements ResultHandler<T> {
    private final Activity activity;
    private final RetryCallback callback;

    public AlResultHandlerFailureRetry(Activity activity, RetryCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void handle(@NonNull final AlResult<T> result, @NonNull final ResultSink<T> sink) {
        // Without a live activity there is nowhere to show the dialog, so the result passes on
        // just as an unasked one would.
        if (!asks(result) || activity == null || activity.isFinishing()) {
            sink.next(result);
            return;
        }
        // Not cancelable, so the dialog closes only through one of its two buttons, and one of the
        // two paths always runs.
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(title())
                .cancelable(false)
                .negativeButton(Res.string("m4399_ope_retry_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sink.next(result);
                    }
                })
                .positiveButton(Res.string("m4399_ope_retry_again"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first, so a retry that fails again can show a
                        // new one.
                        callback.onRetry();
                    }
                }), result.message()).show();
    }

    /** Whether the result is one to ask about. */
    protected boolean asks(AlResult<T> result) {
        return !result.success();
    }

    protected int title() {
        return Res.string("m4399_ope_retry_failure_title");
    }
}
