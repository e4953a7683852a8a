/*
 * Takes over any URL containing key(), after its WebView loading is stopped.
 */
package cn.m4399.giab.support.component.webview;

import android.webkit.WebView;

public interface UrlInterceptor {
    String key();

    void intercept(WebView webView, String url);
}
