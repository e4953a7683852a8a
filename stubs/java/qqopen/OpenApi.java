// Stand-in for the QQ wallet SDK's open api: no QQ app here; answers not installed and sends nothing.
package qqopen;

import qqpay.PayReq;

/**
 * Talks to the QQ app. The QQ app is not installed here, so it reports "not installed", supports
 * no api, and a pay request goes nowhere (the order stays unpaid).
 */
public interface OpenApi {
    boolean isAppInstalled();

    /**
     * @param apiName name of the api, such as "pay"
     */
    boolean isApiSupported(String apiName);

    void sendPayReq(PayReq request);
}
