package cn.m4399.giab.channel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.channel.widget.ChannelItem;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.volley.VolleyQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recharge as a game starts it and a user walks it: the game's activity starts the SDK screen,
 * the user picks a channel, pays, comes back from the pay app and closes the status screen.
 */
public final class ChannelFlow {
    public final Fixtures.Result callback = new Fixtures.Result();
    public final Activity game;
    public GiabActivity screen;
    private ActivityController<GiabActivity> mController;
    private boolean mPaused;

    public ChannelFlow() {
        Fixtures.init();
        Browser.sLast = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The clock moves in pump() only, not with each animation frame, and the flow waits by pump().
     */
    public ChannelFlow paused() {
        ShadowChoreographer.setPaused(true);
        mPaused = true;
        return this;
    }

    private void await(Callable<Boolean> condition) {
        if (mPaused) {
            pump(condition);
        } else {
            Fixtures.await(condition);
        }
    }

    /**
     * Starts the recharge from the game's activity and builds the SDK screen it asked for.
     */
    public ChannelFlow open(Giab giab) {
        giab.start(game);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        mController = Robolectric.buildActivity(GiabActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        screen = mController.get();
        return this;
    }

    /**
     * Starts the recharge and waits for the channel or status page.
     */
    public ChannelFlow start(Giab giab) {
        open(giab);
        await(() -> top() instanceof ChannelFragment || top() instanceof OrderStatusFragment);
        return this;
    }

    public ChannelFlow start(int money) {
        return start(Fixtures.giab(money, callback));
    }

    public Fragment top() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    public View find(int id) {
        return top().getView().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    public <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    public View tile(String channelId) {
        GridView grid = (GridView) find(R.id.channel_grid);
        await(() -> grid.getChildCount() == grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ChannelItem) grid.getAdapter().getItem(i)).id.equals(channelId)) {
                return grid.getChildAt(i).findViewById(R.id.container_channel_item);
            }
        }
        return null;
    }

    public ChannelFlow tap(int id) {
        find(id).performClick();
        Fixtures.await(() -> true);
        return this;
    }

    /**
     * Picks the channel's tile and confirms.
     */
    public ChannelFlow pay(String channelId) {
        tile(channelId).performClick();
        return tap(R.id.btn_confirm);
    }

    /**
     * Goes on to the card page unless it shows, and submits serial and cipher there.
     */
    public ChannelFlow payByCard(String serial, String cipher) {
        if (!(top() instanceof CardFragment)) {
            pay("222");
        }
        ((EditText) find(R.id.edt_card_serial)).setText(serial);
        ((EditText) find(R.id.edt_card_cipher)).setText(cipher);
        return tap(R.id.btn_confirm);
    }

    /**
     * Back from the pay app after over a second (a quicker return counts as "processing").
     */
    public ChannelFlow comeBack() {
        long back = System.currentTimeMillis() + 1100;
        Fixtures.await(() -> System.currentTimeMillis() > back);
        mController.pause().resume();
        return this;
    }

    public Intent launched() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The status page's subject, "" on the success page, which has none.
     */
    public String awaitStatus() {
        await(() -> top() instanceof OrderStatusFragment);
        return find(R.id.status_subject) == null ? "" : text(R.id.status_subject);
    }

    /**
     * Closes the screen, returning the callback's code. Off the status page back closes it, which
     * Robolectric only marks, so finish() is called as the platform's back does. Requests still
     * in flight, such as the status page's, are cancelled so their replies reach no later test.
     */
    public int close() {
        if (top() instanceof OrderStatusFragment) {
            await(top()::isVisible);
            find(R.id.iv_return).performClick();
        } else {
            screen.finish();
        }
        Fixtures.await(() -> callback.result != null);
        VolleyQueue.get().cancelAll(request -> true);
        return callback.result.getCode();
    }

    /**
     * Installs an app of the package, signed (not by its maker), that opens the scheme.
     */
    public static void install(String pkg, String scheme) {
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

    /**
     * Web views against the stand-in server: follow() fetches the page loaded last and goes on to
     * the address its script moves to, asking the page's client first, as a browser does.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        static WebView sLast;
        @RealObject
        WebView mReal;

        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            sLast = mReal;
        }

        public static String lastUrl() {
            return sLast == null ? "" : shadowOf(sLast).getLastLoadedUrl();
        }

        public static void follow(String part) throws Exception {
            Fixtures.await(() -> lastUrl().contains(part));
            WebView page = sLast;
            String url = lastUrl();
            try (InputStream in = new URL(url).openStream()) {
                Matcher next = Pattern.compile("location\\.replace\\(\"([^\"]+)\"\\)")
                        .matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                WebViewClient client = shadowOf(page).getWebViewClient();
                client.onPageStarted(page, url, null);
                if (next.find() && !client.shouldOverrideUrlLoading(page, next.group(1))) {
                    page.loadUrl(next.group(1));
                }
            }
            Fixtures.await(() -> true);
        }
    }
}
