/*
 * Builds the endpoint URLs the SDK posts to. Each method returns a path under the pad base when
 * pad is true and otherwise the single notify script. Calls to that script are told apart by an
 * "ac" parameter, such as ac=display here, and channelcon and amount elsewhere. buildInquiryUrl
 * also signs pad inquiries with the current time.
 */
package cn.m4399.giab.provider;

import cn.m4399.giab.support.security.Sign;

import java.util.Locale;

public class ApiProvider {
    private static final String GIAB_BASE_PAD = "https://pad.example/v2/";
    public static final String GIAB_OPE = "https://api.example/paysdk/";
    public static final String GIAB_BASE = "https://pay.example/sdk_pay_notify.php";

    public static String post(boolean pad) {
        return pad ? GIAB_BASE_PAD + "pay/api" : GIAB_BASE;
    }

    public static String captchaCheck(boolean pad) {
        return pad ? GIAB_BASE_PAD + "captcha/check" : GIAB_BASE;
    }

    public static String captcha(boolean pad) {
        return pad ? GIAB_BASE_PAD + "captcha" : GIAB_BASE;
    }

    public static String buildInquiryUrl(String orderId, boolean pad) {
        String interLink = pad ? GIAB_BASE_PAD + "order/display" : GIAB_BASE;

        if (pad) {
            // The time is in Unix seconds. sdk_sign is the md5 of base64(time + orderId), cut to
            // characters 8 through 23, which is 16 characters.
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String sdkSign = Sign.base64(time + orderId);
            sdkSign = Sign.md5(sdkSign);
            sdkSign = sdkSign.substring(8, 24);
            return String.format(Locale.US, "%s?order=%s&time=%s&sdk_sign=%s",
                    interLink, orderId, time, sdkSign);
        }

        // The non-pad form sends the order as porder with ac=display and carries no time or
        // signature.
        return String.format(Locale.US, "%s?ac=display&porder=%s", interLink, orderId);
    }
}
