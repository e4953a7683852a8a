package cn.m4399.giab.aga;

import android.support.v4.app.FragmentActivity;

import cn.m4399.giab.support.app.HtmlFragment;

/**
 * The help page of the real-name step, shown as a dialog over the activity.
 */
public class FeedbackFragment extends HtmlFragment {

    public static void show(FragmentActivity activity, String url, String title) {
        HtmlFragment.Creator()
                .clazz(FeedbackFragment.class)
                .url(url)
                .title(title)
                .show(activity);
    }
}
