package cn.m4399.giab.api;

/**
 * Receives the result of a recharge when its flow ends.
 */
public interface GiabCallback {
    void onRechargeFinished(GiabResult result, GiabOrder order);
}
