package cn.m4399.giab.channel.widget;

/**
 * One preset recharge amount with its display text.
 */
public class MoneyItem {
    public final int value;
    public final String text;
    /**
     * Only sets whether the amount's box is enabled; see MoneyItemBox.setContent.
     */
    public final boolean mEnabled;

    public MoneyItem(int value, String text, boolean enabled) {
        this.value = value;
        this.text = text;
        mEnabled = enabled;
    }
}
