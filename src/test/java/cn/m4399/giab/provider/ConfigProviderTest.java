package cn.m4399.giab.provider;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.support.AlResult;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * When GiabProvider reuses the cached pay config and when it asks the stand-in pay server again.
 * A reused config is handed over at once; a fetched one arrives later on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private final GiabProvider mProvider = GiabProvider.get();

    /**
     * Key and union of an app no other test has loaded.
     */
    private static String[] newApp() {
        String id = String.valueOf(System.nanoTime());
        return new String[]{"k" + id, id};
    }

    private static final class Results extends ArrayList<AlResult<PayConfig>> {
        void await() {
            Fixtures.await(() -> !isEmpty());
        }
    }

    /**
     * Feeds the config, checks whether it came from the cache, and returns it once it is there.
     */
    private PayConfig feed(String key, String union, boolean cached) {
        Results results = new Results();
        mProvider.feedPayConfig(key, union, results::add);
        assertEquals(cached, !results.isEmpty());
        results.await();
        assertTrue(results.get(0).success());
        return results.get(0).data();
    }

    @Before
    public void setUp() {
        Fixtures.init();
        mProvider.source(null);
    }

    @Test
    public void reusesConfigForSameAppAndSource() {
        String[] app = newApp();
        PayConfig config = feed(app[0], app[1], false);
        assertEquals(app[1], config.appUnion);
        assertEquals(6, config.channels.size());
        assertEquals("77", config.channels.get(0).id);
        assertTrue(mProvider.hasPayConfig());
        assertSame(config, mProvider.payConfig());

        // The union or the key alone is enough.
        assertSame(config, feed(app[0], app[1], true));
        assertSame(config, feed("other", app[1], true));
        assertSame(config, feed(app[0], null, true));

        // The source must be equal too; null matches only null.
        mProvider.source("pad");
        PayConfig pad = feed(app[0], app[1], false);
        assertNotSame(config, pad);
        assertSame(pad, feed(app[0], app[1], true));
        mProvider.source("");
        feed(app[0], app[1], false);
        mProvider.source(null);
        feed(app[0], app[1], false);

        // Another app is fetched.
        String[] other = newApp();
        assertEquals(other[1], feed(other[0], other[1], false).appUnion);
    }

    @Test
    public void forwardWaitsForTheRequestInFlight() {
        // A loaded config sets the cached source to null, the one used below.
        String[] loaded = newApp();
        feed(loaded[0], loaded[1], false);

        // One listener waits on the running request; a second one replaces the first.
        String[] app = newApp();
        Results fed = new Results();
        Results replaced = new Results();
        Results waiting = new Results();
        mProvider.feedPayConfig(app[0], app[1], fed::add);
        mProvider.forwardPayConfig(app[0], app[1], replaced::add);
        mProvider.forwardPayConfig(app[0], app[1], waiting::add);
        fed.await();
        waiting.await();
        assertTrue(replaced.isEmpty());
        assertSame(fed.get(0).data(), waiting.get(0).data());
        assertEquals(app[1], waiting.get(0).data().appUnion);

        // A failure reaches the waiting listener too, and is not cached: the next call fetches.
        String[] failing = newApp();
        fed.clear();
        waiting.clear();
        StubServer.failNext("api.example/paysdk/config.html");
        mProvider.feedPayConfig(failing[0], failing[1], fed::add);
        mProvider.forwardPayConfig(failing[0], failing[1], waiting::add);
        fed.await();
        waiting.await();
        assertTrue(fed.get(0).isNetworkError());
        assertEquals(fed.get(0).code(), waiting.get(0).code());
        assertFalse(mProvider.hasPayConfig());

        waiting.clear();
        mProvider.forwardPayConfig(failing[0], failing[1], waiting::add);
        assertTrue(waiting.isEmpty());
        waiting.await();
        assertTrue(waiting.get(0).success());
        assertEquals(failing[1], mProvider.payConfig().appUnion);
    }
}
