package cn.m4399.giab.order;

import cn.m4399.giab.support.AlResult;

import org.json.JSONObject;

/**
 * Maps an inquiry response JSON to a result. Inquiry stops polling on code 0 or 3 and polls again
 * on anything else, so implementations must use those codes for final states.
 */
public interface InquiryRule {
    /*
     * Success.
     */
    String VALUE_SUCCESS = "success";
    /**
     * The order state in data that is known to be success.
     */
    String VALUE_STATE_SUCCESS = "1";
    /**
     * The order state in data that is unknown.
     */
    String VALUE_STATE_UNKNOWN = "0";
    String KEY_STAT = "stat";
    int STATUS_SUCCESS = 1;
    String KEY_ORDER_STATE = "order_stat";
    String KEY_UPSTAT = "upstat";
    int UPSTAT_UPDATE = 1;
    String KEY_STATUS = "status";

    /*
     * Apply the rule on the JSON.
     */
    AlResult<Void> apply(JSONObject json);
}
