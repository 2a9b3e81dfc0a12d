/*
 * A web page fragment that switches its host window to full screen when it is created. Subclasses
 * can change the host's requested orientation and close the fragment.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page over the whole screen, with no status bar; its host's orientation can be set.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // This window call, and the orientation call below, are both skipped while the fragment
        // has no host activity.
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * @param orientation one of ActivityInfo.SCREEN_ORIENTATION_*
     */
    protected void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected void close() {
        closeFragment();
    }
}
