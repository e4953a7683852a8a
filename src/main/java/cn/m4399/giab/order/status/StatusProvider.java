/*
 * Posts the channel id and the current status code to the payment-result API and merges the reply
 * into the shared OrderStatus. The reply is parsed into RemoteStatus, whose hotline and help page
 * default to the local constants when missing. On success the provider copies hotline, help page,
 * tips and prompt into OrderStatus. In every case it marks itself synced and reports to the
 * caller's progress.
 */
package cn.m4399.giab.order.status;

import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlProgress;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.ResponseModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class StatusProvider {

    private static final String ApiOrderStatus =
            "https://api.example/paysdk/pay-payResult.html";
    /**
     * Set once the request finishes, whatever the result; the fragment reads it to avoid repeating
     * the request.
     */
    boolean hadSynced;

    void providerStatus(final AlProgress<Void> progress) {
        final OrderModel model = ApiRecharge.singleton().orderModel();
        final OrderStatus orderStatus = ApiRecharge.singleton().orderStatus();

        Map<String, String> args = new HashMap<>();
        args.put("channel_id", model.channelId);
        args.put("status", String.valueOf(orderStatus.code));
        Request.post()
                .api(ApiOrderStatus)
                .body(args)
                .execute(RemoteStatus.class, new AlListener<RemoteStatus>() {
                    @Override
                    public void onFinished(AlResult<RemoteStatus> result) {
                        if (result.success()) {
                            RemoteStatus remote = result.data();
                            // Tips are replaced even when the reply had none, leaving an empty
                            // array and no tips on screen.
                            orderStatus.helpUrl(remote.helpUrl)
                                    .hotline(remote.hotline)
                                    .warmTips(remote.warmTips);
                            // Failed (3): keep the local details after the remote prompt
                            if (orderStatus.code == GiabResult.FAILED) {
                                // e.g. remote prompt "Payment failed. " and local details "Sign
                                // check failed" become "Payment failed. Sign check failed".
                                orderStatus.details(remote.details + orderStatus.details);
                            } else {
                                orderStatus.details(remote.details);
                            }
                        }

                        hadSynced = true;

                        progress.onFinished(new AlResult<Void>(result));
                    }
                });
    }

    private static class RemoteStatus implements ResponseModel {
        String hotline;
        String helpUrl;
        String details;
        String[] warmTips = new String[0];

        /**
         * The HTTP status code parameter is ignored; only the body decides, through the JSONLint
         * checks on its code and result fields.
         */
        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // NOTE: Forgive the no-200 status code of backgroud, so parse the body.
            return new JSONLint()
                    .same(100, "code")
                    .notEmpty("result")
                    .on(response);
        }

        @Override
        public void parse(JSONObject response) {
            hotline = response.optString("hotline", OrderStatus.DefaultHotline);
            helpUrl = response.optString("helpurl", OrderStatus.DefaultHelpUrl);
            // When the reply has no prompt, this falls back to the field's own value, which is
            // null unless set before.
            details = response.optString("prompt", details);

            JSONArray tips = response.optJSONArray("warmtips");
            int tipCount = tips == null ? 0 : tips.length();
            // A missing or empty warmtips array keeps the empty default, so warmTips is never
            // null.
            if (tipCount > 0) {
                warmTips = new String[tipCount];
                for (int i = 0; i < tipCount; i++) {
                    warmTips[i] = tips.optString(i);
                }
            }
        }

        @Override
        public String toString() {
            return "RemoteStatus{" +
                    "hotline='" + hotline + '\'' +
                    ", helpUrl='" + helpUrl + '\'' +
                    ", details='" + details + '\'' +
                    ", warmTips=" + Arrays.toString(warmTips) +
                    '}';
        }
    }
}
