/*
 * Configures an in-page navigation bar found under a given parent view: a back button, an optional
 * close button, a title, a show/hide switch and an optional tools area inflated from a ViewStub.
 * Every setup method except useNavigation returns the same instance, so calls can be chained after
 * construction. All lookups go through the bar root captured once in the constructor, so the
 * parent must already contain the bar when this object is built.
 */
package cn.m4399.giab.component;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.giab.R;

public class Navigation {

    private final RelativeLayout mRoot;

    public Navigation(View parent) {
        mRoot = parent.findViewById(R.id.support_navigation_bar);
    }

    public Navigation backAction(View.OnClickListener click) {
        mRoot.findViewById(R.id.support_nav_return).setOnClickListener(click);
        return this;
    }

    /**
     * Hides the close button if the bar layout has one; a layout without it is left as is.
     */
    public Navigation noCloseAction() {
        View close = mRoot.findViewById(R.id.support_nav_close);
        if (close != null) {
            close.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * An Integer is taken as a string resource id and a String is shown as is; any other type,
     * including null, leaves the current title unchanged.
     */
    public Navigation title(Object title) {
        TextView textview = mRoot.findViewById(R.id.support_nav_title);
        if (title instanceof Integer) {
            textview.setText((Integer) title);
        } else if (title instanceof String) {
            textview.setText(String.valueOf(title));
        }
        return this;
    }

    public Navigation toolsLayout(int itemLayout, View.OnClickListener click) {
        inflateToolsLayout(itemLayout).setOnClickListener(click);
        return this;
    }

    public void useNavigation(boolean use) {
        mRoot.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the stub's layout to the given resource and inflates it; a ViewStub can inflate only
     * once, so only one tools layout can be attached per bar.
     */
    private View inflateToolsLayout(int layout) {
        ViewStub toolBar = mRoot.findViewById(R.id.support_nav_tools_container);
        toolBar.setLayoutResource(layout);
        return toolBar.inflate();
    }

    /**
     * Pairs a view id inside the tools layout with the listener to attach to it.
     */
    public static class ToolItem {
        final int id;
        final View.OnClickListener listener;

        public ToolItem(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    public Navigation toolsLayout(int itemLayout, ToolItem... items) {
        View toolBar = inflateToolsLayout(itemLayout);
        for (ToolItem item : items) {
            View v = toolBar.findViewById(item.id);
            // Ids not found in the inflated tools layout are skipped rather than failing.
            if (v != null) {
                v.setOnClickListener(item.listener);
            }
        }

        return this;
    }
}
