/*
 * Subclasses give a layout id and set up their views in initView. initView runs inside
 * onCreateView after rootView is assigned, so findView already works there. create builds a
 * fragment of the given class and attaches the arguments, and getTitle later looks up
 * KEY_FRAGMENT_TITLE in them. The host AbsActivity asks the top fragment about back presses and
 * calls onActivityFinish on every AbsFragment when it finishes.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Reflect;

/**
 * The SDK's fragment base, shown in an {@link AbsActivity} or as a dialog. The view is inflated
 * from {@link #getLayoutId()}, then {@link #initView()} sets it up.
 */
public abstract class AbsFragment extends DialogFragment {
    static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";
    protected View rootView;

    /**
     * args may be null, in which case getTitle returns null.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clazz, Bundle args) {
        AbsFragment fragment = Reflect.newInstance(clazz);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    /**
     * Reads the arguments into fields; false when they could not be read.
     */
    protected boolean readArguments() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        return rootView;
    }

    protected View findView(int id) {
        // This only works after onCreateView; before that rootView is null and the call throws.
        return rootView.findViewById(id);
    }

    /**
     * The title argument, given as a string resource or as a String.
     */
    protected String getTitle() {
        Object title = getArguments() != null ? getArguments().get(KEY_FRAGMENT_TITLE) : null;
        // An Integer is read as a string resource id. A value of any other non-String type fails
        // the cast.
        return title instanceof Integer ? getString((Integer) title) : (String) title;
    }

    /**
     * Finishes the host activity.
     */
    protected void finish() {
        // getActivity returns null once the fragment is detached, and then this does nothing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * @return true when the back press was handled here
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called by the host {@link AbsActivity} right after it finishes, e.g. to set the exit
     * transition.
     */
    public void onActivityFinish() {
    }
}
