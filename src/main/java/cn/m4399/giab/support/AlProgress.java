package cn.m4399.giab.support;

import java.util.Arrays;

/**
 * The observer to monitor an operation.
 */
public class AlProgress<Data> {

    public void onStart() {
    }

    public void onFinished(AlResult<Data> result) {
    }

    /**
     * The default only logs the values at verbose level. Override it to report progress.
     */
    public void onProgress(long... info) {
        AlLog.v(Arrays.toString(info));
    }
}
