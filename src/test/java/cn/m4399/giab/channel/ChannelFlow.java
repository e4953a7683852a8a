package cn.m4399.giab.channel;

import android.app.Activity;
import android.content.Intent;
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

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recharge as a game starts it and a user walks it, for the channel and status screen tests.
 */
public final class ChannelFlow {
    public final Fixtures.Result callback = new Fixtures.Result();
    public GiabActivity screen;
    private final Activity game;

    public ChannelFlow() {
        Fixtures.init();
        Browser.sLast = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts the recharge from the game's activity and waits for the channel or status page.
     */
    public ChannelFlow start(Giab giab) {
        giab.start(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        screen = Robolectric.buildActivity(GiabActivity.class, intent).setup().get();
        Fixtures.await(() -> top() instanceof ChannelFragment || top() instanceof OrderStatusFragment);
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

    public View tile(String channelId) {
        GridView grid = (GridView) find(R.id.channel_grid);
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
     * Goes on to the card page unless it shows, and submits serial and cipher there.
     */
    public ChannelFlow payByCard(String serial, String cipher) {
        if (!(top() instanceof CardFragment)) {
            tile("222").performClick();
            tap(R.id.btn_confirm);
        }
        ((EditText) find(R.id.edt_card_serial)).setText(serial);
        ((EditText) find(R.id.edt_card_cipher)).setText(cipher);
        return tap(R.id.btn_confirm);
    }

    public String awaitStatus() {
        Fixtures.await(() -> top() instanceof OrderStatusFragment);
        return text(R.id.status_subject);
    }

    /**
     * Closes the screen, returning the callback's code. Off the status page back closes it, which
     * Robolectric only marks, so finish() is called as the platform's back does.
     */
    public int close() {
        if (top() instanceof OrderStatusFragment) {
            find(R.id.iv_return).performClick();
        } else {
            screen.finish();
        }
        Fixtures.await(() -> callback.result != null);
        return callback.result.getCode();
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
