/*
 * A web page fragment that can fix its host activity's orientation. open puts the orientation
 * string into the creator's arguments from an instance initializer of an anonymous Creator
 * subclass, and onCreate maps it back to a sensor-based landscape or portrait request.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 以指定方向全屏打开的网页："landscape" 横屏，"portrait" 竖屏，其他值沿用当前方向
 */
public class HtmlOrientation extends HtmlFragment {
    static final String KEY_ORIENTATION = "HtmlOrientation.KEY_ORIENTATION";

    public static void open(Activity activity, String title, String url, final String orientation) {
        new Creator() {
            {
                args.putString(KEY_ORIENTATION, orientation);
            }
        }.clazz(HtmlOrientation.class).title(title).url(url).start(activity, OperateActivity.class);
    }

    /**
     * Any other value, null included, gives SCREEN_ORIENTATION_UNSPECIFIED, which onCreate takes
     * as leaving the activity's orientation alone.
     */
    static int requestedOrientation(String orientation) {
        if ("landscape".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be missing when the fragment is not started through open; that also falls
        // to unspecified.
        int orientation = requestedOrientation(getArguments() != null ? getArguments().getString(KEY_ORIENTATION) : null);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && getActivity() != null) {
            getActivity().setRequestedOrientation(orientation);
        }
    }
}
