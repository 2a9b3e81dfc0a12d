/*
 * All settings are collected in a Builder first. The constructor picks the builder's theme or a
 * default dialog style, and onCreate applies layout, width, cancelable and title in that order
 * before the subclass hooks run. The helper methods look views up by id in the dialog's content,
 * then set text, visibility, enabled state or clicks, or inflate a ViewStub. The Builder also
 * stores button texts and listeners, but only subclasses such as ActionDialog read them.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * The SDK's dialog base. The builder gives layout, width, theme, title, buttons and cancelable;
 * subclasses set up their views in {@link #initViews()} and fill them in {@link #initData()}, both
 * called once from onCreate, when the dialog is first shown.
 */
public class AbsDialog extends Dialog {
    final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        // A builder theme of 0 falls back to the SDK dialog style, looked up by name.
        super(activity, builder.theme != 0 ? builder.theme : Res.style("m4399.Operate.Theme.Dialog"));
        this.builder = builder;
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView can be overridden, so a subclass can wrap this layout (ActionDialog does)
        // before any of the view lookups below.
        setContentView(builder.layout);
        Window window = getWindow();
        // width is a dimen resource id that is turned into pixels here, and the height always
        // wraps the content. A width of 0 keeps the theme's width.
        if (window != null && builder.width != 0) {
            window.setLayout(getContext().getResources().getDimensionPixelSize(builder.width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(builder.cancelable);
        // This runs after setContentView so that the overridden setTitle can find the title view
        // in the layout.
        if (builder.title != null) {
            setTitle(builder.title);
        }
        NotchScreenCompat.supportDialog(this);
        initViews();
        initData();
    }

    /**
     * The title goes into the layout's title view when it has one, and shows it.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A layout without this id, or with a view that is not a TextView under it, gets only the
        // window title.
        View view = findViewById(Res.id("m4399_id_tv_title"));
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    /**
     * The id must name a TextView in the content, or the cast or the call throws. The same
     * precondition holds for the id-based helpers below.
     */
    protected void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setText(int id, int res) {
        ((TextView) findViewById(id)).setText(res);
    }

    protected void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setViewEnabled(int id, boolean enabled) {
        findViewById(id).setEnabled(enabled);
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    protected void bindClick(int id, View.OnClickListener listener) { setClickListener(id, listener); }

    protected void setOnClick(int id, View.OnClickListener listener) { setClickListener(id, listener); }

    /**
     * A stub can be inflated only once, because inflating it takes it out of the view hierarchy.
     */
    protected View inflateStub(int stubId) {
        return ((ViewStub) findViewById(stubId)).inflate();
    }

    /**
     * The fields are package-private so AbsDialog and its subclasses can read them directly.
     * cancelable starts as true, and the int fields start at 0, meaning not set.
     */
    public static class Builder {
        int layout;
        int width;
        int theme;
        boolean cancelable = true;
        CharSequence title;
        CharSequence positiveText, negativeText;
        DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        /**
         * @param width a dimen resource
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The resource is turned into a string at call time, so the builder only ever holds text.
         */
        public Builder title(int title) {
            return title(Res.getString(title));
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder positiveButton(int text, DialogInterface.OnClickListener listener) {
            return positiveButton(Res.getString(text), listener);
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder negativeButton(int text, DialogInterface.OnClickListener listener) {
            return negativeButton(Res.getString(text), listener);
        }
    }
}
