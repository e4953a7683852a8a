package cn.m4399.giab.support.volley;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.Response;
import cn.m4399.giab.support.network.ResponseModel;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a Request through the Volley queue and hands the interpreted result to the listener on the
 * main thread.
 */
public class VolleyRequest {
    /**
     * 45 000 ms, as for the synchronous Request, and no retry, so a POST reaches the server once.
     */
    private static final int TIMEOUT_MS = 45 * 1000;

    /**
     * A Volley request built from a Request: same verb, url with its query params, headers and
     * form body. Subclasses turn a 2xx response into the result; failures map to the network
     * codes of AlResult.
     */
    abstract static class Call<D> extends com.android.volley.Request<AlResult<D>> {
        private final Request mRequest;
        private final AlListener<D> mListener;

        Call(Request request, AlListener<D> listener) {
            // Request.method() gives Volley's method numbers: 0 GET, 1 POST, 4 HEAD.
            super(request.method(), request.url(), null);
            mRequest = request;
            mListener = listener;
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Every call reaches the network, as with the synchronous Request.
            setShouldCache(false);
        }

        /**
         * Runs on a Volley worker thread.
         */
        abstract AlResult<D> interpret(NetworkResponse response)
                throws UnsupportedEncodingException;

        @Override
        public Map<String, String> getHeaders() {
            return mRequest.headers();
        }

        @Override
        protected Map<String, String> getParams() {
            Map<String, String> body = mRequest.body();
            if (body == null) {
                return null;
            }
            // Volley rejects null keys and values; they are dropped, as the synchronous Request
            // does.
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, String> entry : body.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
            return params;
        }

        @Override
        protected com.android.volley.Response<AlResult<D>> parseNetworkResponse(
                NetworkResponse response) {
            try {
                return com.android.volley.Response.success(interpret(response), null);
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(AlResult<D> result) {
            mListener.onFinished(result);
        }

        @Override
        public void deliverError(VolleyError error) {
            mListener.onFinished(VolleyRequest.<D>error(error));
        }
    }

    static void send(Call<?> call) {
        VolleyQueue.get().add(call);
    }

    /**
     * Maps a Volley failure to a network code of AlResult (181 to 188).
     */
    static <D> AlResult<D> error(VolleyError error) {
        AlLog.e(error, "Request failed");
        if (error instanceof TimeoutError) {
            return new AlResult<>(AlResult.NETWORK_ERROR_TIMEOUT, false,
                    R.string.support_network_error_timeout);
        }
        if (error instanceof NoConnectionError) {
            return new AlResult<>(AlResult.NETWORK_ERROR_NO_CONNECTION, false,
                    R.string.support_network_error_no_connection);
        }
        if (error instanceof ParseError) {
            return new AlResult<>(AlResult.NETWORK_ERROR_PARSE_RESPONSE, false,
                    R.string.support_network_error_parse);
        }
        int code;
        if (error instanceof AuthFailureError) {
            code = AlResult.NETWORK_ERROR_AUTH_FAILURE;
        } else if (error instanceof ClientError) {
            // ClientError (4xx) extends ServerError, so it is checked first.
            code = AlResult.NETWORK_ERROR_CLIENT_ERROR;
        } else if (error instanceof ServerError) {
            code = AlResult.NETWORK_ERROR_SERVER_ERROR;
        } else if (error instanceof NetworkError) {
            code = AlResult.NETWORK_ERROR_COMMON;
        } else {
            code = AlResult.NETWORK_ERROR_OTHER;
        }
        return new AlResult<>(code, false, R.string.support_network_error_normal);
    }

    /**
     * The body is read as a String in the charset of its Content-Type (UTF-8 by default), then
     * interpreted as json by the model class.
     */
    public <T extends ResponseModel> void request(Request request, final Class<T> clazz,
                                                  AlListener<T> listener) {
        request.printRequest();
        send(new Call<T>(request, listener) {
            @Override
            AlResult<T> interpret(NetworkResponse response) throws UnsupportedEncodingException {
                String content = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                AlLog.v("\n\tResponse: %s, %s", response.statusCode, content);
                return Response.of(response.statusCode, content).interpret(clazz);
            }
        });
    }
}
