/*
 * Only a success code gets the success screen; processing, failed and every other code get the
 * abnormal one.
 */
package cn.m4399.giab.order.status;

import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.ApiRecharge;

public class StatusUiFactory {
    public static StatusUi newStatusUi() {
        return ApiRecharge.singleton().orderStatus().code == GiabResult.SUCCESS ?
                new UiSuccess() :
                new UiAbnormal();
    }
}
