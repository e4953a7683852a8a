/*
 * Receives the failing URL and a user-facing reason for load errors.
 */
package cn.m4399.giab.support.component.webview;

public interface UrlErrorHandler {
    void onUrlError(String url, String reason);
}
