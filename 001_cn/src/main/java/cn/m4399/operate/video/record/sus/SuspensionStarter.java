/*
 * One static call: shows the saving message as a short toast, then calls the manager singleton's
 * toggleSuspension with false; it needs API 21 like the record window.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import cn.m4399.operate.support.Res;

/**
 * After a save, tells the user and puts the record window back in its stopped state, from which a
 * new recording or the videos can be opened.
 */
@RequiresApi(21)
class SuspensionStarter {

    static void start(Activity activity) {
        Toast.makeText(activity, Res.string("m4399_record_msg_saving"), Toast.LENGTH_SHORT).show();
        RecordSuspensionManager.getInstance().toggleSuspension(false);
    }
}
