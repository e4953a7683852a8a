package cn.m4399.giab.support.component.webview;

/**
 * Empty marker class.
 */
public final class EmptyWebViewMarkerC {
}
