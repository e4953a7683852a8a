package cn.m4399.giab.support.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Encode {
    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes "+".
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
