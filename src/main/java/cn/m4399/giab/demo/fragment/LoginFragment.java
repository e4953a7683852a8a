/*
 * Runs a demo sign-in and shows the resulting user. Either button posts the device description to
 * LOGIN_URL through doLogin. The code in the JSON reply either carries the user directly or gives
 * an OAuth page address, which startOauth2Login opens in the WebView. When that page navigates to
 * KEY_CALLBACK, the address is fetched with a GET and the user is parsed from the reply. Each
 * handled outcome ends in onLoginFinished, which stores the user and redraws the panel.
 */
package cn.m4399.giab.demo.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.UserProvider;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.network.JsonModel;
import cn.m4399.giab.support.network.Request;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    //    直接从游戏获取的参数，为方便演示使用下面字段
    private static final String ARG_DEVICE = "{\"DEVICE_IDENTIFIER\":\"A0000000000000\",\"SCREEN_RESOLUTION\":\"1280*720\",\"DEVICE_MODEL\":\"HUAWEI A199\",\"DEVICE_MODEL_VERSION\":\"\",\"SYSTEM_VERSION\":\"4.1.2\",\"PLATFORM_TYPE\":\"Android\",\"SDK_VERSION\":\"2.30.0.2\",\"GAME_KEY\":\"YOUR_GAME_KEY\",\"CANAL_IDENTIFIER\":\"\",\"SERVER_SERIAL\":\"0\",\"GAME_VERSION\":\"1.0\",\"BID\":\"cn.m4399.game\",\"DEBUG\":\"false\",\"NETWORK_TYPE\":\"WIFI\",\"UID\":\"1000000000\"}";

    /**
     * Matching is by substring: onPageStarted treats any address containing this string as the end
     * of the web sign-in.
     */
    private static final String KEY_CALLBACK = "https://m.demo-api.example/openapi/oauth-callback";
    private static final String LOGIN_URL = "https://m.demo-api.example/openapi/oauth.html";

    /**
     * The show helpers toggle these three views so that exactly one of them is visible at a time.
     */
    private CircularProgressBar mCircularProgressBar;
    private LinearLayout mWebContent;
    private LinearLayout mUiContainer;

    //    用于存储oauth登录用户信息
    private UserProvider mUserInfo = new UserProvider();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void initView() {
        mCircularProgressBar = mRootView.findViewById(R.id.cpb_oauth_link);
        mWebContent = mRootView.findViewById(R.id.ll_login_main);
        mUiContainer = mRootView.findViewById(R.id.ll_user_info_container);

        // A fresh UserProvider replaces the field each time the view is created, and showUserInfo
        // then renders that object's fields.
        mUserInfo = new UserProvider();

        //        显示用户信息界面
        showUserInfoContainer();
        showUserInfo();

        // The login button sends the state and code of a new UserProvider with topbar true. The
        // switch button sends neither field and uses topbar false.
        mRootView.findViewById(R.id.btn_login).setOnClickListener(view -> requestOauthLink());
        mRootView.findViewById(R.id.btn_switch).setOnClickListener(view -> requestOauthLinkAgain());
    }

    //    登录结束后回调
    private void onLoginFinished(UserProvider user) {
        // The field must be set before showUserInfo, because showUserInfo reads mUserInfo rather
        // than the argument.
        mUserInfo = user;
//        存储本次登录
        user.store();
//        显示UI
        showUserInfo();
    }

    /*
     * HTTP POST 请求，获取联运登录所需Web资源
     */
    private void requestOauthLink() {
        // state and code are read from this new object, which stays as mUserInfo until a reply
        // arrives.
        mUserInfo = new UserProvider();
        Map<String, String> body = new HashMap<>();
        body.put("device", ARG_DEVICE);
        body.put("state", mUserInfo.state);
        body.put("code", mUserInfo.code);
        body.put("usernames", "");
//        是否需要返回LoginModel和OauthWebUrl都不影响，下面代码都能处理
        body.put("topbar", "true");
        doLogin(body);
    }

    private void requestOauthLinkAgain() {
        HashMap<String, String> body = new HashMap<>();
        body.put("device", ARG_DEVICE);
        body.put("usernames", "");
        body.put("topbar", "false");
        doLogin(body);
    }

    private void doLogin(Map<String, String> params) {
//        显示等待界面
        showCircularProgress();

//        Post 请求
        Request.post()
                .api(LOGIN_URL)
                .body(params)
                .execute(JsonModel.class, result -> {
//                    隐藏 WebView，显示欢迎界面
                    showUserInfoContainer();

                    // The panel is shown before the branches, so the spinner never outlives the
                    // request; only the OAuth branch then switches to the WebView. A failed
                    // request ends with an empty UserProvider.
                    if (result.success()) {
//                        获取返回的Json数据(LoginModel)
                        JSONObject json = result.data().json();

                        // A reply without a code field gets 105, which matches no branch, so the
                        // panel keeps the text it last displayed.
                        int code = json.optInt("code", 105);
                        if (code == 100/*CODE_SUCCESS_NO_LINK*/) {// 无需 WebView 联运，在 json 中可直接获取用户信息
                            onLoginFinished(UserProvider.parseFromJson(json));
                        } else if (code == 101/*CODE_SUCCESS_AUTO*/) {// 自动登录成功
                            onLoginFinished(UserProvider.parseFromJson(json.optJSONObject("user")));
                        } else if (code == 98/*CODE_OPENAPI*/ || code == 99/*CODE_OAUTH*/) {
                            // The OAuth address comes from the result field. If it is empty, the
                            // sign-in ends with an empty UserProvider instead of opening the
                            // WebView.
                            String oauthUrl = json.optString("result", "");
                            if (TextUtils.isEmpty(oauthUrl)) {
                                onLoginFinished(new UserProvider());
                            } else {// WebView 需要登录
                                startOauth2Login(oauthUrl);
                            }
                        }
                    } else {
                        onLoginFinished(new UserProvider());
                    }
                });
    }

    /**
     * The progress and web areas are made INVISIBLE and keep their layout space, while the user
     * panel uses GONE and takes none.
     */
    private void showCircularProgress() {
        mWebContent.setVisibility(View.INVISIBLE);
        mCircularProgressBar.setVisibility(View.VISIBLE);
        mUiContainer.setVisibility(View.GONE);
    }

    private void showOauthWebView() {
        mWebContent.setVisibility(View.VISIBLE);
        mCircularProgressBar.setVisibility(View.INVISIBLE);
        mUiContainer.setVisibility(View.GONE);
    }

    private void showUserInfo() {
        showUserInfoContainer();

        // isNull on the current user picks between the signed-out and signed-in state strings. The
        // name, nick and id are written either way.
        final int msg = mUserInfo.isNull() ? R.string.user_in_logout : R.string.user_in_login;
        ((TextView) mRootView.findViewById(R.id.tv_user_state)).setText(msg);

        ((TextView) mRootView.findViewById(R.id.tv_uname)).setText(mUserInfo.name);
        ((TextView) mRootView.findViewById(R.id.tv_nick)).setText(mUserInfo.nick);
        ((TextView) mRootView.findViewById(R.id.tv_uid)).setText(mUserInfo.id);
    }

    private void showUserInfoContainer() {
        mWebContent.setVisibility(View.INVISIBLE);
        mCircularProgressBar.setVisibility(View.INVISIBLE);
        mUiContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Real-name parameters are appended with a leading '&', so the address must already carry a
     * query string. Each call reconfigures and reuses the same WebView from the layout.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startOauth2Login(String url) {
//        显示 webview
        showOauthWebView();

//        加载 webview
        WebView logInWeb = mRootView.findViewById(R.id.web_login);
        // The callback of an earlier sign-in left it hidden.
        logInWeb.setVisibility(View.VISIBLE);

        WebSettings webSettings = logInWeb.getSettings();
//        启用JavaScript支持
        webSettings.setJavaScriptEnabled(true);
//        设置支持缩放
        webSettings.setSupportZoom(true);
//        启用/禁用 dom 存储 api（localStorage和sessionStorage）
        webSettings.setDomStorageEnabled(true);
//        不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

//        缩放至屏幕的大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Interception happens in onPageStarted, so navigation to the callback address is stopped
        // as soon as it begins.
        logInWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
//                登录成功后，并没有进入 LOGIN_URL 的默认主页，而是跳转至 KEY_CALLBACK。我们拦截该 URL，获取登录成功后返回的 GET 数据。
//                注意，不要有任何自跳转，如果有，可覆写 shouldOverrideUrlLoading。
                if (url.contains(KEY_CALLBACK)) {
                    view.setVisibility(View.INVISIBLE);
//                    阻止跳至 KEY_CALLBACK
                    view.stopLoading();

                    // The callback address is requested again directly to read its JSON reply.
                    // Unlike doLogin, this branch uses result.code() instead of a code field in
                    // the JSON.
                    Request.get()
                            .api(url)
                            .execute(JsonModel.class, result -> {
//                                显示用户信息
                                int code = result.code();
                                JSONObject json = result.data().json();
                                // onLoginFinished redraws through showUserInfo, which shows the
                                // panel itself, so every branch here ends with the user panel
                                // visible.
                                if (code == 100/*CODE_SUCCESS_NO_LINK*/) {
                                    showUserInfoContainer();
                                    onLoginFinished(UserProvider.parseFromJson(json));
                                } else if (code == 101/*CODE_SUCCESS_AUTO*/) {
                                    onLoginFinished(UserProvider.parseFromJson(json.optJSONObject("user")));
                                } else {
                                    onLoginFinished(new UserProvider());
                                }
                            });
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops any page whose certificate fails validation instead of loading
                // it.
                handler.cancel();
            }
        });

        logInWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                SmoothProgressBar progressBar = mRootView.findViewById(R.id.spb_webview);
                // At 100 the bar is filled and then hidden 400 ms later, so the full bar is
                // briefly seen. Any lower value makes it visible again for the next load.
                if (newProgress == 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.postDelayed(() -> progressBar.setVisibility(View.GONE), 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

//        url 由 HTTP POST 请求返回
        logInWeb.loadUrl(url + "&realNameLevel=60&loginRealNameLevel=60&regRealNameLevel=60");
    }
}
