// Stand-in for the QQ wallet SDK's open api factory: builds an api that finds no QQ app.
package qqopen;

import android.content.Context;

import qqpay.PayReq;

/**
 * Creates the OpenApi for an app id.
 */
public class OpenApiFactory {

    public static OpenApi create(Context context, String appId) {
        return new NoAppOpenApi();
    }

    /**
     * No QQ app on this device: not installed, no api, nothing sent.
     */
    private static class NoAppOpenApi implements OpenApi {
        @Override
        public boolean isAppInstalled() {
            return false;
        }

        @Override
        public boolean isApiSupported(String apiName) {
            return false;
        }

        @Override
        public void sendPayReq(PayReq request) {
            // No QQ app to hand the request to; no callback will come.
        }
    }
}
