/*
 * Builds the status screen for any payment that is not a plain success. inflate keeps the root
 * view and fills the status icon and texts, the user name and the order summary from ApiRecharge
 * state. afterSynced, called once the server sync ends, appends the warm tips, then a help page
 * row and a hotline row numbered after the tips. inflate must run first, since afterSynced finds
 * its views through the stored root.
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
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.Res;

class UiAbnormal implements StatusUi {
    /**
     * Set by inflate and used later by afterSynced to find the tips container.
     */
    View root;

    @Override
    public int layoutId() {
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
        // One params object with a bottom margin is shared by every row added below, spacing the
        // rows evenly.
        params.setMargins(0, 0, 0, defaultMargin);

        OrderStatus status = ApiRecharge.singleton().orderStatus();
        String[] warmTips = status.warmTips;

        // Warm tips
        LayoutInflater inflater = GiabTheme.newLayoutInflater(activity);
        TextView tv;
        // Each call appends rows without clearing the container, so the code relies on this method
        // being called only once.
        for (String warmTip : warmTips) {
            // Inflated with the container as parent but not attached, so it gets the container's
            // layout context; addView then attaches it with the shared params.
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
        assign.setText(Res.getString(R.string.order_assign_pretty_formatter, model.assign));

        // GIAB order id
        TextView payId = (TextView) root.findViewById(R.id.giab_order_id);
        // An empty or null pay id hides the whole order id row rather than showing a blank value.
        if (!TextUtils.isEmpty(model.payId)) {
            payId.setText(model.payId);
        } else {
            root.findViewById(R.id.container_order_id).setVisibility(View.GONE);
        }

        // Equivalent purchase
        TextView equalCommodity = (TextView) root.findViewById(R.id.order_equal_commodity);
        boolean showCommodity =  ApiRecharge.singleton().giab().order().needShowCommodity();
        // The equivalent-purchase row appears only when a pay config exists and the order asks for
        // it.
        if (!GiabProvider.get().hasPayConfig() || !showCommodity) {
            root.findViewById(R.id.order_equal_commodity_container).setVisibility(View.GONE);
        } else {
            equalCommodity.setText(
                    new OrderFormula().equalCommodity(model.assign, model.channelId));
        }
    }

    private void inflateStatusView() {
        OrderStatus status = ApiRecharge.singleton().orderStatus();

        // status image: processing (2) or failed
        int iconId = status.code == GiabResult.PROCESSING ?
                R.drawable.status_iv_indicator_processing :
                R.drawable.status_iv_indicator_failed;
        ImageView icon = (ImageView) root.findViewById(R.id.status_ico);
        icon.setImageResource(iconId);

        // status text
        TextView subject = (TextView) root.findViewById(R.id.status_subject);
        subject.setText(status.subject);

        // details
        TextView details = (TextView) root.findViewById(R.id.status_details);
        details.setText(status.details);
    }

    private void inflateUserView() {
        // User's name
        GiabUser user = ApiRecharge.singleton().giab().user();
        TextView userName = (TextView) root.findViewById(R.id.tv_user_name);
        userName.setText(user.name());
    }
}
