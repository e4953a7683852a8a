/*
 * Turns a recharge amount into the commodity text and the in-game currency quantity shown for an
 * order, using one of four calculation strategies chosen by the Giab mode. Each public method
 * builds a fresh strategy array through useFormula and hands the call to the selected Formula. The
 * strategies read shared state from two places: the preset order held by the ApiRecharge
 * singleton, and GiabProvider's pay config, which supplies the currency rate and name and the
 * per-channel fee factor. Nothing is cached, so every call sees the current config and order.
 */
package cn.m4399.giab.order;

import android.text.TextUtils;

import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.GiabProvider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class OrderFormula {
    private GiabOrder origin() {
        return ApiRecharge.singleton().giab().order();
    }

    private PayConfig.Currency currency() {
        return GiabProvider.get().payConfig().currency;
    }

    /**
     * Fee factor for a channel: the channel's tip when the channel exists and poundage is enabled,
     * otherwise 1.0, which leaves the amount unchanged.
     */
    private double tip(String id) {
        PayConfig payConfig = GiabProvider.get().payConfig();
        PayChannel channel = payConfig.channel(id);
        return channel != null && payConfig.hasPoundage ? channel.tip : 1.0f;
    }

    // 按模式下标选择计算方式
    private Formula useFormula() {
        // Mode indexes the array directly: 0 excess, 1 plain, 2 ceil, 3 constant; any other value
        // throws ArrayIndexOutOfBoundsException.
        int mode = ApiRecharge.singleton().giab().mode();
        Formula[] formulas = new Formula[]{
                new ExcessFormula(), new PlainFormula(), new CeilFormula(), new ConstantFormula()
        };
        return formulas[mode];
    }

    public String equalCommodity(int amount, String channel) {
        return useFormula().equalCommodity(amount, channel);
    }

    public String equalCurrencyText(float amount, String channel) {
        return useFormula().equalCurrency(amount, channel) + currency().name;
    }

    public int equalCurrencyValue(float amount, String channel) {
        return useFormula().equalCurrency(amount, channel);
    }

    private interface Formula {
        /**
         * 兑换的商品描述
         *
         * @param amount 充值金额。
         * @param channel 选中支付方式编码。
         * @return "商品 + 数量货币"、"商品" 或 "数量货币"
         */
        String equalCommodity(int amount, String channel);

        /**
         * 兑换的货币数量
         *
         * @param amount 充值金额。
         * @param channel 选中支付方式编码。
         * @return 货币数量
         */
        int equalCurrency(float amount, String channel);
    }

    /**
     * With a preset commodity, only the money paid beyond the order price becomes extra currency.
     */
    private class ExcessFormula implements Formula {
        @Override
        public String equalCommodity(int amount, String channel) {
            PayConfig.Currency currency = currency();
            GiabOrder order = origin();
            String originCmdty = origin().commodity();
            double tip = tip(channel);
            if (!TextUtils.isEmpty(originCmdty)) {
                // 超出订单金额的部分按货币补足
                int excess = amount - order.money();
                if (excess > 0) {
                    // Example: amount 30, order money 20, rate 10, tip 1.0 give excess 10 and 100
                    // currency; the int cast truncates, so 9.9 becomes 9.
                    int currencyAmount = (int) (excess * currency.rate * tip);
                    return originCmdty + " + " + currencyAmount + currency.name;
                } else {
                    return originCmdty;
                }
            }

            // 无预设商品时，根据汇率和手续费计算货币数量
            int num = (int) (amount * currency.rate * tip);
            return num + currency.name;
        }

        @Override
        public int equalCurrency(float amount, String channel) {
            PayConfig.Currency currency = currency();
            return (int) (amount * currency.rate * tip(channel));
        }
    }

    private class PlainFormula implements Formula {
        @Override
        public String equalCommodity(int amount, String channel) {
            PayConfig.Currency currency = currency();
            String originCmdty = origin().commodity();
            double tip = tip(channel);
            if (!TextUtils.isEmpty(originCmdty)) {
                return originCmdty;
            }
            // 无预设商品时，按 币值 = 金额 * 汇率 * 手续费系数 来计算。
            return (int) (amount * currency.rate * tip) + currency.name;
        }

        @Override
        public int equalCurrency(float amount, String channel) {
            PayConfig.Currency currency = currency();
            return (int) (amount * currency.rate * tip(channel));
        }
    }

    /**
     * Ignores the fee factor and rounds up, so any fractional currency counts as one more unit.
     */
    private class CeilFormula implements Formula {
        @Override
        public String equalCommodity(int amount, String channel) {
            return origin().commodity();
        }

        @Override
        public int equalCurrency(float amount, String channel) {
            PayConfig.Currency currency = currency();
            // 不应用手续费，结果向上取整。
            DecimalFormat df = new DecimalFormat(".000",
                    DecimalFormatSymbols.getInstance(Locale.US));
            String s = df.format(amount * currency.rate).replaceAll(",", "");
            return (int) Math.ceil(Float.parseFloat(s));
        }
    }

    /**
     * Mode 3 behaves exactly like PlainFormula.
     */
    private class ConstantFormula extends PlainFormula {
    }
}
