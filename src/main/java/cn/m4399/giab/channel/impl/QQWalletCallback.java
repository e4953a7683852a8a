/*
 * Activity that receives the wallet app's result intent. It rebroadcasts the intent locally for
 * other components, then lets QQApi parse it. Listener turns the parsed response into the shared
 * order status kept by ApiRecharge, tells ApiRecharge the payment has finished and closes this
 * activity.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlLog;

import qqapi.QQApi;
import qqapi.ResponseListener;
import qqdata.BaseResponse;
import qqpay.PayResponse;

public class QQWalletCallback extends Activity {

    private void handleIntent(Intent intent) {
        // 1. Broadcast the callback intent locally
        Intent data = new Intent();
        // The original intent is wrapped whole as an extra, so local receivers and QQApi both work
        // on the same raw callback.
        data.putExtra(Giab.QQWALLET_CALLBACK_DATA, intent);
        data.setAction(Giab.QQWALLET_CALLBACK_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(data);
        // 2. Let the QQ wallet api parse the response
        QQApi.createApi(QQWalletCallback.this, GiabProvider.get().payConfig().padMqAppId)
                .handleIntent(intent, new Listener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giab_activity_transparent);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest callback when the existing activity is
        // reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private class Listener implements ResponseListener {
        @Override
        public void onOpenResponse(BaseResponse response) {
            // Every branch writes a code into the shared status before ApiRecharge.onFinished is
            // called.
            OrderStatus status = ApiRecharge.singleton().orderStatus();
            String logMsg;
            if (response == null) {
                status.code(GiabResult.FAILED).details(R.string.impl_qq_error_no_response);
                logMsg = "QQWallet BaseResponse is null.";
            } else {
                if (response instanceof PayResponse) {
                    PayResponse resp = (PayResponse) response;
                    logMsg = " apiName:" + resp.apiName + " serialnumber:" + resp.serialNumber
                            + " isSuccess:" + resp.isSuccess()
                            + " retCode:" + resp.retCode + " retMsg:" + resp.retMsg;
                    if (resp.isSuccess()) {
                        // Payment details are added to the log only when the response does not
                        // hide them.
                        if (!resp.isPayDetailsHidden()) {
                            logMsg += " transactionId:" + resp.transactionId
                                    + " payTime:" + resp.payTime
                                    + " callbackUrl:" + resp.callbackUrl
                                    + " totalFee:" + resp.totalFee
                                    + " spData:" + resp.spData;
                        }

                        status.code(GiabResult.SUCCESS)
                                .details(resp.retMsg);
                    } else if (resp.retCode == -1) {
                        status.code(GiabResult.CANCELLED)
                                .details(R.string.status_cancelled_details);
                    } else {
                        status.code(GiabResult.FAILED).details(resp.retMsg);
                    }
                } else {
                    // A response of any other type is recorded as a failure.
                    status.code(GiabResult.FAILED).details(R.string.impl_qq_error_invalid_response);
                    logMsg = "QQWallet BaseResponse is not PayResponse";
                }
            }
            AlLog.v("^^^^^^^^^^: %s", logMsg);
            ApiRecharge.singleton().onFinished();
            // Closes this transparent screen once the outcome has been recorded and reported.
            QQWalletCallback.this.finish();
        }
    }
}
