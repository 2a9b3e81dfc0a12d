/*
 * Holder of the small value types the floating-ball code shares; it has a private constructor so
 * it is never instantiated. It holds the per-activity ball settings, a show callback, the drag
 * result and the screen size. All fields are final and set once in the constructors.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * The floating ball's shared types: what one activity's ball is built from, the show callback,
 * and the drag state handed to the panel.
 */
public final class Fab {
    private Fab() {
    }

    /**
     * One activity's ball: the activity, the logo style (0 to 2) and the ball colour.
     */
    public static class ChannelItem {
        final Activity activity;
        final int logo;
        final int color;

        public ChannelItem(Activity activity, int logo, int color) {
            this.activity = activity;
            this.logo = logo;
            this.color = color;
        }
    }

    interface Listener {
        void onShow();
    }

    /**
     * Where a drag left the ball: its window position and whether it rests on the right half.
     */
    static class Outcome {
        final int x;
        final int y;
        final boolean right;

        Outcome(int x, int y, boolean right) {
            this.x = x;
            this.y = y;
            this.right = right;
        }
    }

    /**
     * The screen the drag ran on.
     */
    static class Emulator {
        final int width;
        final int height;

        Emulator(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
