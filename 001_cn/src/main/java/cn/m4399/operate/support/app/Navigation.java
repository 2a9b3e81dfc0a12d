/*
 * The constructor looks up the title, back, close and tools views once, by resource name, under
 * the given root or under an activity's decor view. The chained calls then bind them. Because all
 * lookups happen in the constructor, the bar must already be in the root's hierarchy. A view that
 * is missing leaves its field null, and the matching call then throws.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Binds a navigation bar (m4399_ope_support_navigation's views) found under a root view: title,
 * back, close and tools.
 */
public class Navigation {
    private final TextView titleView;
    private final View backView;
    private final View closeView;
    private final ViewGroup toolsView;

    public Navigation(View root) {
        titleView = (TextView) root.findViewById(Res.id("m4399_navigation_title"));
        backView = root.findViewById(Res.id("m4399_navigation_back"));
        closeView = root.findViewById(Res.id("m4399_navigation_close"));
        toolsView = (ViewGroup) root.findViewById(Res.id("m4399_navigation_tools"));
    }

    public Navigation(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public Navigation title(String title) {
        titleView.setText(title);
        return this;
    }

    public Navigation title(int title) {
        titleView.setText(title);
        return this;
    }

    public Navigation backAction(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
        return this;
    }

    public Navigation closeAction(View.OnClickListener listener) {
        // Setting the action also makes the close button visible, whatever the layout's default
        // visibility is.
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(listener);
        return this;
    }

    /**
     * Inflates the tools layout into the bar and binds each item's click.
     */
    public Navigation toolsLayout(int layout, ToolItem... items) {
        // attachToRoot is true, so the returned view is toolsView itself. The lookups below
        // therefore search every tool under it, including tools added by earlier calls.
        View tools = LayoutInflater.from(toolsView.getContext()).inflate(layout, toolsView, true);
        for (ToolItem item : items) {
            // Each viewId must exist among the tools; a missing one throws here.
            tools.findViewById(item.viewId).setOnClickListener(item.listener);
        }
        return this;
    }

    /**
     * Pairs a view id in the tools layout with the click listener for that view.
     */
    public static class ToolItem {
        final int viewId;
        final View.OnClickListener listener;

        public ToolItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }

    /**
     * A navigation that is not shown: it binds a bar of its own that no window holds.
     */
    public static class Empty extends Navigation {
        public Empty(Context context) {
            // The detached copy gives every lookup a real view, so callers can make the same
            // chained calls with no null checks.
            super(LayoutInflater.from(context).inflate(Res.layout("m4399_ope_support_navigation"), null));
        }
    }
}
