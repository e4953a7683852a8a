/*
 * Builds an HTTP request fluently and runs it either synchronously through HttpURLConnection or
 * asynchronously through Volley wrappers. The factory methods fix the verb; api, params, body and
 * header fill the url, query map, form body and header map, and POST sends the body but not the
 * params, while GET and HEAD do the reverse. execute() asks the Method for a connection, keeps the
 * first value of each header, reads the status code and, when a body is expected, reads the whole
 * stream into a Response. Failures leave status false rather than throwing.
 */
package cn.m4399.giab.support.network;

import android.text.TextUtils;

import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.volley.BitmapRequest;
import cn.m4399.giab.support.volley.VolleyRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Request {
    private static final int BUFFER_SIZE_16K = 16 * 1024;
    // [100, 200) 为信息响应，不带响应体
    private static final int HTTP_CONTINUE = 100;

    /**
     * Milliseconds, so both the connect and read timeouts are 45 seconds.
     */
    static final int TIMEOUT_CONNECTION = 45 * 1000;
    static final int TIMEOUT_READ_STREAM = 45 * 1000;
    static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final Method mMethod;

    String mApi;
    /**
     * Query parameters, appended to mApi by GET and HEAD.
     */
    Map<String, String> mParams;

    /**
     * Form fields, written only by POST.
     */
    Map<String, String> mBody;
    final Headers mHeaders;

    private Request(Method method) {
        mMethod = method;
        // Use a creator to make a default header settings.
        mHeaders = Headers.create();
    }

    /**
     * Creates the map when null, ignores an empty key and stores an empty or null value as "";
     * callers must keep the returned map.
     */
    static Map<String, String> add(Map<String, String> target, String key, String value) {
        Map<String, String> updated = target;

        if (updated == null) {
            updated = new HashMap<>();
        }

        if (!TextUtils.isEmpty(key)) {
            updated.put(key, TextUtils.isEmpty(value) ? "" : value);
        }

        return updated;
    }

    /**
     * putAll overwrites existing keys; unlike add, empty keys and null values pass through
     * unchanged.
     */
    static Map<String, String> addAll(Map<String, String> target, Map<String, String> source) {
        Map<String, String> updated = target;
        if (updated == null) {
            updated = new HashMap<>();
        }

        if (source != null) {
            updated.putAll(source);
        }

        return updated;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    private InputStream getInputStream(HttpURLConnection connection) {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }

        return in;
    }

    private boolean hasResponseBody(int statusCode) {
        // e.g. 200 and 404 give true; 150, 204 and 304 give false; -1 gives true because it is
        // below 100.
        return (HTTP_CONTINUE > statusCode || statusCode >= HttpURLConnection.HTTP_OK) &&
                statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    /**
     * Renders the body as JSON-like text for logging only; digit-only values stay unquoted, e.g.
     * {id=12, n=a} gives {"id":12, "n":"a"} in map order.
     */
    private String jsonfy() {
        if (mBody == null) {
            return "{}";
        }

        Iterator<Map.Entry<String, String>> iterator = mBody.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "{}";
        }

        StringBuilder b = new StringBuilder();
        b.append('{');
        // Runs until the iterator is exhausted; checking before appending ", " avoids a trailing
        // separator.
        for (; ; ) {
            Map.Entry<String, String> e = iterator.next();
            String key = e.getKey();
            String value = e.getValue();

            String formatted = TextUtils.isEmpty(value) ? "\"\"" :
                    (TextUtils.isDigitsOnly(value) ? value : "\"" + value + "\"");
            b.append('"').append(key).append('"');
            b.append(':');
            b.append(formatted);

            if (!iterator.hasNext()) {
                return b.append('}').toString();
            }
            b.append(',').append(' ');
        }
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public Request api(String api) {
        mApi = api;
        return this;
    }

    public Request body(String key, String value) {
        mBody = add(mBody, key, value);
        return this;
    }

    String bodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + Charsets.UTF_8;
    }

    public Response execute() {
        printRequest();
        HttpURLConnection connection = mMethod.openConnection(this);
        Response response = new Response();
        if (connection == null) {
            // Record local failed to open connection.
            return response.status(false).statusCode(-1);
        }
        Map<String, String> recordedHeaders = new HashMap<>();
        // transfer headers
        for (Map.Entry<String, List<String>> pairs : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped.
            if (pairs.getKey() != null) {
                // Only the first value of a repeated header is kept.
                String value = pairs.getValue().get(0);
                recordedHeaders.put(pairs.getKey(), value);
            }
        }
        response.headers(recordedHeaders);

        // read response
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 still passes hasResponseBody, so reading the body is attempted anyway.
            code = -1;
        }

        response.statusCode(code);

        if (!hasResponseBody(code)) {
            return response.status(false);
        }

        // true means a body was expected; it is set back to false if the stream is missing or
        // cannot be read.
        response.status(true);

        InputStream inputStream = null;
        try {
            inputStream = getInputStream(connection);
            if (inputStream == null) {
                return response.status(false);
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buffer16k = new byte[BUFFER_SIZE_16K];

            int has;
            while ((has = inputStream.read(buffer16k)) != -1) {
                buffer.write(buffer16k, 0, has);
            }

            // Decoded with the platform default charset, not the one charset() reports.
            String result = buffer.toString();
            // The Content-Length value, -1 when the header is absent.
            int length = connection.getContentLength();

            response.content(result, length);

            inputStream.close();
            connection.disconnect();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The body could not be read, so there is none to interpret.
            response.status(false);
        }

        AlLog.v("\n\tResponse: %s, %s, %s", response.statusCode(), response.contentLength(),
                response.content());
        return response;
    }

    public Request header(String key, String value) {
        mHeaders.add(key, value);
        return this;
    }

    public Map<String, String> headers() {
        return mHeaders.map();
    }

    public int method() {
        return mMethod.value();
    }

    public Request params(String key, String value) {
        mParams = add(mParams, key, value);
        return this;
    }

    public void printRequest() {
        // Only POST logs the body, because only POST sends one.
        if (mMethod.name.equals(Method.POST.name)) {
            AlLog.v("\n%s %s\n \tHeaders:%s\n, \tBody: %s", mMethod.name, url(),
                    mHeaders.map(), jsonfy());
        } else {
            AlLog.v("\n%s %s\n \tHeaders:%s", mMethod.name, url(), mHeaders.map());
        }
    }

    public String url() {
        // Same url GET and HEAD open; for POST it is only used in the log line.
        return Method.joinParams(mApi, mParams);
    }

    public Request body(Map<String, String> params) {
        mBody = addAll(mBody, params);
        return this;
    }

    public Request header(Map<String, String> headers) {
        mHeaders.addAll(headers);
        return this;
    }

    public Request params(Map<String, String> params) {
        mParams = addAll(mParams, params);
        return this;
    }

    public Map<String, String> body() {
        return mBody;
    }

    public Request header(Headers headers) {
        mHeaders.addAll(headers.map());
        return this;
    }

    /**
     * Execute asynchronously as String body, might deserialize to JSON.
     *
     * @param clazz    the model class to interpret the response
     * @param listener the callback
     */
    public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
        new VolleyRequest().request(this, clazz, listener);
    }

    /**
     * Execute asynchronously as Byte[] body.
     *
     * @param listener
     */
    public void execute(AlListener<BitmapModel> listener) {
        new BitmapRequest().request(this, listener);
    }
}
