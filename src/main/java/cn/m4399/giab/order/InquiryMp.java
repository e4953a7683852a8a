/*
 * Polls a fixed status endpoint for one order id once a second, reading a plain-text state code
 * rather than JSON. inquiry() runs an InquiryCallable on the shared executor. One interval later,
 * on the main thread, it either delivers a SUCCESS, FAILED or CANCELLED result to the listener
 * once, or calls itself again. When the time budget is spent, the listener gets RESULT_PROCESSING.
 * Call inquiry() once to start; later polls are scheduled by the posted Runnable.
 */
package cn.m4399.giab.order;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class InquiryMp {
    private static final String API_INQUIRY_MP_BASE = "https://pay.example/v3/netpay/ministat?porder=";
    private static final int DELAY_INTERVAL = 1000;

    private static final AlResult<Void> RESULT_PROCESSING = new AlResult<>(AlResult.PROCESSING, true,
            R.string.status_processing_details);

    private final Handler mHandler;

    private int mTimeout;
    private final String mInquiryUrl;
    private AlListener<Void> mListener;

    /**
     * timeout is in seconds; orderId is appended to the base URL by plain concatenation as the
     * porder value.
     */
    public InquiryMp(int timeout, String orderId, AlListener<Void> listener) {
        // Milliseconds
        mTimeout = timeout * 1000;
        mInquiryUrl = API_INQUIRY_MP_BASE + orderId;
        AlLog.v("OrderInquiry [mTimeout=" + mTimeout + ", mInquiryUrl=" + mInquiryUrl + "]");

        mHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
    }

    private class InquiryCallable implements Callable<AlResult<Void>> {
        private static final String ST_CANCEL = "3";
        private static final String ST_FAILURE = "0";
        private static final String ST_SUCCESS = "1";

        private final Request mRequest;

        InquiryCallable() {
            mRequest = Request.get().api(mInquiryUrl);
        }

        /**
         * Maps the response body: '1' is SUCCESS and '3' is CANCELLED, while '0' or any other
         * text, including null, stays PROCESSING so polling goes on.
         */
        private AlResult<Void> apply(Response response) {
            String content = response.content();
            if (ST_FAILURE.equals(content)) {
                return RESULT_PROCESSING;
            } else if (ST_SUCCESS.equals(content)) {
                return new AlResult<>(AlResult.SUCCESS, true, R.string.status_success_details);
            } else if (ST_CANCEL.equals(content)) {
                return new AlResult<>(AlResult.CANCELLED, false, R.string.status_cancelled_details);
            } else {
                return RESULT_PROCESSING;
            }
        }

        @Override
        public AlResult<Void> call() {
            Response response = mRequest.execute();
            AlLog.v("---------: %s, %s", String.valueOf(response), String.valueOf(response.content()));
            // A failed request yields NETWORK_ERROR_OTHER, which is not final and just leads to
            // another poll while budget remains.
            return response.success()
                    ? apply(response)
                    : new AlResult<Void>(AlResult.NETWORK_ERROR_OTHER, false, R.string.status_processing_details);
        }
    }

    /**
     * Polling the order state. 'inquiry' will be called recursively until a
     * final result arrives or the timeout is used up; then the listener is
     * notified once.
     */
    public void inquiry() {
        final FutureTask<AlResult<Void>> inquiryTask = new FutureTask<>(new InquiryCallable());

        if (mTimeout > 0) {
            // Charges one interval per poll: a 2 second timeout gives 2000 ms, so two polls run
            // and the third call reports.
            mTimeout -= DELAY_INTERVAL;
            AlContext.executor().execute(inquiryTask);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlResult<Void> result;
                    if (inquiryTask.isDone()) {
                        try {
                            result = inquiryTask.get();
                            if (null == result) {
                                result = RESULT_PROCESSING;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = RESULT_PROCESSING;
                        }
                        // Unlike Inquiry, CANCELLED also ends polling here.
                        if (result.code() == AlResult.SUCCESS
                                || result.code() == AlResult.FAILED
                                || result.code() == AlResult.CANCELLED) {
                            mListener.onFinished(result);
                            // Replaced with a no-op after the single notification.
                            mListener = new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    // Do nothing for all.
                                }
                            };
                        } else {
                            inquiry();
                        }

                    } else {
                        // A request not finished within the interval is cancelled and replaced by
                        // a new poll.
                        inquiryTask.cancel(true);
                        inquiry();
                    }
                }
            }, DELAY_INTERVAL);
        } else {
            // On timeout the result is always PROCESSING, because the last response is not kept.
            mListener.onFinished(RESULT_PROCESSING);
        }
    }
}
