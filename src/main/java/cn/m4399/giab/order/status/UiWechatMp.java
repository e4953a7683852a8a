/*
 * Builds a status screen on the abnormal layout with a fixed processing look: its own processing
 * icon and subject, hidden details, and the same user, order and tips sections as the abnormal
 * screen. inflate stores the root and fills the static parts. afterSynced later appends the warm
 * tips and then the numbered help page and hotline rows, so inflate must come first.
 */
package cn.m4399.giab.order.status;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.Res;

public class UiWechatMp implements StatusUi {

    View root;

    @Override
    public int layoutId() {
        // Reuses the abnormal layout, so this screen shares its view ids with UiAbnormal.
        return R.layout.status_fragment_abnormal;
    }

    @Override
    public void inflate(Activity activity, View root) {
        this.root = root;

        inflateStatusView();
        inflateUserView();
        inflateModelView();
    }

    @Override
    public void afterSynced(FragmentActivity activity) {
        // Show "warm tips", followed by the help url and the hotline, numbered after them.
        ViewGroup container = (ViewGroup) root.findViewById(R.id.container_warm_tips);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int defaultMargin = Res.getDimen(R.dimen.warm_tips_item_spacing);
        params.setMargins(0, 0, 0, defaultMargin);

        OrderStatus status = ApiRecharge.singleton().orderStatus();
        String[] warmTips = status.warmTips;

        // Warm tips
        LayoutInflater inflater = GiabTheme.newLayoutInflater(activity);
        TextView tv;
        // Each call appends rows without clearing the container, so the code relies on a single
        // call per inflated view.
        for (String warmTip : warmTips) {
            tv = (TextView) inflater.inflate(R.layout.status_warmtips_item, container, false);
            tv.setText(warmTip);

            container.addView(tv, params);
        }

        // Help url
        String helpPrefix = Res.getString(R.string.status_prefix_help_url, warmTips.length + 1);
        String helpUrl = status.helpUrl;

        container.addView(new HelpUrlGroupView(activity, helpPrefix, helpUrl), params);

        // Hotline
        String hotlinePrefix = Res.getString(R.string.status_prefix_hotline, warmTips.length + 2);
        String hotline = status.hotline;

        container.addView(new HotlineGroupView(activity, hotlinePrefix, hotline), params);
    }

    private void inflateModelView() {
        final OrderModel model = ApiRecharge.singleton().orderModel();

        // Assigned order amounts
        TextView assign = (TextView) root.findViewById(R.id.order_assign);
        // When isPad() is true the amount is divided by 100, e.g. 600 shows as 6.0; otherwise 600
        // shows as 600.0. The float is passed to the _mp formatter, whose format decides the final
        // text.
        float displayAssign = ApiRecharge.singleton().giab().isPad()? ((float) model.assign) / 100 : (float) model.assign;
        assign.setText(Res.getString(R.string.order_assign_pretty_formatter_mp, displayAssign));

        // GIAB order id
        TextView payId = (TextView) root.findViewById(R.id.giab_order_id);
        // An empty or null pay id hides the order id row.
        if (!TextUtils.isEmpty(model.payId)) {
            payId.setText(model.payId);
        } else {
            root.findViewById(R.id.container_order_id).setVisibility(View.GONE);
        }

        // Equivalent purchase
        TextView equalCommodity = (TextView) root.findViewById(R.id.order_equal_commodity);
        // Unlike the abnormal screen, this line is always shown, with no config or order flag
        // check.
        String displayCommodity = new OrderFormula().equalCommodity(model.assign, model.channelId);
        equalCommodity.setText(displayCommodity);
    }

    private void inflateStatusView() {
        // status image
        ImageView icon = (ImageView) root.findViewById(R.id.status_ico);
        // Icon and subject ignore the stored status code and always show the processing ones.
        icon.setImageResource(R.drawable.status_iv_indicator_processing);

        // status text
        TextView subject = (TextView) root.findViewById(R.id.status_subject);
        subject.setText(R.string.status_processing_subject_wechat_mp);

        // details
        TextView details = (TextView) root.findViewById(R.id.status_details);
        // Details are hidden rather than filled from OrderStatus.
        details.setVisibility(View.GONE);
    }

    private void inflateUserView() {
        // User's name
        GiabUser user = ApiRecharge.singleton().giab().user();
        TextView userName = (TextView) root.findViewById(R.id.tv_user_name);
        userName.setText(user.name());
    }
}
