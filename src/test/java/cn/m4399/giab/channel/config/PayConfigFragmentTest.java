package cn.m4399.giab.channel.config;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.main.GiabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge screen's first page loads the pay config and channels from the stand-in pay server
 * and moves on to the channel page.
 */
@RunWith(RobolectricTestRunner.class)
public class PayConfigFragmentTest {
    private GiabActivity mGiab;
    private final Fixtures.Result mResult = new Fixtures.Result();

    /**
     * Starts a recharge for an app whose config no earlier recharge has cached, so the screen
     * opens on the config page.
     */
    private void start() {
        Fixtures.init();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String id = String.valueOf(System.nanoTime());
        Fixtures.giab(10, mResult).app(new GiabApp("k" + id, id, "Game " + id, "")).start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PayConfigFragment.class.getName(),
                intent.getStringExtra(GiabActivity.KEY_ENTRY_FRAGMENT));
        mGiab = Robolectric.buildActivity(GiabActivity.class, intent).setup().get();
    }

    private Fragment page() {
        return mGiab.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private void awaitChannels() {
        Fixtures.await(() -> page() instanceof ChannelFragment && page().getView() != null);
        GridView grid = mGiab.findViewById(R.id.channel_grid);
        // In rank order; the sixth tile, youbi, shows the balance instead of its name.
        String[] names = {"Alipay", "WeChat Pay", "WeChat Mini Program", "QQ Wallet", "Prepaid card"};
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_channel_name);
            assertEquals(names[i], name.getText().toString());
        }
    }

    /**
     * Closes the screen as the system does on back (Robolectric's back press skips the activity's
     * own finish()), which ends the recharge as cancelled, so the next one is not a repeat.
     */
    private void close() {
        mGiab.finish();
        Fixtures.await(() -> mResult.result != null);
    }

    @Test
    public void loadsConfigThenShowsChannels() {
        start();
        awaitChannels();
        close();
    }

    @Test
    public void failedLoadOffersRetry() {
        String config = "api.example/paysdk/config.html";
        View retry;
        StubServer.fail(config, true);
        try {
            start();
            retry = mGiab.findViewById(R.id.support_component_ll_network_error);
            Fixtures.await(() -> retry.getVisibility() == View.VISIBLE);
            assertTrue(page() instanceof PayConfigFragment);
        } finally {
            StubServer.fail(config, false);
        }
        retry.performClick();
        awaitChannels();
        close();
    }
}
