/*
 * Wraps a request's header map, which create seeds with a User-Agent; add and addAll delegate to
 * Request's map helpers and return this for chaining.
 */
package cn.m4399.giab.support.network;

import android.text.TextUtils;

import cn.m4399.giab.support.AlContext;

import java.util.HashMap;
import java.util.Map;

public class Headers {
    private HashMap<String, String> mEntity;

    static Headers create() {
        Headers headers = new Headers();

        String platformAgent = System.getProperty("http.agent");
        // 在原有UA字串后部增加 User-Agent: [ua_application_string]
        String applicationAgent = AlContext.userAgent();
        headers.mEntity = new HashMap<>();
        // The application agent is appended after a space, e.g. platform "P" and application "A"
        // give "P A"; an empty application agent leaves the platform value alone.
        headers.add("User-Agent", TextUtils.isEmpty(applicationAgent) ? platformAgent :
                platformAgent + " " + applicationAgent);
        return headers;
    }

    public Headers add(String key, String value) {
        // Empty keys are dropped and empty values are stored as "".
        Request.add(mEntity, key, value);
        return this;
    }

    public Headers addAll(Map<String, String> headers) {
        Request.addAll(mEntity, headers);
        return this;
    }

    HashMap<String, String> map() {
        return mEntity;
    }
}
