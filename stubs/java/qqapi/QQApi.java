// Stand-in for the QQ wallet SDK's api that parses callback intents: reads what the intent
// carries and adds nothing (no QQ app here, so no success unless an intent says so).
package qqapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import qqdata.BaseResponse;
import qqpay.PayResponse;

/**
 * Parses the QQ wallet's callback intent. The answer comes as the query of the intent's data URI,
 * one parameter per response field, for example
 * "qwallet...://?apiName=pay&serialNumber=1&retCode=-1&retMsg=cancelled".
 */
public class QQApi {
    private static final String API_PAY = "pay";

    /**
     * The callback carries all it needs, so neither the context nor the app id is kept.
     */
    public static QQApi createApi(Context context, String appId) {
        return new QQApi();
    }

    /**
     * Parses the intent and passes the response to the listener: a PayResponse for apiName "pay",
     * a BaseResponse for other apis, and null when the intent carries no response (no data, no
     * apiName, or no numeric retCode).
     */
    public void handleIntent(Intent intent, ResponseListener listener) {
        listener.onOpenResponse(parse(intent));
    }

    private static BaseResponse parse(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        String apiName = uri.getQueryParameter("apiName");
        String retCode = uri.getQueryParameter("retCode");
        if (apiName == null || retCode == null) {
            return null;
        }

        BaseResponse response;
        if (API_PAY.equals(apiName)) {
            PayResponse pay = new PayResponse();
            pay.transactionId = uri.getQueryParameter("transactionId");
            pay.payTime = uri.getQueryParameter("payTime");
            pay.callbackUrl = uri.getQueryParameter("callbackUrl");
            pay.totalFee = uri.getQueryParameter("totalFee");
            pay.spData = uri.getQueryParameter("spData");
            response = pay;
        } else {
            response = new BaseResponse();
        }
        response.apiName = apiName;
        response.serialNumber = uri.getQueryParameter("serialNumber");
        response.retMsg = uri.getQueryParameter("retMsg");
        try {
            response.retCode = Integer.parseInt(retCode.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return response;
    }
}
