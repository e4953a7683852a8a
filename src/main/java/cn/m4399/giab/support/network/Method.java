/*
 * Each HTTP verb builds a configured HttpURLConnection from a Request. GET and HEAD append the
 * query params to the api url and open the connection; POST opens on the bare api url and writes
 * the body map, form-encoded in UTF-8, as the request body. The shared openConnection(URL, Map)
 * applies headers, the verb, the 45-second timeouts and turns off caching. Failures are printed
 * and produce a null connection, which Request.execute reports as status code -1.
 */
package cn.m4399.giab.support.network;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public enum Method {
    GET("GET") {
        @Override
        public HttpURLConnection openConnection(Request request) {
            // Params go into the query string; body entries are not sent for GET or HEAD.
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 0;
        }
    },

    HEAD("HEAD") {
        @Override
        public HttpURLConnection openConnection(Request request) {
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 4;
        }
    },

    POST("POST") {
        /**
         * Serialize and write @param body to connection.
         *
         * @param connection
         * @param contentType
         * @param body
         * @throws IOException
         */
        void addBody(HttpURLConnection connection, String contentType, byte[] body)
                throws IOException {

            // Prepare output. There is no need to set Content-Length explicitly,
            // since this is handled by HttpURLConnection using the size of the
            // prepared output stream.
            connection.setDoOutput(true);
            // Set the content type if required.
            if (!connection.getRequestProperties().containsKey(Request.HEADER_CONTENT_TYPE)) {
                // A Content-Type supplied by the caller's headers takes precedence over the form
                // type.
                connection.setRequestProperty(Request.HEADER_CONTENT_TYPE, contentType);
            }

            // getOutputStream connects, so all headers and the method must already be set.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            // A POST without body entries sends an empty body.
            if (body != null) {
                out.write(body);
            }
            out.close();
        }

        /**
         * Return serialized body for launch.
         *
         * @param request
         * @return
         */
        byte[] getBody(Request request) {
            // A null or empty body map gives null, so addBody sends an empty body.
            if (request.mBody != null && request.mBody.size() > 0) {
                try {
                    // e.g. {a=1, b="x y"} encodes to "a=1&b=x+y", in the map's iteration order.
                    return encodeParameters(request.mBody).getBytes(Charsets.UTF_8);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public HttpURLConnection openConnection(Request request) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(request.mApi);
                // POST does not use mParams; the url is the api alone.
                connection = openConnection(url, request.mHeaders.map());
                addBody(connection, request.bodyContentType(), getBody(request));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether opening or writing the body, yields null so execute reports
                // status code -1.
                connection = null;
            }

            return connection;
        }

        @Override
        public int value() {
            return 1;
        }
    };

    protected static String encodeParameters(Map<String, String> paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        final String encoding = Charsets.UTF_8;
        try {
            for (Map.Entry<String, String> entry : paramsEncoding.entrySet()) {
                // An entry with a null key or value is skipped entirely, with no separator added.
                if (entry.getKey() != null && entry.getValue() != null) {
                    // '&' goes only between entries, so the string never starts with one.
                    if (encodedParams.length() != 0) {
                        encodedParams.append('&');
                    }
                    encodedParams.append(URLEncoder.encode(entry.getKey(), encoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), encoding));
                }
            }

            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 support is guaranteed by Java, so this is rethrown unchecked instead of being
            // declared.
            throw new RuntimeException("Encoding not supported: " + Charsets.UTF_8, uee);
        }
    }

    public static String joinParams(String base, Map<String, String> params) {
        // e.g. params {k=v}: base "h/p" gives "h/p?k=v", "h/p?a=1" gives "h/p?a=1&k=v", and
        // "h/p?a=1&" gets "k=v" appended directly.
        StringBuilder url = new StringBuilder(TextUtils.isEmpty(base) ? "" : base);

        if (params != null && params.size() > 0) {
            if (base.indexOf('?') == -1) {
                url.append("?");
                url.append(encodeParameters(params));
            } else if (base.endsWith("&")) {
                url.append(encodeParameters(params));
            } else {
                url.append("&");
                url.append(encodeParameters(params));
            }
        }

        return url.toString();
    }

    protected HttpURLConnection openConnection(URL url, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection;
        // Only plain HTTP goes through createConnection.
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = createConnection(url);
        }

        // header must be set after connection creation.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Entries with an empty key are skipped; values are passed as given.
                if (!TextUtils.isEmpty(entry.getKey())) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        // 设置连接超时和读取超时时间
        connection.setRequestMethod(name);
        connection.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        connection.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        // Responses are not served from or stored in a cache.
        connection.setUseCaches(false);
        connection.setDoInput(true);

        return connection;
    }

    protected HttpURLConnection openConnectionWith(Request request) {
        HttpURLConnection connection = null;
        try {
            // A malformed url or an IO failure is printed and gives null.
            URL url = new URL(Method.joinParams(request.mApi, request.mParams));
            connection = openConnection(url, request.mHeaders.map());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Copies the process-wide follow-redirects default onto this connection.
        urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());

        return urlConnection;
    }

    /**
     * Verb string used by setRequestMethod and by Request's log output.
     */
    final String name;

    Method(String name) {
        this.name = name;
    }

    public abstract HttpURLConnection openConnection(Request request);

    /**
     * Numeric id exposed through Request.method(): GET 0, POST 1, HEAD 4.
     */
    public abstract int value();
}
