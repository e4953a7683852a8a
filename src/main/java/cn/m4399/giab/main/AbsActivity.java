/*
 * Hosts one fragment container whose first fragment is built by reflection from a class name in
 * the launching intent and receives the intent's passthrough bundle as its arguments. Launcher
 * builds that intent: fragment() names the class, the arg and args calls fill the bundle, theme()
 * adds an overlay style, and start attaches the bundle and hands the intent to GiabTheme. Later
 * pages go into the same container through addFragment or replaceFragment, which use the
 * animations of the current recharge's config.
 */
package cn.m4399.giab.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.app.AbsFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Activity hosting fragments with basic features: the entry fragment named by its Launcher, added
 * and replaced fragments, and back presses passed to the visible AbsFragment.
 */
public abstract class AbsActivity extends AppCompatActivity {

    /**
     * These keys link Launcher, which writes the extras, to onCreate and initModel, which read
     * them, so both sides must use these constants.
     */
    public static final String KEY_ACTIVITY_THEME = "HostActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ENTRY_FRAGMENT = "HostActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS = "HostActivity.KEY_PASSTHROUGH_ARGS";

    private String mFirstEntry;
    private Bundle mPassthrough;

    /**
     * Puts the fragment on top of what the container shows instead of removing it; with addToStack
     * a back press pops it again.
     */
    public final void addFragment(Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getTransaction();
        if (addToStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // Allowing state loss lets this run after the activity saved its state, but then the
        // change can be missing after a restore.
        transaction.add(R.id.container_fragment, fragment).commitAllowingStateLoss();
    }

    private FragmentTransaction getTransaction() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Needs a recharge set up in ApiRecharge, since the animations come from its config: the
        // start pair for entering, the finish pair for popping.
        GiabConfig config = ApiRecharge.singleton().giab().config();
        transaction.setCustomAnimations(
                config.startEnterAnim(),
                config.startExitAnim(),
                config.finishEnterAnim(),
                config.finishExitAnim());

        return transaction;
    }

    /**
     * Reads the entry fragment and its arguments from the intent. Fails when there is no intent.
     */
    protected boolean initModel() {
        Intent intent = getIntent();
        if (intent != null) {
            mFirstEntry = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
            mPassthrough = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

            return true;
        }

        return false;
    }

    /**
     * Calls super.finish() directly, skipping a subclass's finish(): no fragment hook, no result
     * code and no exit animation.
     */
    protected void onAborted() {
        Toast.makeText(this, R.string.giab_msg_restore_error, Toast.LENGTH_SHORT).show();
        super.finish();
    }

    private void themeSupport() {
        GiabTheme.applyOnWindow(getWindow());
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Fragments are asked in getFragments order, and the first visible AbsFragment that
        // returns true stops the loop, so later ones are not asked.
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment && fragment.isVisible()) {
                if (((AbsFragment) fragment).onBackPressed()) {
                    // Hold the consuming of back pressed.
                    return;
                }
            }
        }

        // No one is consuming the key code, so finish myself.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme from Launcher.theme() is laid over the manifest theme rather than replacing it,
        // because AppCompat needs the attributes of its own theme.
        int themeId = getIntent() != null ? getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0) : 0;
        if (themeId != 0) {
            getTheme().applyStyle(themeId, true);
        }

        // The overlay style is applied before super.onCreate, so it is already in the theme when
        // the window and content views are created.
        super.onCreate(savedInstanceState);

        if (!initModel()) {
            onAborted();
            return;
        }

        AlLog.v("%s, %s", mFirstEntry, mPassthrough.toString());

        // A null or unknown class name, a class that is not a Fragment, or one without a no-arg
        // constructor all give null here and abort the activity.
        Fragment fragment = AlCreator.newInstance(mFirstEntry, Fragment.class);
        if (fragment == null) {
            onAborted();
            return;
        }

        fragment.setArguments(mPassthrough);

        themeSupport();

        setContentView(R.layout.giab_activity);

        // The entry fragment gets no back-stack entry and no config animations, so a back press
        // that no fragment consumes finishes the activity.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.container_fragment, fragment)
                .commitAllowingStateLoss();
    }

    public final void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    /**
     * When backable, the replaced fragment comes back on back press; the back-stack entry is named
     * after the fragment class, as in addFragment.
     */
    public final void replaceFragment(Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getTransaction();
        if (addToStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.replace(R.id.container_fragment, fragment).commitAllowingStateLoss();
    }

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Launcher(activity, activityClass);
    }

    public static final class Launcher {
        final Activity activity;
        final Intent intent;
        Bundle args;

        Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.args = new Bundle();
            this.intent = new Intent(this.activity, activityClass);
        }

        public Launcher arg(String key, String value) {
            this.args.putString(key, value);
            return this;
        }

        /**
         * Replaces the whole bundle, so values set by earlier arg calls are dropped; later arg
         * calls write into the bundle given here.
         */
        public Launcher args(Bundle args) {
            this.args = args;
            return this;
        }

        public Launcher fragment(Class<? extends AbsFragment> fr) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fr.getName());
            return this;
        }

        public void start() {
            // When AlChecker rejects the activity nothing starts. The bundle is attached only at
            // this point, so every arg call must come before start.
            if (AlChecker.isActivityValid(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
                GiabTheme.startActivity(activity, intent);
            }
        }

        public Launcher theme(int themeId) {
            intent.putExtra(KEY_ACTIVITY_THEME, themeId);
            return this;
        }

        /**
         * The value is unboxed by putInt, so it must not be null.
         */
        public Launcher arg(String key, Integer value) {
            this.args.putInt(key, value);
            return this;
        }

        public Launcher arg(String key, Serializable value) {
            this.args.putSerializable(key, value);
            return this;
        }

        /**
         * Same as start(), but the result comes back to the launching activity's onActivityResult
         * with reqCode.
         */
        public void start(int reqCode) {
            if (AlChecker.isActivityValid(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
                GiabTheme.startActivityForResult(activity, intent, reqCode);
            }
        }
    }
}
