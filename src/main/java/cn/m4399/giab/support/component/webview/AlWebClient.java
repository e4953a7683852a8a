/*
 * Handles a WebView's navigation and load events for AlWebView: sms links, .apk files and URLs
 * matching a registered UrlInterceptor are handled in the app instead of loaded, and failures
 * become a user-facing message for a UrlErrorHandler. onPageStarted records the entry and current
 * URL and arms a 30-second TimeoutWatcher on a main-thread Handler; onPageFinished disarms it by
 * clearing its watched URL. The first interceptor match turns off further interception and timeout
 * watching. destruct drops pending callbacks and all references.
 */
package cn.m4399.giab.support.component.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.download.WebkitDownloader;

@SuppressWarnings("SuspiciousNameCombination, WeakerAccess")
public class AlWebClient extends WebViewClient {
    /**
     * Thirty seconds, in milliseconds, before a page still loading is reported as timed out.
     */
    private static final long TIMEOUT_LOADING_DEFAULT = 30 * 1000;

    /**
     * Bound to the main looper so TimeoutWatcher runs on the UI thread, where the WebView is used.
     */
    private final Handler mHandler;
    private String mEntryUrl;
    private String mLoadingUrl;
    UrlErrorHandler mUrlErrorHandler;
    private Context mContext;
    AlWebView mWebView;
    private UrlInterceptor[] mInterceptors;
    /**
     * Set by the first interceptor match and not reset here, so later URLs pass through without
     * interception.
     */
    private boolean mInterceptorConsumed;
    private boolean mShouldIgnoreSslError;

    private TimeoutWatcher mUrlTimeoutChecker;

    protected AlWebClient(Context context, AlWebView view) {
        mWebView = view;
        mContext = context;
        mUrlTimeoutChecker = new TimeoutWatcher();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Connectivity is checked first; otherwise the description picks the text, e.g.
     * "net::ERR_TIMED_OUT" while online gives the timeout message and unrecognized text the
     * generic one.
     */
    private String getErrorMsg(String s) {
        if (!AlChecker.isNetworkValid()) {
            return Res.getString(R.string.support_network_error_no_connection);
        }

        s = s.toUpperCase();
        if (s.contains("INTERNET_DISCONNECTED")) {
            return Res.getString(R.string.support_network_error_no_connection);
        }
        if (s.contains("TIMED_OUT")) {
            return Res.getString(R.string.support_network_error_timeout);
        }
        return Res.getString(R.string.support_network_error_normal);
    }

    /**
     * Stops the page and hands the link to WebkitDownloader; true tells shouldOverrideUrlLoading
     * the URL is handled.
     */
    private boolean onApkUrl(WebView webView, @SuppressWarnings("NullableProblems") String url) {
        if (url.endsWith(".apk")) {
            webView.stopLoading();
            new WebkitDownloader().startDownload(url);
            return true;
        }

        return false;
    }

    /**
     * For "sms:12345" or "smsto:12345" the part after the first colon becomes the number in an
     * "smsto:" URI; a bare "sms" with nothing after a colon is left to the WebView.
     */
    private boolean onSmsScheme(String url) {
        if (!url.startsWith("sms")
                || (url.split(":").length < 2))
            return false;

        String number = url.split(":")[1];
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        smsIntent.setData(Uri.parse("smsto:" + number));
        // NEW_TASK is required because the activity is started from the application context rather
        // than an Activity.
        AlContext.appContext().startActivity(smsIntent);
        return true;
    }

    private boolean tryIntercept(WebView webView, @SuppressWarnings("NullableProblems") String url) {
        // To avoid multiple event-interruption , we should consume the interceptor.
        if (mInterceptorConsumed)
            return false;

        if (mInterceptors == null)
            return false;

        for (UrlInterceptor interceptor : mInterceptors) {
            if (interceptor == null)
                continue;

            // A plain substring test on key(); the first non-null match in array order wins.
            if (url.contains(interceptor.key())) {
                webView.stopLoading();
                interceptor.intercept(webView, url);
                // A null watcher is never armed by onPageStarted, so timeout reporting stops for
                // the rest of this client's life.
                mUrlTimeoutChecker = null;
                return mInterceptorConsumed = true;
            }
        }

        return false;
    }

    public void addUrlInterceptor(UrlInterceptor... interceptors) {
        mInterceptors = interceptors;
    }

    void destruct() {
        // Cancels any pending TimeoutWatcher so it cannot run after mWebView is cleared.
        mHandler.removeCallbacksAndMessages(null);
        mInterceptors = null;
        mUrlErrorHandler = null;
        mUrlTimeoutChecker = null;
        mWebView = null;
        mContext = null;
    }

    String getLoadingUrl() {
        return mLoadingUrl;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onPageFinished(WebView view, String url) {
        AlLog.v("++++++  onPageFinished: %s", url);
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        if (null != mUrlTimeoutChecker) {
            // An empty watched URL makes a pending TimeoutWatcher do nothing when it fires.
            mUrlTimeoutChecker.watchedUrl = "";
        }

        view.requestFocus();

        // The blank page and the entry page are not kept in history.
        if (url.equals(AlWebView.URL_BLANK) || url.equals(mEntryUrl)) {
            view.clearHistory();
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlLog.v(">>>>>>>  onPageStarted : %s", url);
        // Only the first started page becomes the entry URL, which onPageFinished keeps out of
        // history.
        if (null == mEntryUrl) {
            mEntryUrl = url;
        }

        mLoadingUrl = url;

        // An intercepted URL is not timed.
        if (tryIntercept(view, url))
            return;

        if (null != mUrlTimeoutChecker) {
            // Re-arming replaces the previous countdown, so only the latest page start is timed.
            mHandler.removeCallbacks(mUrlTimeoutChecker);
            mUrlTimeoutChecker.watchedUrl = url;
            mHandler.postDelayed(mUrlTimeoutChecker, TIMEOUT_LOADING_DEFAULT);
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        AlLog.v("======  onReceivedError: %s, %s", description, failingUrl);
        // A failing URL that matches an interceptor goes to it instead of being reported.
        if (tryIntercept(view, failingUrl))
            return;

        if (null != mUrlErrorHandler) {
            // Without an error handler the WebView's own error page stays; with one, the page is
            // blanked before the reason is reported.
            view.loadUrl(AlWebView.URL_BLANK);
            mUrlErrorHandler.onUrlError(failingUrl, getErrorMsg(description));
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        AlLog.v("======  onReceivedHttpError");
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @SuppressWarnings("NullableProblems")
    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        if (mShouldIgnoreSslError) {
            super.onReceivedSslError(view, handler, error);
        } else {
            // Tell the user why the page stops; either button cancels the load.
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.component_webview_ssl_error_title)
                    .setMessage(R.string.component_webview_ssl_error_message)
                    .setPositiveButton(R.string.giab_action_goon,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.giab_action_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            })
                    .create()
                    .show();
        }
    }

    void setErrorHandler(UrlErrorHandler handler) {
        mUrlErrorHandler = handler;
    }

    void setShouldIgnoreSslError(boolean ignore) {
        mShouldIgnoreSslError = ignore;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlLog.v("*****  shouldOverrideUrlLoading: %s", url);
        // Checked in order: sms link, .apk download, interceptor, then default handling; the first
        // true result stops the WebView from loading the URL itself.
        return onSmsScheme(url)
                || onApkUrl(view, url)
                || tryIntercept(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same chain as the string form; the version check guards the use of
        // WebResourceRequest.getUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            AlLog.v("*****  shouldOverrideUrlLoading: %s", url);
            return onSmsScheme(url)
                    || onApkUrl(view, url)
                    || tryIntercept(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Reports a timeout only if, when it fires, the watched URL is non-empty and still the loading
     * URL and an error handler is set; a finished page has cleared the watched URL.
     */
    private class TimeoutWatcher implements Runnable {
        private String watchedUrl;

        @Override
        public void run() {
            if (!TextUtils.isEmpty(watchedUrl)   // A valid url is always not empty.
                    && watchedUrl.equals(mLoadingUrl)
                    && null != mUrlErrorHandler) {
                mWebView.stopLoading();
                mUrlErrorHandler.onUrlError(watchedUrl,
                        Res.getString(R.string.support_network_error_timeout));
            }
        }
    }
}
