/*
 * Routes payment results from the QQWallet API back into the recharge flow. registerReceiver
 * listens on the local broadcast bus for Giab.QQWALLET_CALLBACK_ACTION, takes the wrapped Intent
 * out of the QQWALLET_CALLBACK_DATA extra and posts it to a main-looper Handler. On the main
 * thread that Intent is given to a QQApi built with the pad app id from the pay config. Listener
 * then turns the response into a code and details on the shared order status before calling
 * ApiRecharge's onFinished. The receiver must be registered before the callback broadcast is sent,
 * since local broadcasts are not kept for later receivers.
 */
package cn.m4399.giab.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlLog;

import qqapi.QQApi;
import qqapi.ResponseListener;
import qqdata.BaseResponse;
import qqpay.PayResponse;

class QQWalletHandler {
    /**
     * Message 'what' code used between the receiver and mHandler; any other code makes
     * handleMessage return false.
     */
    private static final int MSG_RECEIVED = 16;
    /**
     * Static, so the flag is shared by every instance in the process: once one handler has
     * registered, registerReceiver on any other instance skips registration, and callbacks keep
     * going to the first instance's mHandler.
     */
    private static boolean mRegistered;

    /**
     * Bound to the main looper, so handleIntent and the order status updates run on the main
     * thread whatever thread delivered the broadcast.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECEIVED:
                    handleIntent((Intent) msg.obj);
                    return true;
            }
            return false;
        }
    });

    private void handleIntent(Intent intent) {
        // Drops the callback when the recharge API is not ready, because Listener reads
        // ApiRecharge's order status and finishes the flow through it.
        if (!ApiRecharge.singleton().isReady()) {
            AlLog.e("##########: GIAB state error, and cannot callback QQWallet result");
            return;
        }
        QQApi qqWalletApi = QQApi.createApi(AlContext.appContext(),
                GiabProvider.get().payConfig().padMqAppId);
        qqWalletApi.handleIntent(intent, new Listener());
    }

    void registerReceiver(Context context) {
        AlLog.e("QQWalletReceiver already registered? %s", mRegistered);
        if (!mRegistered) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent data = intent.getParcelableExtra(Giab.QQWALLET_CALLBACK_DATA);
                    Log.e("GIAB", String.format("****** [GIAB]　Received QQWallet callback: %s, %s",
                            intent.getAction(), data));
                    // data is null if the extra is missing; it is passed on as the message object
                    // unchanged.
                    mHandler.obtainMessage(MSG_RECEIVED, data).sendToTarget();
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Giab.QQWALLET_CALLBACK_ACTION);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
            mRegistered = true;
        }
    }

    /*
     * Listen to the response from QQWallet.
     */
    private static class Listener implements ResponseListener {

        @Override
        public void onOpenResponse(BaseResponse response) {
            OrderStatus status = ApiRecharge.singleton().orderStatus();
            String msg;
            if (response == null) {
                status.code(GiabResult.FAILED).details(R.string.impl_qq_error_no_response);
                msg = "QQWallet BaseResponse is null.";
            } else if (!(response instanceof PayResponse)) {
                status.code(GiabResult.FAILED).details(R.string.impl_qq_error_invalid_response);
                msg = "QQWallet BaseResponse is not PayResponse";
            } else {
                PayResponse resp = (PayResponse) response;
                msg = " apiName:" + resp.apiName + " serialnumber:" + resp.serialNumber + " isSuccess:" + resp.isSuccess()
                        + " retCode:" + resp.retCode + " retMsg:" + resp.retMsg;
                // Payment details are added to the log only when the response does not hide them;
                // the status details get retMsg either way.
                if (resp.isSuccess()) {
                    if (!resp.isPayDetailsHidden()) {
                        msg += " transactionId:" + resp.transactionId
                                + " payTime:" + resp.payTime
                                + " callbackUrl:" + resp.callbackUrl
                                + " totalFee:" + resp.totalFee
                                + " spData:" + resp.spData;
                    }
                    status.code(GiabResult.SUCCESS).details(resp.retMsg);
                } else if (-1 == resp.retCode) {
                    // Return code -1 means the user cancelled the payment
                    status.code(GiabResult.CANCELLED).details(R.string.status_cancelled_details);
                } else {
                    status.code(GiabResult.FAILED).details(resp.retMsg);
                }
            }
            AlLog.v("^^^^^^^^^^: %s", msg);
            // Reached on every branch, so each callback ends the recharge flow once, after the
            // status has been set.
            ApiRecharge.singleton().onFinished();
        }
    }
}
