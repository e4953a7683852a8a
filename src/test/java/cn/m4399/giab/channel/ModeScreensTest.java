package cn.m4399.giab.channel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.app.HtmlFragment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel screens of the NSE, CP and PAD modes with their card pages and exchange formulas,
 * and the agreement link of the channel screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {

    @Test
    public void nseCpAndPadShowTheirChannelScreenAndCardPage() {
        // mode, channel page layout, its confirm button, the card page's confirm button
        int[][] modes = {
                {Giab.Mode_NSE, R.layout.channel_fragment_nse, R.string.action_confirm_pay_cp, R.string.action_confirm_pay},
                {Giab.Mode_CP, R.layout.channel_fragment_cp, R.string.action_confirm_pay_cp, R.string.action_confirm_pay},
                {Giab.Mode_PAD, R.layout.channel_fragment_pad, R.string.action_confirm_pad, R.string.action_confirm_pad},
        };
        for (int[] m : modes) {
            ChannelFlow flow = new ChannelFlow();
            Giab giab = Fixtures.giab(10, flow.callback).mode(m[0]);
            flow.start(m[0] != Giab.Mode_PAD ? giab
                    : giab.app(new GiabApp("120099", "43998", "Game box", "wx0123456789abcdef")));
            assertEquals(m[1], flow.top().getArguments().getInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT));
            assertEquals(flow.screen.getString(m[2]), flow.text(R.id.btn_confirm));
            assertEquals("Gold", flow.text(R.id.order_equal_commodity));
            // These modes sell the commodity only; PAD rounds the currency up, the others down.
            double currency = 10.55 * GiabProvider.get().payConfig().currency.rate;
            assertEquals("Gold", new OrderFormula().equalCommodity(15, "222"));
            int equal = (int) (m[0] == Giab.Mode_PAD ? Math.ceil(currency) : currency);
            assertEquals(equal, new OrderFormula().equalCurrencyValue(10.55f, "222"));
            // The same where the locale writes a decimal comma.
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.GERMANY);
            int underComma = new OrderFormula().equalCurrencyValue(10.55f, "222");
            Locale.setDefault(locale);
            assertEquals(equal, underComma);
            // The game box pays no youbi.
            assertEquals(m[0] != Giab.Mode_PAD, flow.tile("0") != null);

            flow.tile("222").performClick();
            assertEquals(flow.screen.getString(R.string.action_next_step), flow.text(R.id.btn_confirm));
            flow.tap(R.id.btn_confirm);
            assertTrue(flow.top() instanceof CardFragment);
            assertEquals(flow.screen.getString(m[3]), flow.text(R.id.btn_confirm));
            assertEquals(1, flow.close());
        }
    }

    /**
     * A tile that the grid hands back for another position shows that position's channel.
     */
    @Test
    public void recycledTileShowsItsNewChannel() {
        ChannelFlow flow = new ChannelFlow().start(10);
        GridView grid = (GridView) flow.find(R.id.channel_grid);
        flow.tile("0");
        View reused = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        assertEquals(((TextView) grid.getChildAt(0).findViewById(R.id.tv_channel_name)).getText(),
                ((TextView) reused.findViewById(R.id.tv_channel_name)).getText());
        assertEquals(1, flow.close());
    }

    /**
     * Taps the channel screen's agreement link and returns the page it opens.
     */
    private static HtmlFragment openAgreement(ChannelFlow flow) {
        TextView link = (TextView) flow.find(R.id.tv_pay_protocol);
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Fixtures.await(() -> true);
        return (HtmlFragment) flow.screen.getSupportFragmentManager()
                .findFragmentByTag(HtmlFragment.class.getName());
    }

    @Test
    public void agreementLinkOpensItsPage() {
        ChannelFlow flow = new ChannelFlow().start(10);
        String name = GiabProvider.get().payConfig().protocolName;
        assertEquals(name, flow.text(R.id.tv_pay_protocol));

        HtmlFragment page = openAgreement(flow);
        assertTrue(page.getDialog().isShowing());
        assertEquals(name, ((TextView) page.getView().findViewById(R.id.support_nav_title)).getText().toString());
        assertEquals("https://api.example/paysdk/protocol.html",
                shadowOf((WebView) page.getView().findViewById(R.id.support_webview)).getLastLoadedUrl());
        assertEquals(1, flow.close());
    }

    /**
     * With no usable Downloads folder (external storage is not mounted here), an .apk link on an
     * SDK page is handed to the system.
     */
    @Test
    public void apkLinkWithoutDownloadsFolderOpensInTheSystem() {
        ChannelFlow flow = new ChannelFlow().start(10);
        WebView web = openAgreement(flow).getView().findViewById(R.id.support_webview);

        String apk = "https://api.example/files/game.apk";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apk));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        assertEquals(1, flow.close());
    }

    /**
     * A page whose certificate fails to verify stays stopped, even when the user taps continue.
     */
    @Test
    public void certificateErrorStopsThePageEvenOnContinue() {
        ChannelFlow flow = new ChannelFlow().start(10);
        WebView web = openAgreement(flow).getView().findViewById(R.id.support_webview);

        StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed");
            }

            @Override
            public void cancel() {
                answers.append("cancel");
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.await(() -> true);
        assertEquals("cancel", answers.toString());
        assertEquals(1, flow.close());
    }
}
