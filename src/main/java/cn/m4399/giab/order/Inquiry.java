/*
 * Polls an order-status URL once a second until a final answer arrives or the time budget runs
 * out. inquiry() runs an InquiryCallable on the shared executor, then one interval later checks
 * the task on the main thread. A SUCCESS or FAILED result goes to the listener, and anything else
 * schedules another inquiry(). The InquiryRule maps a successful response's JSON to a result, and
 * mLastTick keeps the latest one so the timeout call can report it. Call inquiry() once to start;
 * it reschedules itself.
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

import org.json.JSONObject;

public class Inquiry {
    /*
     * The delay interval to poll the state of order. Milliseconds.
     */
    private static final int DELAY_INTERVAL = 1000;
    /**
     * Shared fallback for null results, failed futures and the timeout path when no result was
     * ever read.
     */
    private static final AlResult<Void> RESULT_PROCESSING =
            new AlResult<>(AlResult.PROCESSING, true,
                    R.string.status_processing_details);

    private final Handler mHandler;

    private final String mInquiryUrl;
    private final InquiryRule mRule;
    private int mTimeout;
    private AlListener<Void> mListener;

    /**
     * Latest result read from a finished task; stays null if no request finished within an
     * interval.
     */
    private AlResult<Void> mLastTick;

    /**
     * timeout is in seconds and becomes a millisecond budget, e.g. 5 gives 5000, which allows at
     * most five polls of DELAY_INTERVAL each.
     */
    public Inquiry(int timeout, String inquiryUrl, InquiryRule rule,
                   AlListener<Void> listener) {
        // Milliseconds
        mTimeout = timeout * 1000;
        mInquiryUrl = inquiryUrl;
        AlLog.v("OrderInquiry [mTimeout=" + mTimeout + ", mInquiryUrl=" + mInquiryUrl + "]");
        mRule = rule;

        mHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
    }

    private class InquiryCallable implements Callable<AlResult<Void>> {

        private final Request mRequest;

        InquiryCallable() {
            mRequest = Request.get().api(mInquiryUrl);
        }

        @Override
        public AlResult<Void> call() {
            Response response = mRequest.execute();
            if (response.success()) {
                JSONObject resultData = response.json();
                return resultData == null ? new AlResult<Void>(AlResult.NETWORK_ERROR_PARSE_RESPONSE, false,
                        R.string.status_processing_details_need_inquiry)
                        : mRule.apply(resultData);
            } else {
                return new AlResult<Void>(AlResult.NETWORK_ERROR_COMMON, false,
                        R.string.status_processing_details_need_inquiry);
            }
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
            // Each poll spends one interval from the budget before running: with 3000 ms the calls
            // see 3000, 2000 and 1000 and poll, and the fourth call sees 0 and reports.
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
                        mLastTick = result;
                        // CANCELLED, PROCESSING and network errors are not final here and keep
                        // polling.
                        if (result.code() == AlResult.SUCCESS || result.code() == AlResult.FAILED) {
                            mListener.onFinished(result);
                            // After notifying, the listener is swapped for a no-op, so nothing
                            // further from this object reaches the caller.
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
                        // A request still running after one interval is cancelled and a fresh one
                        // is started, which still charges the budget.
                        inquiryTask.cancel(true);
                        inquiry();
                    }
                }
            }, DELAY_INTERVAL);
        } else {
            if (null == mLastTick) {
                mLastTick = RESULT_PROCESSING;
            } else {
                // At timeout, a network error on the last tick is reported as still processing,
                // while a valid but non-final answer becomes TIMEOUT.
                mLastTick = mLastTick.isNetworkError()
                        ? RESULT_PROCESSING
                        : new AlResult<Void>(AlResult.TIMEOUT, false,
                        R.string.status_timeout_details_inquiry);
            }
            mListener.onFinished(mLastTick);
        }
    }
}
