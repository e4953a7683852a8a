/*
 * When a finger lifts over a TextView, maps the touch point to a text offset and looks for a
 * URLSpan there. If one is found, it is shown through HtmlFragment.Creator and the event is
 * consumed; every other event falls through to the parent.
 */
package cn.m4399.giab.demo.pad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.m4399.giab.support.app.HtmlFragment;

/**
 * Opens a tapped web link in the SDK's web page dialog, titled with the link's text, instead of a
 * browser. Without a FragmentActivity behind the view, links behave as in LinkMovementMethod.
 */
public class WebLinkMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Activity activity = activityOf(widget.getContext());
        if (event.getAction() == MotionEvent.ACTION_UP && activity instanceof FragmentActivity) {
            // Converts view coordinates to layout coordinates, e.g. a tap at x=50 with 10 px left
            // padding and no scroll gives 40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            // Start and end both equal the offset, so only spans covering that character come
            // back; when links overlap, the first one is used.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                URLSpan link = links[0];
                String title = buffer.subSequence(buffer.getSpanStart(link),
                        buffer.getSpanEnd(link)).toString();
                HtmlFragment.Creator().url(link.getURL()).title(title)
                        .show((FragmentActivity) activity);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static Activity activityOf(Context context) {
        // Unwraps wrapper contexts, such as a theme wrapper, until an Activity is found; returns
        // null when there is none.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
