/*
 * A RelativeLayout that inflates a WebView with a smooth progress bar and back/close icons,
 * configures it, and wires it to an AlWebClient and a BaseWebChromeClient. loadUrl with an error
 * handler stores the entry URL and handler both here, for the chrome client, and on the web
 * client, and installs the interceptors. The chrome client drives the progress bar and reports
 * error-looking page titles; the web client handles navigation, timeouts and load errors. On
 * detaching from the window, destruct swaps in plain clients and releases the web client's state.
 */
package cn.m4399.giab.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.component.progress.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("NullableProblems")
public class AlWebView extends RelativeLayout {
    /**
     * Loaded after an error to blank the page; AlWebClient keeps it out of history.
     */
    public static final String URL_BLANK = "about:blank";   // As marker.

    String mEntryUrl;   // used by BaseWebChromeClient.
    WebView mWebView;
    UrlErrorHandler mErrorHandler;  // used by BaseWebChromeClient.
    private AlWebClient mWebClient;

    /**
     * Reads mEntryUrl and mErrorHandler from its AlWebView on each event, so it always sees what
     * the latest loadUrl set; FileChooseWebChromeClient builds on it.
     */
    static class BaseWebChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public BaseWebChromeClient(AlWebView view) {
            mAlWebView = view;
        }

        /**
         * Loads the error-title array from resources on first use and reuses it afterwards.
         */
        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = Res.resource()
                        .getStringArray(R.array.m4399_support_error_web_titles);
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // The bar is looked up and given the theme drawable on every progress event;
            // dismissAtMax hides it once progress reaches the bar's maximum.
            final SmoothProgressBar progressBar = (SmoothProgressBar) mAlWebView
                    .findViewById(R.id.support_smooth_progress_bar);
            progressBar.setProgressDrawable(GiabTheme.hspDrawable());
            progressBar.changeProgress(newProgress, true);
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            AlLog.v("onReceivedTitle: %s, %s", title, mAlWebView.mEntryUrl);
            // A page title matching a known error title is reported as a load error.
            UrlErrorHandler errorHandler = mAlWebView.mErrorHandler;
            if (null != errorHandler && null != title) {
                for (String errPart : errorTitles()) {
                    if (title.contains(errPart)) {
                        // The entry URL, not the current page's URL, is reported, and only the
                        // first matching title part counts.
                        errorHandler.onUrlError(mAlWebView.mEntryUrl, title);
                        webView.loadUrl(URL_BLANK);
                        break;
                    }
                }
            }
        }
    }

    public AlWebView(Context context) {
        super(context);
        initView(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Every load goes to the network rather than the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // setMixedContentMode exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setLoadsImagesAutomatically(true);

        // Runs last so the app's agent follows the WebView's default user agent string.
        appendUserAgent(AlContext.userAgent());
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.support_component_alwebview, this);
        initWebView();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.support_webview);
        // Only key-down is acted on, so one back press steps back once; returning false when there
        // is no history lets the hosting screen handle back.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return tryGoBack();
                    }
                }

                return false;
            }
        });

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Created during construction because ignoreSslError and loadUrl with a handler call into
        // it.
        mWebClient = new AlWebClient(getContext(), this);
        mWebView.setWebViewClient(mWebClient);
        mWebView.setWebChromeClient(new BaseWebChromeClient(this));

        initSettings();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * Joins with one space, e.g. "UA" plus "X/1" gives "UA X/1"; an empty argument changes nothing
     * and an empty current agent is replaced outright.
     */
    public void appendUserAgent(String inner) {
        if (!TextUtils.isEmpty(inner)) {
            String agent = mWebView.getSettings().getUserAgentString();
            if (!TextUtils.isEmpty(agent)) {
                agent += " " + inner;
            } else {
                agent = inner;
            }

            mWebView.getSettings().setUserAgentString(agent);
        }
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    /**
     * Besides cookies, clears history, form data and the cache including disk files; cookies are
     * still accepted afterwards.
     */
    public void clearCookie() {
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    public void destruct() {
        // Reset instances to avoid memory leak.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        // After this mWebClient is null, so ignoreSslError, getWebClient and loadUrl with a
        // handler need a view that has not been destructed.
        mWebClient.destruct();

        mWebClient = null;
        mErrorHandler = null;
    }

    public void disableNavigation() {
        findViewById(R.id.support_nav_return).setVisibility(View.GONE);
        findViewById(R.id.support_nav_close).setVisibility(View.GONE);
    }

    public String getUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }

    public AlWebClient getWebClient() {
        return mWebClient;
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void ignoreSslError(boolean ignore) {
        mWebClient.setShouldIgnoreSslError(ignore);
    }

    public void loadUrl(String url) {
        // Loads the url and clears the history.
        mWebView.loadUrl(url);
        // Cleared right after starting the load so the back key does not return to earlier pages.
        mWebView.clearHistory();
    }

    public void loadUrl(String url, UrlErrorHandler errorHandler,
                        UrlInterceptor... interceptors) {
        loadUrl(url, new HashMap<String, String>(), errorHandler, interceptors);
    }

    public void loadUrl(String url, Map<String, String> headers, UrlErrorHandler errorHandler,
                        UrlInterceptor... interceptors) {
        // Feeds error-title reports; AlWebClient keeps its own entry URL, taken from the first
        // page start.
        mEntryUrl = url;
        mErrorHandler = errorHandler;
        mWebClient.setErrorHandler(errorHandler);

        // Replaces any earlier interceptors; passing none installs an empty array, which matches
        // nothing.
        mWebClient.addUrlInterceptor(interceptors);

        mWebView.loadUrl(url, headers);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs on every detach, so a view detached and reattached keeps the plain clients and has
        // no AlWebClient.
        destruct();
    }

    public void setDownloadListener(DownloadListener listener) {
        mWebView.setDownloadListener(listener);
    }

    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client);
    }

    /**
     * Also replaces the client that ignoreSslError and loadUrl configure.
     */
    public void setWebviewClient(AlWebClient client) {
        mWebClient = client;
        mWebView.setWebViewClient(client);
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean tryGoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    /**
     * The back icon reflects history only at the time of this call: shown with a tryGoBack handler
     * when history exists, hidden otherwise; the close icon is always shown with the given
     * listener.
     */
    public void useNavigation(OnClickListener closeWebViewListener) {
        final ImageView ivBack = (ImageView) findViewById(R.id.support_nav_return);
        if (mWebView.canGoBack()) {
            ivBack.setVisibility(View.VISIBLE);
            ivBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryGoBack();
                }
            });
        } else {
            ivBack.setVisibility(View.GONE);
        }

        final ImageView ivClose = (ImageView) findViewById(R.id.support_nav_close);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.setOnClickListener(closeWebViewListener);
    }
}
