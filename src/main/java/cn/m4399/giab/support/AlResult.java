package cn.m4399.giab.support;

import android.content.Context;

import java.io.Serializable;

/**
 * The result of an <b>Operation</b>: a code, a message, a success flag and optional data.
 */
public class AlResult<Data> implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * Message code for successful.
     */
    public static final int SUCCESS = 0;
    /**
     * Message code for cancelled.
     */
    public static final int CANCELLED = 1;
    /**
     * Message code for in processing.
     */
    public static final int PROCESSING = 2;
    /**
     * Message code for failed.
     */
    public static final int FAILED = 3;
    /**
     * Message code for timeout.
     */
    public static final int TIMEOUT = 4;
    /**
     * Message code for aborted
     */
    public static final int ABORTED = 5;
    /**
     * Message code for unknown.
     */
    public static final int UNKNOWN = 6;
    /**
     * Message code for network error: auth failure.
     */
    public static final int NETWORK_ERROR_AUTH_FAILURE = 181;
    /**
     * Message code for network error: client error.
     */
    public static final int NETWORK_ERROR_CLIENT_ERROR = 182;
    /**
     * Message code for network error: unknown error.
     */
    public static final int NETWORK_ERROR_COMMON = 183;
    /**
     * Message code for network error: no connection.
     */
    public static final int NETWORK_ERROR_NO_CONNECTION = 184;
    /**
     * Message code for network error: parse response failed.
     */
    public static final int NETWORK_ERROR_PARSE_RESPONSE = 185;
    /**
     * Message code for network error: server error.
     */
    public static final int NETWORK_ERROR_SERVER_ERROR = 186;
    /**
     * Message code for network error: timeout.
     */
    public static final int NETWORK_ERROR_TIMEOUT = 187;
    /**
     * Message code for network error: other error.
     */
    public static final int NETWORK_ERROR_OTHER = 188;

    /**
     * Shared results with no data. Use AlResult(result, data) to attach data.
     */
    public static final transient AlResult<Void> OK = new AlResult<>(SUCCESS, true, "success");
    public static final transient AlResult<Void> BAD = new AlResult<>(FAILED, false, "failed");

    private final int code;
    private final String message;
    private final boolean success;

    /**
     * Transient, so data is dropped on serialisation and is null after deserialising.
     */
    private transient Data data;

    private static String getString(int resId) {
        // Falls back to a fixed text when AlContext has no context.
        Context c = AlContext.appContext();
        return c != null ? c.getString(resId) : "Unknown result";
    }

    /**
     * Copies code, message and success flag, but not data.
     */
    public AlResult(AlResult<?> result) {
        code = result.code;
        message = result.message;
        success = result.success;
    }

    public AlResult(AlResult<?> result, Data data) {
        this(result);
        this.data = data;
    }

    /**
     * The resource is resolved at construction, so the message uses the locale current at that
     * moment.
     */
    public AlResult(int code, boolean success, int messageRes) {
        this(code, success, getString(messageRes));
    }

    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public AlResult(int code, boolean success, int messageRes, Data data) {
        this(code, success, messageRes);
        this.data = data;
    }

    /**
     * The result code.
     */
    public int code() {
        return code;
    }

    /**
     * The data of result, may be null.
     */
    public final Data data() {
        return data;
    }

    /**
     * Whether this {@link AlResult} is a network error.
     */
    public boolean isNetworkError() {
        // Network codes are the range 181 to 188. A new network code outside that range is not
        // reported here.
        return code >= NETWORK_ERROR_AUTH_FAILURE && code <= NETWORK_ERROR_OTHER;
    }

    /**
     * The result message about the result code, or the reason about an error.
     */
    public String message() {
        return message;
    }

    /**
     * To check whether it is successful.
     */
    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }
}
