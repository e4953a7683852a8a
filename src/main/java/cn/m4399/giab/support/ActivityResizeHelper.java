/*
 * Keeps the first child of an activity's content frame sized to the visible window area, so the
 * layout shrinks when the soft keyboard reduces that area. resolveHeightOnKeyboardShow registers a
 * global layout listener on that child and returns it. On each layout pass the listener measures
 * the visible display frame and rewrites the child's layout height. Children marked
 * fitsSystemWindows are left alone.
 */
package cn.m4399.giab.support;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes the activity content to the visible window area when the keyboard shows.
 */
public class ActivityResizeHelper {

    private static int getContentHeight(View content) {
        return content.getHeight();
    }

    /**
     * Height of the window's visible display frame, which leaves out the parts covered by system
     * bars and the soft keyboard.
     */
    private static int getContentUsableHeight(View content) {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    /**
     * Looks the platform dimension up by name; if it is missing, getIdentifier gives 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getNavigationBarHeight(final Activity activity) {
        Resources resources = activity.getResources();
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resId);
    }

    /**
     * True when the view's visible rectangle starts at the top edge of the screen.
     */
    private static boolean isContentOnStatusBar(View content) {
        Rect r = new Rect();
        content.getGlobalVisibleRect(r);
        return r.top == 0;
    }

    /**
     * Returns null and registers nothing when the content frame has no child yet, so call it after
     * the content view is set.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener resolveHeightOnKeyboardShow(Activity activity) {
        FrameLayout container = (FrameLayout) activity.findViewById(android.R.id.content);
        final View childContent = container.getChildAt(0);
        if (childContent == null) {
            return null;
        }

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Set once, on the first pass where the usable height changes, to whether usable and
            // content heights differed then.
            private Boolean hasDiff;
            private int mPreviousUsableHeight;
            private int mDiffHeightInPixel;

            @Override
            public void onGlobalLayout() {
                if (!childContent.getFitsSystemWindows()) {
                    int usableHeight = getContentUsableHeight(childContent);
                    // Passes with an unchanged visible height return early, which also keeps the
                    // requestLayout below from looping.
                    if (usableHeight == mPreviousUsableHeight) {
                        return;
                    } else {
                        mPreviousUsableHeight = usableHeight;
                    }

                    int contentHeight = getContentHeight(childContent);
                    if (hasDiff == null) {
                        hasDiff = usableHeight != contentHeight;
                    }

                    // A content height of 0 means the child is not measured yet, so that pass
                    // never counts as showing.
                    boolean keyboardShowing = (contentHeight != 0) && hasDiff;
                    // Remember the first difference between usable and content height.
                    if (keyboardShowing && mDiffHeightInPixel == 0) {
                        mDiffHeightInPixel = usableHeight - contentHeight;
                    }

                    // Example: usable 1800 and content 1920 store a diff of -120; when the
                    // keyboard cuts usable to 1000, the height becomes 1000 + 120 = 1120.
                    childContent.getLayoutParams().height = usableHeight - mDiffHeightInPixel;
                    childContent.requestLayout();
                }
            }
        };

        // The returned listener is the handle the caller needs to remove this registration.
        childContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        return listener;
    }
}
