package cn.m4399.giab.api;

import android.text.TextUtils;

import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.OrderModel;

import java.io.Serializable;

/**
 * The information of an order for the purchase.
 */
public final class GiabOrder implements Serializable {
    /**
     * Final and set only by the constructor. There is no range check, so zero or negative amounts
     * are kept.
     */
    private final int money;
    private float price;
    private boolean showCommodity = true;
    private String commodity;
    private String description;
    private String passthrough;
    private String source;
    private String pid;

    /**
     * Create a new order for the purchase.
     *
     * @param money The amount of money.
     */
    public GiabOrder(int money) {
        this.money = money;
    }

    /**
     * Goods name, with whitespace removed.
     */
    public GiabOrder commodity(String commodity) {
        if (commodity != null) {
            // "\\s*" already matches spaces, tabs, CR and LF, so all whitespace is removed: "Gold
            // Pack\n" becomes "GoldPack". A null argument keeps any earlier value.
            this.commodity = commodity.replaceAll("\\s*|\t|\r|\n", "");
        }
        return this;
    }

    /**
     * An introduction to the goods.
     */
    public GiabOrder description(String description) {
        this.description = description;
        return this;
    }

    public boolean hasCommodity() {
        return !TextUtils.isEmpty(commodity);
    }

    /**
     * Data passed through with the order.
     */
    public GiabOrder passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    /**
     * The source of the order.
     */
    public GiabOrder source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Order price.
     */
    @Deprecated
    public GiabOrder price(float price) {
        // Independent of money. It stays 0 unless set.
        this.price = price;
        return this;
    }

    /**
     * Decide whether to show the commodity name.
     */
    public GiabOrder showCommodity(boolean show) {
        showCommodity = show;
        return this;
    }

    /**
     * Get the mark of the current order model, or an empty string if there is none.
     */
    public String mark() {
        String mark;
        // Read fresh from the current order model on every call and never stored. It is "" when
        // there is no model.
        final OrderModel model = ApiRecharge.singleton().orderModel();
        if (model != null) {
            mark = model.mark;
        } else {
            mark = "";
        }

        return mark;
    }

    /**
     * Get the pay id of the current order model, kept once it is not empty.
     */
    public String pid() {
        // Cached only once non-empty. An empty result, including the "" used when no model exists,
        // is looked up again on the next call.
        if (TextUtils.isEmpty(pid)) {
            final OrderModel model = ApiRecharge.singleton().orderModel();
            if (model != null) {
                pid = model.payId;
            } else {
                pid = "";
            }
        }
        return pid;
    }

    public int money() {
        return money;
    }

    public String commodity() {
        return commodity;
    }

    public String description() {
        return description;
    }

    /**
     * Defaults to true.
     */
    public boolean needShowCommodity() {
        return showCommodity;
    }

    public String passthrough() {
        return passthrough;
    }

    public float price() {
        return price;
    }

    public String source() {
        return source;
    }

    @Override
    public String toString() {
        return "GiabOrder{" +
            "money=" + money +
            ", price=" + price +
            ", showCommodity=" + showCommodity +
            ", commodity='" + commodity + '\'' +
            ", description='" + description + '\'' +
            ", passthrough='" + passthrough + '\'' +
            ", source='" + source + '\'' +
            ", pid='" + pid + '\'' +
            '}';
    }
}
