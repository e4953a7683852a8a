package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.channel.widget.ChannelItem;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.support.AlContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recharge as a game starts it and a user walks it: the game's activity starts the SDK screen,
 * the user picks a channel, pays, comes back from the pay app and closes the status screen.
 */
public final class PayFlow {
    final Fixtures.Result callback = new Fixtures.Result();
    final Activity host;
    ActivityController<GiabActivity> controller;
    GiabActivity screen;

    PayFlow() {
        // The clock moves in pump() only, not with each animation frame.
        ShadowChoreographer.setPaused(true);
        Fixtures.init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    PayFlow start(Giab giab) {
        giab.start(host);
        pump(() -> shadowOf(host).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(GiabActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        return this;
    }

    PayFlow start(int money) {
        start(Fixtures.giab(money, callback));
        pump(() -> screen.findViewById(R.id.channel_grid) != null || statusScreen() != null);
        return this;
    }

    PayFlow pay(String channelId) {
        GridView grid = screen.findViewById(R.id.channel_grid);
        pump(() -> grid.getChildCount() == grid.getAdapter().getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ChannelItem) grid.getAdapter().getItem(i)).id.equals(channelId)) {
                grid.getChildAt(i).findViewById(R.id.container_channel_item).performClick();
            }
        }
        screen.findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }

    /**
     * Back from the pay app after over a second (a quicker return counts as "processing").
     */
    PayFlow comeBack() {
        long back = System.currentTimeMillis() + 1100;
        Fixtures.await(() -> System.currentTimeMillis() > back);
        controller.pause().resume();
        return this;
    }

    Intent launched() {
        return shadowOf(screen).getNextStartedActivity();
    }

    <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    OrderStatusFragment statusScreen() {
        return fragment(OrderStatusFragment.class);
    }

    /**
     * The status screen's subject, "" on the success screen, which has none.
     */
    String awaitStatus() {
        pump(() -> statusScreen() != null);
        View status = statusScreen().getView();
        return status.findViewById(R.id.status_subject) == null ? "" : text(status, R.id.status_subject);
    }

    void close() {
        Fragment top = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            top = f.isAdded() && f.getView() != null ? f : top;
        }
        Fragment shown = top;
        pump(shown::isVisible);
        shown.getView().findViewById(R.id.iv_return).performClick();
        Fixtures.await(() -> callback.result != null);
    }

    /**
     * Leaves the channel screen. Back ends in GiabActivity.finish() on a device, but Robolectric's
     * shadow of Activity.onBackPressed skips it, so this calls it.
     */
    void cancel() {
        screen.finish();
        Fixtures.await(() -> callback.result != null);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Installs an app of the package, signed (not by its maker), that opens the scheme.
     */
    static void install(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        pm.installPackage(info);
        ComponentName app = new ComponentName(pkg, pkg + ".Entry");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    /**
     * Like Fixtures.await, but once the SDK's polling requests are done it moves the main looper's
     * clock a second on, so the once-a-second polling runs its rounds.
     */
    public static void pump(Callable<Boolean> condition) {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AlContext.executor();
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting");
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                if (executor.getTaskCount() == executor.getCompletedTaskCount()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
