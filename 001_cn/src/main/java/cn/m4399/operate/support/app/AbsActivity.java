/*
 * A Launcher stores the fragment's class name, a theme id and an argument Bundle as Intent extras
 * under the KEY_ constants, and onCreate reads the same keys back. Other code can later add
 * fragments to the same content container or swap them in, optionally on the back stack.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * The SDK's activity base: hosts the fragment named by its {@link Launcher} in the content view,
 * gives back presses to the top {@link AbsFragment} first, and applies the close transition of
 * {@link IntentLauncher} on finish.
 */
public class AbsActivity extends FragmentActivity {
    static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    static final String KEY_THEME = "AbsActivity.KEY_THEME";
    static final String KEY_ARGS = "AbsActivity.KEY_ARGS";

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> host) {
        return new Launcher(activity, host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme of 0 means none was given. setTheme has to run before super.onCreate so that the
        // window and the views made there use the theme.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        NotchScreenCompat.supportActivity(this);

        String fragment = getIntent().getStringExtra(KEY_FRAGMENT);
        // On a restore the fragment manager re-creates the fragment itself, so adding it again
        // would stack a duplicate. Without a fragment extra the activity shows nothing of its own.
        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, Fragment.instantiate(this, fragment, getIntent().getBundleExtra(KEY_ARGS)))
                    .commit();
        }
    }

    public void addFragment(AbsFragment fragment) {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /**
     * With backable true, a back press pops this replace and brings the previous fragment back.
     * Otherwise the old fragment is not kept.
     */
    public void replaceFragment(AbsFragment fragment, boolean backable) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (backable) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Only the fragment now in the content container is asked. When its onBackPressed returns
        // true, the activity's default back handling is skipped.
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof AbsFragment && ((AbsFragment) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // A value of -1 in either field skips the override and keeps the system's transition.
        if (IntentLauncher.closeEnterAnim != -1 && IntentLauncher.closeExitAnim != -1) {
            overridePendingTransition(IntentLauncher.closeEnterAnim, IntentLauncher.closeExitAnim);
        }
        // Runs after the close transition is set, so any transition a fragment sets in
        // onActivityFinish is applied last.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbsFragment) {
                ((AbsFragment) fragment).onActivityFinish();
            }
        }
    }

    /**
     * Builds the Intent for a host activity one step at a time; each setter returns this for
     * chaining. start hands the Intent to IntentLauncher and returns its result.
     */
    public static class Launcher {
        private final Activity activity;
        private final Intent intent;

        Launcher(Activity activity, Class<? extends AbsActivity> host) {
            this.activity = activity;
            this.intent = new Intent(activity, host);
        }

        public Launcher fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_FRAGMENT, fragment.getName());
            return this;
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public Launcher args(Bundle args) {
            intent.putExtra(KEY_ARGS, args);
            return this;
        }

        public boolean start() {
            return IntentLauncher.start(activity, intent);
        }
    }
}
