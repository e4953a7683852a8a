package cn.m4399.giab;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.api.GiabCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * What the SDK's tests share: the SDK set up as a game does it, a valid recharge, and waiting for
 * replies of the stand-in servers, which arrive on the main looper.
 */
public final class Fixtures {
    public static final GiabApp APP = new GiabApp("120088", "30012", "Test game", "wx0123456789abcdef");

    public static void init() {
        Giab.init(new GiabConfig().appContext(RuntimeEnvironment.getApplication()));
    }

    public static GiabUser user() {
        return new GiabUser("1001", "tester", "token-1001").nick("Tester").server("1");
    }

    /**
     * A valid SE recharge of the given money; results land in the given callback.
     */
    public static Giab giab(int money, GiabCallback callback) {
        return new Giab().app(APP).user(user()).mark("mark_" + System.nanoTime())
                .order(new GiabOrder(money).commodity("Gold")).callback(callback);
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * A callback that keeps the last result.
     */
    public static class Result implements GiabCallback {
        public GiabResult result;
        public GiabOrder order;

        @Override
        public void onRechargeFinished(GiabResult result, GiabOrder order) {
            this.result = result;
            this.order = order;
        }
    }

    private Fixtures() {
    }
}
