/*
 * Shows a web page in a fragment that can be added to an activity, shown as a dialog, or hosted in
 * its own activity, with the target chosen through Creator. Creator puts the URL, title,
 * navigation type and progress style into a Bundle. onCreate reads that Bundle into fields,
 * initView builds the navigation bar and web clients, and onViewCreated starts loading entryUrl
 * with this fragment as error handler. After each page finishes, the back button either steps back
 * in web history or closes the fragment. A load error swaps the web view for an error view that
 * can reload the entry URL or open system settings.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 使用 Webview 展示网页的基础页面，可作为 Fragment、Dialog 或 Activity 展示，
 * 通过 {@link #Creator()} 构建。
 */
public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    /**
     * Assigned in initView and null before it, which is why setLoadListener and onDestroy check it
     * first.
     */
    protected AlWebView webView;
    /**
     * Inflated lazily on the first load error and cleared in onDestroyView, so a new view
     * hierarchy inflates from its own stub.
     */
    protected View errorView;
    /**
     * Read from the arguments with default 0 and handed to the web view in initView.
     */
    protected int progressStyle;
    /**
     * Empty string when the arguments lack a URL; used both for the first load and for reloads
     * from the error view.
     */
    protected String entryUrl;
    /**
     * Kept as a field so onActivityResult can pass file chooser results back to it.
     */
    protected FileChooseWebChromeClient chromeClient;
    /**
     * Either a real navigation bar or Navigation.Empty, so later code can bind back and close
     * actions without checking which.
     */
    protected Navigation navigation;

    /**
     * These keys are shared with Creator. The progress key is a literal string repeated in both
     * places, so the two must match exactly.
     */
    static final String entryUrlKey = "HtmlFragment.KEY_ENTRY_URL";
    /**
     * Stored value 0 means navigation outside the page, 1 means inside, and any other value means
     * no navigation bar.
     */
    static final String navigationKey = "HtmlFragment.KEY_NAVIGATION";

    public static Creator Creator() {
        return new Creator();
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean readArguments() {
        // Without an application context nothing is read and the fields keep their defaults of 0
        // and null.
        if (AlContext.appContext() == null) {
            return false;
        }

        final Bundle args = getArguments();
        if (args != null) {
            progressStyle = args.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = args.getString(entryUrlKey, "");
        }

        return true;
    }

    // 0: navigation outside, 1: navigation inside, other: no navigation view
    private Navigation createNavigation() {
        // A missing bundle gives type 2 and so an empty navigation, while a bundle without this
        // key gives 0, the outside bar.
        int type = getArguments() != null ? getArguments().getInt(navigationKey, 0)
                : 2;
        if (type != 0 && type != 1) {
            return new Navigation.Empty(getContext());
        }
        // A ViewStub can be inflated only once, so this runs once per view hierarchy.
        int stub = type == 1 ? Res.id("m4399_webview_stub_inside_nav") :
                Res.id("m4399_webview_stub_outside_nav");
        ((ViewStub) findView(stub)).inflate();
        Navigation navigation = new Navigation(rootView);
        final String title = getTitle();
        // Only the outside bar gets the title here; the inside bar is inflated without one.
        if (type == 0 && !TextUtils.isEmpty(title)) {
            navigation.title(title);
        }

        return navigation;
    }

    private void bindBackAction() {
        // Used when the web history cannot go back and after load errors, so back leaves the page
        // entirely.
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    @Override
    protected void initView() {
        navigation = createNavigation();

        webView = (AlWebView) findView(Res.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // If allowGoBack accepts this URL, back steps through web history and a separate
                // close action leaves; otherwise back closes the fragment.
                if (webView.allowGoBack(url)) {
                    navigation
                            .backAction(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    webView.goBack();
                                }
                            })
                            .closeAction(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeFragment();
                                }
                            });
                } else {
                    bindBackAction();
                }
                // The parent callback runs after the navigation actions are rebound for the
                // finished page.
                super.onPageFinished(view, url);
            }
        });

        // The same client instance receives results later through onActivityResult.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Default is an empty array; subclasses override it to supply interceptors that onViewCreated
     * passes to loadUrl.
     */
    protected UrlInterceptor[] getUrlInterceptors() {
        return new UrlInterceptor[]{};
    }

    protected void closeFragment() {
        // A dialog exists only when shown through Creator.show, so dismiss it there; otherwise the
        // base class finish handles the embedded or activity case.
        if (getDialog() != null) {
            dismiss();
        } else {
            finish();
        }
    }

    /**
     * Builder whose setters each write into one shared Bundle and return this; create, add,
     * replace, show and start all build from that Bundle as it stands.
     */
    public static class Creator {
        /**
         * Replaced through clazz so a subclass is instantiated instead of HtmlFragment itself.
         */
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        protected final Bundle args = new Bundle();

        /**
         * Callers get an instance through HtmlFragment.Creator().
         */
        protected Creator() {
        }

        public Creator clazz(Class<? extends HtmlFragment> fragment) {
            fragmentClass = fragment;
            return this;
        }

        // Need the navigation view with title and back button
        public Creator navigation(int navigation) {
            // Pass 0 for an outside bar with title, 1 for an inside bar, or another value for
            // none.
            args.putInt(navigationKey, navigation);
            return this;
        }

        public Creator title(Integer title) {
            // The Integer is unboxed here, so passing null throws NullPointerException; both title
            // overloads share one key, so the later call wins.
            args.putInt(AbsFragment.KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public Creator title(String title) {
            args.putString(AbsFragment.KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public Creator progress(int style) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", style);
            return this;
        }

        public Creator url(String url) {
            args.putString(entryUrlKey, url);
            return this;
        }

        public AbsFragment create() {
            // Each call builds a new fragment from the same Bundle.
            return AbsFragment.create(fragmentClass, args);
        }

        // Show html page as fragment, would always append to root view
        public void add(@Nullable FragmentActivity context) {
            // Does nothing unless the activity is an AbsActivity, which also covers null.
            if (context instanceof AbsActivity) {
                final AbsFragment fragment = create();

                ((AbsActivity) context).addFragment(fragment);
            }
        }

        public void replace(@Nullable FragmentActivity context, boolean backable) {
            // Like add, this does nothing for null or for a non-AbsActivity host; backable is
            // passed through to replaceFragment.
            if (context instanceof AbsActivity) {
                final AbsFragment fragment = create();

                ((AbsActivity) context).replaceFragment(fragment, backable);
            }
        }

        // Html as dialog
        public void show(final FragmentActivity context) {
            // context must be non-null; the dialog is tagged with the fragment class name.
            final AbsFragment html = create();

            html.show(context.getSupportFragmentManager(), fragmentClass.getName());
        }

        // Html as activity
        public void start(Activity context, Class<? extends AbsActivity> host) {
            // Defaults to a fullscreen theme without a title bar.
            start(
                    context,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                    host);
        }

        public void start(Activity context, int theme, Class<? extends AbsActivity> host) {
            // The host activity receives the fragment class, theme and arguments and builds the
            // fragment itself.
            AbsActivity.Launcher(context, host).fragment(fragmentClass).theme(theme).args(args).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // chromeClient is created in initView, so results arrive only after the view exists.
        chromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are filled here, before initView and onViewCreated read them.
        readArguments();
        // The dialog style must be set before the dialog is created, which is why it is set in
        // onCreate.
        setStyle(STYLE_NORMAL, AlContext.activityTheme());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back and outside taps do not dismiss the dialog; closing goes through the navigation
        // actions and closeFragment.
        dialog.setCancelable(false);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AlContext.options().dialogAnim);
        }

        return dialog;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Only the inner native WebView, found by id, is destroyed; the wrapper is left to the
            // view hierarchy.
            final WebView v = webView.findViewById(Res.id("m4399_native_webview"));
            if (v != null) {
                v.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        errorView = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onUrlError(String url, String description) {
        if (errorView == null) {
            // To avoid creation repeatedly while reloading
            errorView = ((ViewStub) findView(Res.id("m4399_webview_stub_error_view"))).inflate();
        }
        // Error view replaces the page, and back is rebound to close, since there is no usable
        // history.
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        bindBackAction();

        // Tapping the error body restores the web view and reloads entryUrl, not the URL that
        // failed.
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        webView.reloadUrl(entryUrl);
                    }
                }
        );
        // Tapping the header opens the system settings screen.
        errorView.findViewById(Res.id("m4399_webview_error_view_header")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                }
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only here, after initView has set the clients, and passing this routes
        // load failures to onUrlError.
        webView.loadUrl(entryUrl, this, getUrlInterceptors());
    }

    /**
     * 设置页面加载监听器
     *
     * @param listener 页面加载监听器
     */
    protected void setLoadListener(final AlListener<Void> listener) {
        // Replaces the client set in initView, so the back and close binding is repeated here.
        // Call after initView; before it webView is null and nothing happens.
        if (webView != null && listener != null) {
            // The listener is told OK when each page starts loading, not when it finishes.
            webView.setWebViewClient(new AlWebClient(getContext(), webView) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap
                        favicon) {
                    super.onPageStarted(view, url, favicon);
                    listener.onFinished(AlResult.OK);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView.allowGoBack(url)) {
                        navigation
                                .backAction(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        webView.goBack();
                                    }
                                })
                                .closeAction(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeFragment();
                                    }
                                });
                    } else {
                        bindBackAction();
                    }
                    super.onPageFinished(view, url);
                }
            });
        }
    }
}
