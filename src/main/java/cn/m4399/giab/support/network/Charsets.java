/*
 * Charset name used for URL-encoding, POST body bytes and the default response charset.
 */
package cn.m4399.giab.support.network;

final class Charsets {
    static final String UTF_8 = "UTF-8";
}
