/*
 * Singleton that owns the floating record-control window and turns its tap actions into calls on
 * RecordManager. The first toggleSuspension call with a valid activity builds the window and its
 * SuspensionHelper and attaches the window with this object as listener. It also registers this
 * object as an observer of SdkProvider. Later calls only switch the window between the recording
 * and stopped looks. onAction routes each action code to RecordManager, and ACTION_FINISH and
 * release tear the window down through dismissSuspension. That teardown nulls suspensionView, so
 * the next toggle builds a fresh window.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.DialogGuard;
import cn.m4399.operate.RecordLauncher;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.Observable;
import java.util.Observer;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordSuspensionManager implements SuspensionWindow.SuspensionListener, Observer {

  /**
   * Non-null only between creation in toggleSuspension and dismissSuspension; its null state is
   * what toggleSuspension uses to decide between building a window and updating the existing one.
   */
  private SuspensionWindow suspensionView;
  /**
   * Created together with suspensionView, so it is non-null whenever suspensionView is.
   */
  private SuspensionHelper helper;

  private static final RecordSuspensionManager INSTANCE = new RecordSuspensionManager();

  /**
   * Action codes reported by the window through SuspensionListener.onAction; the window passes the
   * result code from onClickAt as the action and the result message as extra.
   */
  static final int ACTION_FINISH = 1;
  static final int ACTION_SAVE_SUCCESS = 2;
  static final int ACTION_SAVE_DIALOG = 3;
  static final int ACTION_END_RECORD = 4;
  static final int ACTION_INTERRUPTED = 5;

  /**
   * Adds the RECORD source to the FAB controller before the attached check, so the source is added
   * even when the window is already showing. isAnimate only decides whether the helper is shown.
   */
  private void showSuspension(boolean isAnimate) {
    DialogGuard.check(SdkProvider.getInstance().getActivity());
    SdkProvider.getInstance().getFabController().addSource(FabController.ShowSource.RECORD);
    if (suspensionView.isAttached()) return;

    if (isAnimate) {
      helper.show();
    }
    suspensionView.setListener(this);
    suspensionView.attachView();
  }

  /**
   * Removes the FAB RECORD source even when no window exists. The listener is cleared before
   * detaching so a late tap result is not routed back here.
   */
  private void dismissSuspension() {
    SdkProvider.getInstance().getFabController().removeSource(FabController.ShowSource.RECORD);
    if (suspensionView == null) return;

    suspensionView.setListener(null);

    this.suspensionView.detachView();
    helper.hide();
    suspensionView = null;
    SdkProvider.getInstance().unregisterObserver(this);
  }

  public static RecordSuspensionManager getInstance() {
    return INSTANCE;
  }

  /**
   * 显示录屏悬浮窗
   */
  public void toggleSuspension(boolean isRecording) {
    if (this.suspensionView == null) {
      Activity activity = SdkProvider.getInstance().getActivity();
      if (AlChecker.isActivityValid(activity)) {
        // suspensionView is null here, so this call only removes the FAB RECORD source and then
        // returns early.
        dismissSuspension();
        suspensionView =
            new SuspensionView(activity, new SuspensionView.Config(), isRecording).createWindow();
        helper = new SuspensionHelper(activity);
        // The recording flag doubles as the animate flag, so the helper is shown only when the
        // window starts in the recording state.
        showSuspension(isRecording);

        // 监听用户登录状态变化
        SdkProvider.getInstance().registerObserver(this);
      }
    } else if (isRecording) {
      suspensionView.setRecording();
    } else {
      suspensionView.setStopped();
    }
  }

  public boolean isSuspensionShowing() {
    return suspensionView != null && suspensionView.isAttached();
  }

  public RecordManager getRecordContainer() {
    return RecordManager.getInstance();
  }

  @Override
  public void update(Observable observable, Object o) {
    // Only UserModel notifications, treated as a login change, are acted on; other observed values
    // are ignored.
    if (o instanceof UserModel) {
      getRecordContainer().onUserChanged(SdkProvider.getInstance().getActivity());
    }
  }

  @Override
  public void onAction(int action, String extra) {
    RecordManager manager = getRecordContainer();
    Activity activity = SdkProvider.getInstance().getActivity();

    switch (action) {
      case ACTION_SAVE_SUCCESS:
        SuspensionStarter.start(activity);
        manager.finishRecording(activity, extra);
        break;
      case ACTION_FINISH:
        // Extra "true" stops recording with the true flag before teardown. Any other value,
        // including null, skips the stop.
        if ("true".equals(extra)) {
          manager.stopRecording(activity, true);
        }
        // The window is removed before the manager is marked finished and asked to publish.
        dismissSuspension();
        manager.markFinished();
        manager.checkAndPublish(activity);
        break;
      case ACTION_END_RECORD:
        manager.enableSuspension(activity, false, false);
        break;
      case ACTION_SAVE_DIALOG:
        showSaveDialog(activity, extra);
        // The dialog is shown first and recording is stopped afterwards with the false flag; extra
        // is the text shown highlighted in the dialog title.
        manager.stopRecording(activity, false);
        break;
      case ACTION_INTERRUPTED:
        ActivityExt.toast(Res.string("m4399_record_suspension_interrupt_save"));
        manager.stopRecording(activity, false);
        break;
      default:
        break;
    }
  }

  /**
   * 清理资源
   */
  public void release() {
    getRecordContainer().release();
    dismissSuspension();
  }

  @Override
  public void onTouch() {
    // Any touch on the window hides the helper; the null check also covers helper because both are
    // set together.
    if (suspensionView != null) {
      helper.hide();
    }
  }

  private void showSaveDialog(Activity activity, String extra) {
    // extra is wrapped in this colored font span and placed into the title format string, then
    // rendered with Html.fromHtml.
    String fontColor = "<font color='#27c089'>";
    AbsDialog.Builder builder = new AbsDialog.Builder()
        .width(Res.dimen("m4399_dialog_width_medium"))
        .layout(Res.layout("m4399_record_sus_confirm_success_dialog"))
        .title(Html.fromHtml(Res.getString(Res.string("m4399_record_suspension_dialog_title"),
            fontColor + extra + "</font>")))
        .negativeButton(Res.string("m4399_record_suspension_dialog_btn_positive"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int i) {
                di.dismiss();
              }
            })
        .positiveButton(Res.string("m4399_record_suspension_dialog_btn_negative"),
            new DialogInterface.OnClickListener() {
              // Opens the latest record from storage via RecordLauncher, using the current SDK
              // activity at click time rather than the activity the dialog was built with.
              @Override
              public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                RecordLauncher.launch(
                    SdkProvider.getInstance().getActivity(),
                    getRecordContainer().storage.latestRecord(false),
                    getRecordContainer().storage.latestRecordId());
              }
            });
    new SaveDialog(activity, builder, Res.string("m4399_record_suspension_dialog_msg_save"))
        .show();
  }

  /**
   * ActionDialog that resolves its message string once at construction and, in initViews, puts it
   * in the stub message view and makes the close icon dismiss the dialog.
   */
  private static class SaveDialog extends ActionDialog {

    private final CharSequence message;

    public SaveDialog(Activity activity, AbsDialog.Builder builder, int msgId) {
      super(activity, builder);
      this.message = activity.getString(msgId);
    }

    @Override
    protected void initViews() {
      TextView msgView = (TextView) findViewById(Res.id("m4399_component_stub_msg_view"));
      msgView.setText(message);
      setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
  }
}
