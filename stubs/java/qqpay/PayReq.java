// Stand-in for the QQ wallet SDK's pay request: the fields the open api hands to the QQ app.
package qqpay;

import android.text.TextUtils;

/**
 * Pay request for the QQ wallet, filled from the server's order reply.
 */
public class PayReq {
    public String appId;
    /**
     * Request serial chosen by the caller, echoed in the response's serialNumber.
     */
    public String serial;
    /**
     * Where the wallet sends its answer back: the callback scheme ("qwallet" + app id).
     */
    public String pkgName;
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    /**
     * True when the fields needed to identify and sign the order are present.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(serial)
                && !TextUtils.isEmpty(tokenId)
                && !TextUtils.isEmpty(nonce)
                && !TextUtils.isEmpty(sig);
    }
}
