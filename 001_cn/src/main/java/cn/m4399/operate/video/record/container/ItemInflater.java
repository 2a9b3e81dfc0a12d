/*
 * Builds the rows of the permission screen from ITEMS, and opens OperateActivity hosting
 * PermissionFragment. Each row in ITEMS holds three resource ids, which inflate() puts into one
 * row layout.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The rows of what recording needs (the microphone, then the screen capture), and the start of
 * the translucent activity in which {@link PermissionFragment} asks for them.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ItemInflater {
    /**
     * One row per need, in the order of PermissionFragment.PERMISSIONS: icon, title, description.
     */
    static final int[][] ITEMS = {
            {Res.drawable("m4399_record_permission_micro_icon"), Res.string("m4399_record_permission_micro_title"),
                    Res.string("m4399_record_permission_micro_desc")},
            {Res.drawable("m4399_record_permission_capture_icon"), Res.string("m4399_record_permission_capture_title"),
                    Res.string("m4399_record_permission_capture_desc")},
    };

    /**
     * Inflating with the parent but attachToRoot false still gives the row its layout params from
     * the parent. The row joins the parent only when attach is true, and is returned either way.
     */
    View inflate(LinearLayout parent, int[] data, boolean attach) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(Res.layout("m4399_record_permission_row"), parent, false);
        ((ImageView) item.findViewById(Res.id("m4399_record_id_permission_icon"))).setImageResource(data[0]);
        ((TextView) item.findViewById(Res.id("m4399_record_id_permission_title"))).setText(data[1]);
        ((TextView) item.findViewById(Res.id("m4399_record_id_permission_desc"))).setText(data[2]);
        if (attach) {
            parent.addView(item);
        }
        return item;
    }

    /**
     * Opens the permission activity over the given one.
     */
    void attach(Activity activity) {
        // The translucent theme keeps the given activity visible behind the fragment.
        AbsActivity.Launcher(activity, OperateActivity.class).fragment(PermissionFragment.class)
                .theme(Res.style("m4399.Record.Theme.Translucent"))
                .start();
    }
}
