/*
 * Holds the outcome of one payment as plain public fields: a code that picks the subject text,
 * free-form details, warm tips, a hotline and a help page. The constructor fills every field
 * except details with defaults from resources and constants, and the chained setters replace them
 * later. The status sync uses the package-private setters to apply server data, and the UI classes
 * read the fields directly.
 */
package cn.m4399.giab.order.status;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.support.Res;

import java.util.Arrays;

/**
 * 订单支付状态。以下接口只是改变内部状态。state->ui 会在某一时刻被确定下来，ui 只能去取
 * 存储，不能改。
 */
public class OrderStatus {
    static final String DefaultHotline = "400-555-0100";
    static final String DefaultHelpUrl = "https://help.example/help/paysdkInfoHelp.html";
    /**
     * Indexed by code: 0 success, 1 cancelled, 2 processing, 3 failed, 4 timeout.
     */
    private static final int[] Subjects = {
            R.string.status_success_subject,
            R.string.status_cancelled_subject,
            R.string.status_processing_subject,
            R.string.status_failed_subject,
            R.string.status_timeout_subject
    };

    // 状态值，同时是 Subjects 的下标
    public int code;
    /**
     * Static reverse information. For example: Failed.
     */
    public String subject;
    /**
     * Dynamic description information, For example: Sign check failed.
     */
    public String details;
    /**
     * Warm tips.
     */
    public String[] warmTips;
    /**
     * The service hotline for payment problems.
     */
    public String hotline;
    /**
     * The page of payment assistance introduction.
     */
    public String helpUrl;

    public OrderStatus(int status) {
        code = status;

        int s = R.string.status_failed_subject;
        // Any code outside 0..4 falls back to the failed subject, e.g. -1 or 7 both show the
        // failed text.
        if (status > -1 && status < Subjects.length) {
            s = Subjects[status];
        }
        this.subject = Res.getString(s);

        // 默认的联系方式和说明网页
        this.hotline = DefaultHotline;
        this.helpUrl = DefaultHelpUrl;

        // 默认的温馨提示
        this.warmTips = Res.resource().getStringArray(R.array.default_warm_tips);
    }

    /**
     * Repeats the constructor's subject lookup so code and subject stay matched; the other fields
     * keep their values.
     */
    public OrderStatus code(int status) {
        code = status;

        // 目前，根据 code 设置 subject
        int s = R.string.status_failed_subject;
        if (status > -1 && status < Subjects.length) {
            s = Subjects[status];
        }

        this.subject = Res.getString(s);
        return this;
    }

    public OrderStatus details(String details) {
        this.details = details;
        return this;
    }

    public OrderStatus details(int stringResId) {
        this.details = Res.getString(stringResId);
        return this;
    }

    // Success (0) or processing (2)
    public boolean success() {
        // Processing counts as success here, so callers treat a pending payment like a completed
        // one.
        return code == GiabResult.SUCCESS || code == GiabResult.PROCESSING;
    }

    OrderStatus warmTips(String[] warmTips) {
        this.warmTips = warmTips;
        return this;
    }

    OrderStatus helpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
        return this;
    }

    OrderStatus hotline(String hotline) {
        this.hotline = hotline;
        return this;
    }

    @Override
    public String toString() {
        return "OrderStatus{" +
                "status=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", warmTips=" + Arrays.toString(warmTips) +
                ", hotline='" + hotline + '\'' +
                ", helpUrl='" + helpUrl + '\'' +
                '}';
    }
}
