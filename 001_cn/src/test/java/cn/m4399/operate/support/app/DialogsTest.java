/*
 * Shows ConfirmDialog and ProgressDialog on a plain Robolectric activity and reads their views by
 * resource name. The confirm dialog is built from an AbsDialog.Builder that holds the title and
 * button texts, with the message passed separately. Its positive button hands BUTTON_POSITIVE to
 * the listener. The progress dialog is shown by a static call that takes a string resource id.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Res lookups need AlContext initialised, here with the activity itself.
        AlContext.init(activity, new AlContext.Options());
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void confirmDialogOpensWithItsTextsAndAnswersItsButton() {
        // An array holder, so the anonymous listener can record the button it was given.
        final int[] clicked = {0};
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title("Game box")
                .negativeButton("Later", null)
                .positiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicked[0] = which;
                        // The dialog closes because this listener dismisses it, and the final
                        // assertion depends on that.
                        dialog.dismiss();
                    }
                }),
                "Install the game box to continue?").show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Game box", text(dialog, "m4399_id_tv_title"));
        assertEquals("Install the game box to continue?", text(dialog, "m4399_component_stub_msg_view"));
        assertEquals("Later", text(dialog, "m4399_id_tv_negative"));
        assertEquals("Install", text(dialog, "m4399_id_tv_positive"));

        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressDialogOpensWithItsMessage() {
        // show takes the resource id, not the text, and returns the dialog it displays.
        Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));

        assertTrue(dialog.isShowing());
        // The returned dialog is the very one on screen.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("加载中…", text(dialog, "m4399_component_stub_msg_view"));
    }
}
