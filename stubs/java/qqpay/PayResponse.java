// Stand-in for the QQ wallet SDK's pay response: fields of a pay callback, as its readers use them.
package qqpay;

import android.text.TextUtils;

import qqdata.BaseResponse;

/**
 * Answer to a pay request. The pay details are only filled when the callback carries them.
 */
public class PayResponse extends BaseResponse {
    public String transactionId;
    public String payTime;
    public String callbackUrl;
    public String totalFee;
    public String spData;

    /**
     * True when the callback carried no pay details (no transaction id).
     */
    public boolean isPayDetailsHidden() {
        return TextUtils.isEmpty(transactionId);
    }
}
