package cn.m4399.giab.demo.giab;

import java.util.UUID;

public class GiabHelper {
    /**
     * A new mark on each call: a random UUID without dashes, 32 hex digits, which passes
     * Marker.checkValue.
     */
    public static String mockMark() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
