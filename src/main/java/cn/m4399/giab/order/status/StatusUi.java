package cn.m4399.giab.order.status;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * layoutId is read before inflate, and afterSynced runs only after inflate, once the sync
 * finishes.
 */
public interface StatusUi {
    /**
     * Android View layout id
     */
    int layoutId();

    /**
     * Initialize the inner contents of the view.
     */
    void inflate(Activity activity, View root);

    /**
     * Update ui for synced order model, must run in UI-thread.
     */
    void afterSynced(FragmentActivity activity);
}
