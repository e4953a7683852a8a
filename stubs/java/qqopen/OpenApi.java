// Stand-in for the QQ wallet SDK's open api: talks to the QQ app through the package manager.
package qqopen;

import qqpay.PayReq;

/**
 * Talks to the QQ app. Without a QQ app it reports "not installed" and supports no api.
 */
public interface OpenApi {
    boolean isAppInstalled();

    /**
     * @param apiName name of the api, such as "pay"
     */
    boolean isApiSupported(String apiName);

    void sendPayReq(PayReq request);
}
