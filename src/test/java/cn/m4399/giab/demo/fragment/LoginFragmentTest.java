package cn.m4399.giab.demo.fragment;

import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.demo.MainActivity;
import cn.m4399.giab.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo's login page against the stand-in login server: OAuth sign-in in the web view, sign-in
 * again with the stored state, account switch, and a callback the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private static final String CALLBACK = "https://m.demo-api.example/openapi/oauth-callback";

    private View mPage;

    @Before
    public void openLoginPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.demo_main_navigation);
        navigation.getMenu().performIdentifierAction(R.id.nav_login, 0);
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.demo_main_pager);
        mPage = ((FragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private String text(int id) {
        return ((TextView) mPage.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return mPage.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        mPage.findViewById(id).performClick();
        assertTrue(shown(R.id.cpb_oauth_link));
    }

    /**
     * Waits for the OAuth page, then lets it end as the server's sign-in form does: a redirect
     * to the callback with the user name and the page's state.
     */
    private void signInOnPage(String username, boolean withState) {
        Fixtures.await(() -> shown(R.id.ll_login_main));
        assertTrue(shown(R.id.web_login));
        WebView web = mPage.findViewById(R.id.web_login);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/openapi/oauth.html", page.getPath());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String state = withState ? page.getQueryParameter("state") : "";
        client.onPageStarted(web, CALLBACK + "?username=" + username + "&state=" + state, null);
    }

    private void awaitUser(String name) {
        Fixtures.await(() -> shown(R.id.ll_user_info_container) && name.equals(text(R.id.tv_uname)));
    }

    @Test
    public void logsInThenSwitchesAccount() {
        assertEquals("未登录", text(R.id.tv_user_state));

        // No stored state: the server asks for the OAuth page (99).
        click(R.id.btn_login);
        signInOnPage("player", true);
        awaitUser("player");
        String uid = text(R.id.tv_uid);
        assertEquals("已登录", text(R.id.tv_user_state));
        assertEquals("player", text(R.id.tv_nick));
        assertTrue(uid.matches("\\d+"));

        // The stored state signs in again without the page (101, user nested under "user").
        click(R.id.btn_login);
        Fixtures.await(() -> shown(R.id.ll_user_info_container));
        assertEquals("player", text(R.id.tv_uname));
        assertEquals(uid, text(R.id.tv_uid));

        // The switch sends no state: the page again (98), and another account.
        click(R.id.btn_switch);
        signInOnPage("other", true);
        awaitUser("other");
        assertEquals("other", text(R.id.tv_nick));
        assertNotEquals(uid, text(R.id.tv_uid));
        assertEquals("已登录", text(R.id.tv_user_state));
    }

    @Test
    public void refusedCallbackEndsLoggedOut() {
        // A callback without the page's state is refused (103): the page closes, nobody signed in.
        click(R.id.btn_login);
        signInOnPage("player", false);
        Fixtures.await(() -> shown(R.id.ll_user_info_container));
        assertEquals("未登录", text(R.id.tv_user_state));
        assertEquals("", text(R.id.tv_uid));

        // Nothing was stored, so the next login asks for the page again.
        click(R.id.btn_login);
        signInOnPage("player", true);
        awaitUser("player");
    }
}
