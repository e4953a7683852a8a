/*
 * Single-method test used by ChannelAdapter for enabling rows and choosing the default row.
 */
package cn.m4399.giab.demo.pad;

public interface Prediction<T> {
    boolean test(T t);
}
