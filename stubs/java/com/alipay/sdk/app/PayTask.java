// Stand-in for the Alipay SDK's PayTask: no Alipay app here; answers cancelled.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Hands an order to Alipay and returns its result string. No Alipay app or service is reachable
 * here, so every order ends unpaid: the answer is the "user cancelled" status 6001.
 */
public class PayTask {
    /**
     * Result in the form "resultStatus={code};memo={text};result={details}".
     */
    private static final String RESULT_CANCELLED =
            "resultStatus={6001};memo={No Alipay app here, payment cancelled};result={}";

    public PayTask(Activity activity) {
    }

    /**
     * Blocking in the real SDK, so callers run it off the UI thread. Nothing is paid here.
     *
     * @param orderInfo   signed order string from the server
     * @param showLoading whether the SDK shows its own loading view
     * @return the cancelled result string
     */
    public String pay(String orderInfo, boolean showLoading) {
        return RESULT_CANCELLED;
    }
}
