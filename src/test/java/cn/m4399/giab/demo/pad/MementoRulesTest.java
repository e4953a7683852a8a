package cn.m4399.giab.demo.pad;

import android.widget.AbsListView;
import android.widget.ListView;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.GiabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * When the PAD tab offers "continue": what GiabCareTaker keeps, how long a GiabMemento stays
 * reusable, and which channel rows the sheet enables and preselects.
 */
@RunWith(RobolectricTestRunner.class)
public class MementoRulesTest {
    private static final String KEY = "memento-rules";

    private static Giab giab(String uid) {
        return new Giab().user(new GiabUser(uid, "n" + uid, "t" + uid)).mark(GiabHelper.mockMark());
    }

    @Test
    public void careTakerKeepsCancelledPaymentsForALimitedTime() {
        Giab giab = giab("7");
        assertFalse(GiabCareTaker.query(KEY, "7").reusable());

        // Paid, processing and failed results are never kept; the first cancel is, and stays.
        for (int code : new int[]{0, 2, 3}) {
            GiabCareTaker.retain(KEY, giab, code);
            assertFalse(GiabCareTaker.contains(KEY, "7"));
        }
        GiabCareTaker.retain(KEY, giab, 1);
        GiabCareTaker.retain(KEY, giab("7"), 1);
        GiabMemento memento = GiabCareTaker.query(KEY, "7");
        assertSame(giab, memento.restore());
        assertFalse(GiabCareTaker.contains(KEY, "8"));

        // The mark is reusable for a minute, a channel's third-party argument for five.
        assertTrue(memento.reusable());
        memento.createAt -= 61 * 1000;
        assertFalse(memento.reusable());
        giab.channel(GiabModel.AliPay, "params");
        assertTrue(memento.reusable());
        memento.createAt -= 4 * 60 * 1000;
        assertFalse(memento.reusable());

        // A later success is recorded as finished and leaves the cancelled one; a cancel ends it.
        GiabCareTaker.update(KEY, giab("7"), 0);
        assertTrue(GiabCareTaker.contains(KEY, "7"));
        GiabCareTaker.update(KEY, giab("7"), 1);
        assertFalse(GiabCareTaker.contains(KEY, "7"));

        // query leaves the entry, restore takes it.
        GiabCareTaker.retain(KEY, giab, 1);
        GiabCareTaker.query(KEY, "7");
        assertSame(giab, GiabCareTaker.restore(KEY, "7").restore());
        assertFalse(GiabCareTaker.contains(KEY, "7"));
    }

    @Test
    public void sheetPreselectsOnlyAnEnabledChannel() throws Exception {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ChannelAdapter adapter = new ChannelAdapter(list, Arrays.asList(
                new GiabModel.Channel(new PayChannel("0", new JSONObject("{\"stat\":0}"))),
                new GiabModel.Channel(new PayChannel("77", new JSONObject("{\"stat\":1}")))),
                R.layout.pay_pad_channel_item);
        adapter.setEnablePrediction(new Prediction<GiabModel.Channel>() {
            @Override
            public boolean test(GiabModel.Channel channel) {
                return !channel.inMtState;
            }
        });
        list.setAdapter(adapter);
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));

        // A recommended channel in maintenance leaves the list without a choice; otherwise the
        // first enabled match is chosen.
        adapter.setDefaultItem(new Prediction<GiabModel.Channel>() {
            @Override
            public boolean test(GiabModel.Channel channel) {
                return channel.id.equals("0");
            }
        });
        assertEquals(AbsListView.INVALID_POSITION, list.getCheckedItemPosition());
        adapter.setDefaultItem(new Prediction<GiabModel.Channel>() {
            @Override
            public boolean test(GiabModel.Channel channel) {
                return true;
            }
        });
        assertEquals(1, list.getCheckedItemPosition());
    }
}
