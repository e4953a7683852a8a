/*
 * Tests Inquiry's polling and InquiryMp's check of a paid order against StubServer, all on the
 * main looper pumped by ChannelFlow.pump. Rule feeds Inquiry a scripted code per round and counts
 * how often it was asked, and Result records the final answer and how often it came. The codes
 * show the rules: 0 and 3 end the polling at once, 2, 1 and 4 from the rule do not. When time runs
 * out, the answer is 4 if rounds were answered and 2 if none were.
 */
package cn.m4399.giab.order;

import android.os.SystemClock;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * The polling rules: a round a second until a final code or the end of the time given.
 */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest {
    /**
     * A URL the server answers, so each round reaches the Rule.
     */
    private static final String DISPLAY = "https://pay.example/sdk_pay_notify.php?ac=display&porder=1";

    /**
     * Answers the codes round by round, the last one from then on.
     */
    private static class Rule implements InquiryRule {
        /**
         * Counts the rounds the server answered; rounds with no answer never reach apply and are
         * not counted.
         */
        final AtomicInteger rounds = new AtomicInteger();
        final int[] codes;

        Rule(int... codes) {
            this.codes = codes;
        }

        @Override
        public AlResult<Void> apply(JSONObject json) {
            int round = rounds.getAndIncrement();
            // The index stops at the last code, so Rule(2, 1, 4, 0) answers 2, 1, 4, 0, then 0 in
            // every later round.
            return new AlResult<>(codes[Math.min(round, codes.length - 1)], false, "round " + round);
        }
    }

    /**
     * calls shows that onFinished ran exactly once, even after more time has passed.
     */
    private static class Result implements AlListener<Void> {
        AlResult<Void> result;
        int calls;

        @Override
        public void onFinished(AlResult<Void> result) {
            this.result = result;
            calls++;
        }
    }

    private static Result inquire(int seconds, String url, Rule rule) {
        Result listener = new Result();
        // inquiry() only schedules the rounds, so the looper must be pumped until the listener has
        // a result.
        new Inquiry(seconds, url, rule, listener).inquiry();
        ChannelFlow.pump(() -> listener.result != null);
        return listener;
    }

    private static void idle(int seconds) {
        // With seconds 3, until is the current uptime plus 3000 ms, and the looper is pumped until
        // the clock reaches it.
        long until = SystemClock.uptimeMillis() + seconds * 1000L;
        ChannelFlow.pump(() -> SystemClock.uptimeMillis() >= until);
    }

    @Before
    public void setUp() {
        Fixtures.init();
    }

    @Test
    public void inquiryStopsOnSuccessOrFailureOnly() {
        Rule rule = new Rule(2, 1, 4, 0);
        Result listener = inquire(10, DISPLAY, rule);
        // The rule answered 2, 1 and 4 in the first three rounds; only the fourth round's 0 ended
        // the polling.
        assertEquals(0, listener.result.code());
        assertEquals(4, rule.rounds.get());
        idle(3);
        // Three more seconds on the looper add no round and no second call, so nothing was left
        // scheduled once the result came.
        assertEquals(4, rule.rounds.get());
        assertEquals(1, listener.calls);

        rule = new Rule(3);
        assertEquals(3, inquire(10, DISPLAY, rule).result.code());
        // 3 is also final: one round, one result.
        assertEquals(1, rule.rounds.get());
    }

    @Test
    public void inquiryRunsOutOfTime() {
        // Every round answered "processing": timed out after one round a second.
        Rule rule = new Rule(2);
        // Ten seconds would allow more, but three seconds give three rounds of "processing" and
        // then code 4.
        assertEquals(4, inquire(3, DISPLAY, rule).result.code());
        assertEquals(3, rule.rounds.get());

        // The server unreachable in every round, or no time at all: still processing.
        rule = new Rule(0);
        // An unreachable server leaves rounds at 0, and running out of time then answers 2, not 4.
        assertEquals(2, inquire(2, "https://unreachable.example/inquiry", rule).result.code());
        assertEquals(0, rule.rounds.get());
        // With zero seconds no round runs at all, and the answer is 2.
        assertEquals(2, inquire(0, DISPLAY, rule).result.code());
        assertEquals(0, rule.rounds.get());
    }

    @Test
    public void inquiryMpEndsWhenPaidAndOtherwiseStaysProcessing() {
        // A new order id each run, so the server has no earlier paid state for it.
        String order = "mp" + System.nanoTime();
        for (int code : new int[]{2, 0}) {
            Result listener = new Result();
            new InquiryMp(3, order, listener).inquiry();
            ChannelFlow.pump(() -> listener.result != null);
            assertEquals(code, listener.result.code());
            // The first pass runs before markPaid and times out with 2; the second, after
            // markPaid, ends with 0.
            StubServer.markPaid(order);
        }
    }
}
