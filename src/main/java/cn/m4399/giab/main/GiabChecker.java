/*
 * Validates a recharge request as a chain of checks in fixed order: running state, activity, app,
 * user, marker, order. The first failing check reports its error through the request's callback
 * and stops the chain. The user check reports through ApiRecharge.onUserError; every other check
 * reports ABORT.
 */
package cn.m4399.giab.main;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.Res;

class GiabChecker {

    /**
     * Both bounds are inclusive: 1 and 50000 pass, while 0 and 50001 fail.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;
    /**
     * Set by each check call, then read by every step and by onAborted.
     */
    Giab giab;

    boolean check(boolean inRecharging, Giab giab, Activity activity) {
        this.giab = giab;
        return checkState(inRecharging)
                && checkActivity(activity)
                && checkApp()
                && checkUser()
                && checkMarker()
                && checkOrder();
    }

    private boolean checkActivity(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            onAborted("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    public boolean checkApp() {
        GiabApp app = giab.app();
        if (app == null || app.isNull()) {
            onAborted(R.string.error_app_invalid);
            return false;
        }
        return true;
    }

    private int checkCommodity(String commodity) {
        //    可以为空，但是长度不能超过 64 字节以内（注意是字节，1 个汉字为 2 个字节）
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            return R.string.error_commodity_length_exceed;
        }

        return 0;
    }

    private boolean checkMarker() {
        // The marker comes from ApiRecharge's current state, not from this giab.
        Marker marker = ApiRecharge.singleton().marker();
        if (marker == null) {
            onAborted(R.string.error_mark_invalid);
            return false;
        }

        GiabResult result = marker.check();
        if (!result.isSuccess()) {
            onAborted(result.getMessage());
            return false;
        }

        return true;
    }

    private int checkMoney(int money, float price) {
        if (money < MIN_MONEY || money > MAX_MONEY) {
            return R.string.error_money_exceed_limit;
        }

        // money is compared to a float price; for example, money 5 with price 5.5 fails.
        if (money < price) {
            return R.string.error_pad_price_invalid;
        }

        return 0;
    }

    private boolean checkOrder() {
        // Only these four modes pass; any other mode aborts with the mode-not-supported message.
        switch (giab.mode()) {
            case Giab.Mode_SE:
            case Giab.Mode_NSE:
            case Giab.Mode_PAD:
            case Giab.Mode_CP:
                break;
            default:
                onAborted(R.string.error_mode_not_support);
                return false;
        }

        GiabOrder order = giab.order();
        // Pad requests skip the money and commodity checks.
        if (giab.isPad()) {
            return true;
        }

        int res;
        res = checkMoney(order.money(), order.price());
        if (res != 0) {
            onAborted(res);
            return false;
        }
        res = checkCommodity(order.commodity());
        if (res != 0) {
            onAborted(res);
            return false;
        }

        return true;
    }

    private boolean checkState(boolean inRecharging) {
        if (inRecharging) {
            onAborted(R.string.error_repeat_call);
            return false;
        }
        return true;
    }

    private boolean checkUser() {
        GiabUser user = giab.user();
        if (user == null || user.isNull()) {
            // Reported as USER_INFO_MISS through ApiRecharge's current request, not as ABORT
            // through this giab.
            ApiRecharge.singleton().onUserError();
            return false;
        }
        return true;
    }

    /**
     * Looks up the message resource and reports it as a failed ABORT result.
     */
    private void onAborted(int error) {
        GiabResult result = new GiabResult(GiabResult.ABORT, false, Res.getString(error));
        giab.callback().onRechargeFinished(result, giab.order());
    }

    private void onAborted(String msg) {
        GiabResult result = new GiabResult(GiabResult.ABORT, false, msg);
        giab.callback().onRechargeFinished(result, giab.order());
    }
}
