/*
 * Posts a recharge order and acts on the server's stat field, including captcha and AGA detours
 * that resend the same request. doPost builds the form with buildBody, keeps the Request in a
 * field and executes it, and a successful result then goes to onStat. onStat either completes the
 * listener, opens a captcha, or opens the AGA dialog. The captcha and dialog callbacks re-execute
 * the stored request and route the new response back through onStat, so doPost must run before
 * either. buildBody is static and merges the caller's extras, the signing data and the passthrough
 * JSON into one map.
 */
package cn.m4399.giab.order;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.giab.R;
import cn.m4399.giab.aga.AgaDialog;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.ApiProvider;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.network.JsonModel;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.security.Encode;
import cn.m4399.giab.support.security.Sign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OrderPoster {
    public static final String UNUSUAL = "request_unusual";
    private static final String SUCCESS = "success";
    private static final String MARK_REPEAT = "mark_repeat";
    private static final String IDCARD_NONE = "idcard_none";
    private static final String IDCARD_LESS_8 = "idcard_less_8";
    private static final String IDCARD_LESS_16 = "idcard_less_16";
    private static final String IDCARD_LESS_18 = "idcard_less_18";
    public static final int AGA_START = 32;
    private Request request;

    public static Map<String, String> buildBody(OrderModel model) {
        Giab giab = ApiRecharge.singleton().giab();
        GiabApp app = giab.app();
        String channel = model.channelId;
        String commodity = new OrderFormula().equalCommodity(model.assign, channel);
        // Copies the model's extras so the fields added below never change the model.
        Map<String, String> extra = new HashMap<>(model.extra);

        // WechatMp gets the client-side flags and, when configured, the WeChat app id; every other
        // channel sends ac=api.
        if (channel.equals(PayChannelId.WechatMp)) {
            extra.put("is_use_client", "1");
            extra.put("ac", "chinaums");

            String xwAppId = app.wechatAppId();
            if (!TextUtils.isEmpty(xwAppId)) {
                extra.put("client_appid", xwAppId);
            }
        } else {
            extra.put("ac", "api");
        }

        String mark = giab.order().mark();
        extra.put("mark", mark);
        extra.put("pay_money", String.valueOf(model.assign));
        extra.put("jelock", "1");
        // The commodity text joins its parts with " + "; the subject replaces each with "-", e.g.
        // "A + 100B" becomes "A-100B".
        extra.put("subject", commodity.replace(" + ", "-"));
        extra.put("pay_type", channel);

        GiabUser user = giab.user();
        extra.put("uid", user.id());
        extra.put("uname", user.name());
        extra.put("token", user.accessToken());
        extra.put("server", user.server());

        PayConfig cfg = GiabProvider.get().payConfig();
        extra.put("game_union", cfg.appUnion);
        extra.put("game_name", app.name());
        // Strips the -SNAPSHOT suffix so only the release number is sent.
        extra.put("platform_version", "2.9.6-SNAPSHOT".replace("-SNAPSHOT", ""));

        // game_union + pay_type + amount + mark + uid + urlencode(username) + token，
        // base64 后取 MD5 的第 8 到 24 位
        String raw = cfg.appUnion + channel + model.assign + mark + user.id()
                + Encode.urlEncode(user.name()) + user.accessToken();
        // substring(8, 24) keeps 16 characters of the digest; changing any part, the order or the
        // encoding of raw changes the signature.
        String sdk_sign = Sign.md5(Sign.base64(raw)).substring(8, 24);
        extra.put("sdk_sign", sdk_sign);

        // 设置商品描述
        if (PayChannelId.AliPay.equals(channel)) {
            extra.put("body", app.name());
        }

        // 构建 passthrough
        String backup = buildExtra(giab.order().passthrough(), app.bizId());
        if (backup != null) {
            extra.put("backupInfo", backup);
        }
        return extra;
    }

    /**
     * Merges bizId into the passthrough JSON object, and an empty passthrough starts from an empty
     * object; e.g. passthrough {"a":1} with bizId b yields {"a":1,"bizId":"b"}.
     */
    private static String buildExtra(String passthrough, String bizId) {
        JSONObject body = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                body = new JSONObject(passthrough);
            } else {
                body = new JSONObject("{}");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (body != null) {
                if (!TextUtils.isEmpty(bizId)) {
                    body.put("bizId", bizId);
                }
                return body.toString();
            }
            // Reached only when the passthrough failed to parse: the result then holds bizId
            // alone, or is null when bizId is empty.
            if (!TextUtils.isEmpty(bizId)) {
                JSONStringer stringer = new JSONStringer();
                stringer.object()
                        .key("bizId").value(bizId)
                        .endObject();
                return stringer.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isPad() {
        return ApiRecharge.singleton().giab().isPad();
    }

    private void onStat(final Activity activity, AlResult<JsonModel> result,
            AlListener<JsonModel> listener) {
        JSONObject data = result.data().json();

        // A missing stat defaults to "error", which falls to the default failure branch; msg joins
        // both message fields and falls back to a generic network error text.
        String stat = data.optString("stat", "error");
        String msg = data.optString("msg", "") + data.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = Res.getString(R.string.support_network_error_normal);
        }

        switch (stat) {
            case SUCCESS:
                // Success forwards the original result untouched.
                listener.onFinished(result);
                return;
            case UNUSUAL:
                // The listener is not called here; the captcha callback reports later.
                requestCaptcha(activity, listener);
                break;
            case IDCARD_NONE:
            case IDCARD_LESS_8:
            case IDCARD_LESS_16:
            case IDCARD_LESS_18:
                // The dialog runs alongside the AGA_START result below; on a non-pad resend, the
                // listener later receives a second result from onStat.
                showAgaDialog(activity, data, listener);

                // 触发了 AGA 认证，此时对于请求结果来说是失败的，所以回调请求结束；而为了业务层通知支付
                // 情况，将触发 AGA 认证的情况自定义为 AGA_START。
                listener.onFinished(new AlResult<>(AGA_START, false,
                        R.string.status_failed_details_trigger_aga, result.data()));
                break;
            case MARK_REPEAT:
            default:
                // MARK_REPEAT and unknown stats end as FAILED with the server message.
                listener.onFinished(new AlResult<>(AlResult.FAILED, false, msg,
                        result.data()));
        }
    }

    private void requestCaptcha(final Activity activity, final AlListener<JsonModel> listener) {

        new OrderCaptcha(activity) {
            @Override
            protected void onValidateFinished(int status) {
                // Any status other than CANCELLED resends the stored request built by doPost.
                if (status != AlResult.CANCELLED) {
                    request.execute(JsonModel.class, new AlListener<JsonModel>() {
                        @Override
                        public void onFinished(AlResult<JsonModel> result) {
                            onStat(activity, result, listener);
                        }
                    });
                    return;
                }

                // Cancelling reports PAD_INTERUPTED on pad and CANCELLED otherwise.
                AlResult<JsonModel> alResult = isPad()
                        ? new AlResult<>(GiabResult.PAD_INTERUPTED, false,
                        R.string.captcha_msg_validate_evaded)
                        : new AlResult<>(AlResult.CANCELLED, false,
                                R.string.captcha_msg_validate_evaded);
                listener.onFinished(alResult);
            }
        }.show();
    }

    private void showAgaDialog(final Activity activity, JSONObject data,
            final AlListener<JsonModel> listener) {

        new AgaDialog(activity, data) {
            @Override
            public void onFinished(int finished) {
                // The superclass handler runs first, before any result is reported.
                super.onFinished(finished);
                // On pad the outcome is always PAD_INTERUPTED, whatever finished holds.
                if (isPad()) {
                    // 适配游戏客户端 Pad 版
                    AlResult<JsonModel> alResult = new AlResult<>(GiabResult.PAD_INTERUPTED, false,
                            R.string.status_failed_details_for_aga);
                    listener.onFinished(alResult);
                } else {
                    // Only finished == 0 resends; other values end without a further listener
                    // call.
                    if (finished == 0) {
                        request.execute(JsonModel.class, new AlListener<JsonModel>() {
                            @Override
                            public void onFinished(AlResult<JsonModel> result) {
                                onStat(activity, result, listener);
                            }
                        });
                    }
                }
            }
        }.show();
    }

    public void doPost(final Activity activity, OrderModel model,
            final AlListener<JsonModel> listener) {

        boolean isPad = ApiRecharge.singleton().giab().isPad();
        // The endpoint depends on the pad flag; the request is kept in a field so captcha and AGA
        // retries resend the same body.
        String api = ApiProvider.post(isPad);
        request = Request.post()
                .api(api)
                .body(buildBody(model));
        request.execute(JsonModel.class, new AlListener<JsonModel>() {
            @Override
            public void onFinished(AlResult<JsonModel> result) {
                // Failed results go straight to the listener without stat handling.
                if (result.success()) {
                    onStat(activity, result, listener);
                } else {
                    listener.onFinished(result);
                }
            }
        });
    }
}
