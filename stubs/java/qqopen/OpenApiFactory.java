// Stand-in for the QQ wallet SDK's open api factory: builds an api that asks the package manager
// for the QQ app and hands pay requests to it as an intent.
package qqopen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import qqpay.PayReq;

/**
 * Creates the OpenApi for an app id.
 */
public class OpenApiFactory {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static OpenApi create(Context context, String appId) {
        return new IntentOpenApi(context);
    }

    /**
     * Talks to the QQ app installed on this device, if any. The app id is not kept: each request
     * carries its own.
     */
    private static class IntentOpenApi implements OpenApi {
        private final Context mContext;

        IntentOpenApi(Context context) {
            mContext = context;
        }

        /**
         * The request of the api as the QQ app takes it: "mqqapi://open/" + apiName.
         */
        private static Intent intent(String apiName) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://open/" + apiName))
                    .setPackage(QQ_PACKAGE);
        }

        @Override
        public boolean isAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isApiSupported(String apiName) {
            return mContext.getPackageManager().resolveActivity(intent(apiName), 0) != null;
        }

        /**
         * Starts the QQ app with the request's fields as the query; QQ answers to the scheme in
         * pkgName, echoing serial as serialNumber.
         */
        @Override
        public void sendPayReq(PayReq request) {
            Intent intent = intent("pay");
            intent.setData(intent.getData().buildUpon()
                    .appendQueryParameter("appId", request.appId)
                    .appendQueryParameter("serial", request.serial)
                    .appendQueryParameter("pkgName", request.pkgName)
                    .appendQueryParameter("tokenId", request.tokenId)
                    .appendQueryParameter("pubAcc", request.pubAcc)
                    .appendQueryParameter("pubAccHint", request.pubAccHint)
                    .appendQueryParameter("nonce", request.nonce)
                    .appendQueryParameter("timeStamp", String.valueOf(request.timeStamp))
                    .appendQueryParameter("bargainorId", request.bargainorId)
                    .appendQueryParameter("sig", request.sig)
                    .appendQueryParameter("sigType", request.sigType)
                    .build());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
