/*
 * Holds the outcome of one request: status code, first-value headers, body text and whether a body
 * was read. interpret turns it into an AlResult by parsing the body as JSON and asking a newly
 * created ResponseModel whether the call succeeded; that model then parses the "result" member or
 * the whole object. Response.of wraps bodies fetched on the Volley path, so both transports share
 * these rules.
 */
package cn.m4399.giab.support.network;

import android.text.TextUtils;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.AlResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private Map<String, String> headers;
    /**
     * Content-Length for synchronous calls, -1 when unknown; Response.of uses the string length
     * instead.
     */
    private long contentLength = 0;
    private String content;
    private int statusCode;
    /**
     * True when a body was expected and read; json() returns null while false.
     */
    private boolean status;

    private String getString(int stringRes, Object... formatArgs) {
        return AlContext.appContext().getString(stringRes, formatArgs);
    }

    /**
     * get the charset in the response, or default {@link Charsets#UTF_8}
     *
     * @return
     */
    String charset() {
        // e.g., Content-Type: text/html; charset=UTF-8\n
        String rawType = headers.get(Request.HEADER_CONTENT_TYPE);

        if (!TextUtils.isEmpty(rawType)) {
            // e.g. "text/html; charset=UTF-8" gives "UTF-8"; section 0 is the media type, and the
            // parameter name must be exactly lowercase "charset".
            String[] sections = rawType.split(";", 0);
            for (int pos = 1; pos < sections.length; ++pos) {
                String[] child = sections[pos].trim().split("=", 0);
                if (child.length == 2 && child[0].equals("charset")) {
                    return child[1];
                }
            }
        }
        return Charsets.UTF_8;
    }

    /**
     * A response read by another transport, the Volley queue, so that it is interpreted by the
     * same rules.
     */
    public static Response of(int statusCode, String content) {
        // content must not be null, because its length is read.
        return new Response().statusCode(statusCode).status(true).content(content, content.length());
    }

    Response content(String content, int contentLength) {
        this.content = content;
        this.contentLength = contentLength;
        return this;
    }

    public final long contentLength() {
        return contentLength;
    }

    Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public <T extends ResponseModel> AlResult<T> interpret(Class<T> clazz) {
        T entry = AlCreator.newInstance(clazz);
        if (entry != null) {
            // Parsed once and reused below; it can be null, which isSuccess receives as is.
            JSONObject json = json();
            if (entry.isSuccess(statusCode, json)) {
                // Relies on isSuccess having rejected a null json.
                JSONObject result = json.optJSONObject("result");
                entry.parse(result == null ? json : result);

                String message = json.optString("message", "success");
                // A missing message defaults to "success" and a missing code to 0.
                return new AlResult<>(json.optInt("code"), true, message, entry);
            }
            String error = json == null ? getString(R.string.support_network_error_normal)
                    : json.optString("message", getString(R.string.support_network_error_normal));
            // No body, or a body without a code field, maps to NETWORK_ERROR_OTHER.
            int code = json == null || json.isNull("code") ? AlResult.NETWORK_ERROR_OTHER : json.optInt("code");
            return new AlResult<>(code, false, error);
        }

        // Reached only when the model class could not be instantiated.
        return new AlResult<>(AlResult.NETWORK_ERROR_OTHER, false, R.string.support_network_error_parse);
    }

    public JSONObject json() {
        // Parsed anew on every call. Any parse error, or a response that expected no body, gives
        // null; an empty body, as a HEAD reply has, reads as an empty object.
        if (success()) {
            try {
                return new JSONObject(TextUtils.isEmpty(content()) ? "{}" : content());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    Response status(boolean status) {
        this.status = status;
        return this;
    }

    Response statusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String string() {
        return content;
    }

    public boolean success() {
        return this.status;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                ", mContent='" + content + '\'' +
                '}';
    }

    public final Map<String, String> headers() {
        // Before headers are set, a new empty map is returned on each call and is not stored.
        return headers == null ? new HashMap<String, String>() : headers;
    }

    public final int statusCode() {
        return statusCode;
    }

    public final String content() {
        return content;
    }
}
