/*
 * Builds a row for the status page that shows a given prefix beside a tappable body; tapping the
 * body opens the given page in an in-app HtmlFragment under a fixed title.
 */
package cn.m4399.giab.order.status;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.app.HtmlFragment;

public class HelpUrlGroupView extends LinearLayout {

    /**
     * Inflates nothing, so the row stays empty; only the three-argument constructor builds
     * content.
     */
    public HelpUrlGroupView(Context context) {
        super(context);
    }

    public HelpUrlGroupView(final FragmentActivity activity, String prefix, final String url) {
        super(activity);

        // The layout is attached to this view itself, so the text views below are found as its
        // children.
        GiabTheme.newLayoutInflater(activity).inflate(R.layout.status_help_url, this);

        TextView prefixView = (TextView) findViewById(R.id.tv_help_url_prefix);
        prefixView.setText(prefix);

        TextView bodyView = (TextView) findViewById(R.id.tv_help_url_body);
        bodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HtmlFragment.Creator()
                        .url(url)
                        .title(R.string.status_title_help_fragment)
                        .show(activity);
            }
        });
    }
}
