/*
 * Carries an immutable outcome: a numeric code, a success flag and a message, all final and set
 * once in the constructor.
 */
package cn.m4399.giab.api;

import java.io.Serializable;

public class GiabResult implements Serializable {
    /**
     * The codes from here to IN_MAINTENANCE are specific error or event codes, while the values 0
     * to 6 below are general states.
     */
    public static final int GIAB_MSG = 311;
    public static final int NETWORK_ERROR = 188;
    public static final int MARK_ERROR = 19;
    public static final int EXCEED_UPPER_LIMIT = 22;
    public static final int ORDER_ID_MISS = 21;
    public static final int USER_INFO_MISS = 30;
    public static final int PAD_INTERUPTED = 33;

    public static final int IN_MAINTENANCE = 23;

    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int PROCESSING = 2;
    public static final int FAILED = 3;
    public static final int TIMEOUT = 4;
    public static final int ABORT = 5;
    public static final int UNKNOWN = 6;
    /**
     * One shared success result with an empty message; static fields are not serialized, so
     * transient has no effect here.
     */
    public static final transient GiabResult OK = new GiabResult(SUCCESS, true, "");
    private final int mCode;
    private final String mMessage;
    private final boolean mSuccess;

    /**
     * The flag is not derived from the code, so callers set both: Giab.onIdPosted passes
     * PAD_INTERUPTED with false.
     */
    public GiabResult(int code, boolean success, String message) {
        this.mCode = code;
        this.mMessage = message;
        this.mSuccess = success;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return this.mSuccess;
    }

    @Override
    public String toString() {
        return "GiabResult{" +
            "mCode=" + mCode +
            ", mMessage='" + mMessage + '\'' +
            ", mSuccess=" + mSuccess +
            '}';
    }
}
