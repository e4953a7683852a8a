package cn.m4399.giab.support.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue that every asynchronous request and the image loader share.
 */
public class VolleyQueue {
    private static RequestQueue sQueue;

    /**
     * Called from AlContext.init. A later call keeps the queue already running, whose dispatcher
     * threads are started once.
     */
    public static void init(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context);
        }
    }

    /**
     * Null until init runs.
     */
    public static RequestQueue get() {
        return sQueue;
    }
}
