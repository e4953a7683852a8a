/*
 * Builds a row showing a prefix and a phone number; tapping the number opens the dialer with that
 * number filled in, through an ACTION_DIAL intent built from a tel: URI.
 */
package cn.m4399.giab.order.status;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;

public class HotlineGroupView extends LinearLayout {

    public HotlineGroupView(Context context) {
        super(context);
    }

    public HotlineGroupView(final Context context, String prefix, final String body) {
        super(context);

        GiabTheme.newLayoutInflater(context).inflate(R.layout.status_hotline, this);

        TextView prefixView = (TextView) findViewById(R.id.tv_hotline_prefix);
        prefixView.setText(prefix);

        TextView bodyView = (TextView) findViewById(R.id.tv_hotline_body);
        bodyView.setText(body);
        bodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number ready and does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + body));
                // NEW_TASK lets startActivity work even when the context passed in is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }
        });
    }
}
