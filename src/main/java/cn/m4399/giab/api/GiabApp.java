/*
 * Holds the key, union, name and WeChat app id of an app, fixed at construction, plus a bizId set
 * later; being Serializable, it can be put into a Bundle with putSerializable.
 */
package cn.m4399.giab.api;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The game (application) that the purchase is made for.
 */
public final class GiabApp implements Serializable {
    private final String key;
    private final String union;
    private final String name;
    private final String wechatAppId;
    /**
     * The only mutable field, and null until bizId(String) is called.
     */
    private String bizId;

    public GiabApp(String key, String union, String name, String wechatAppId) {
        this.key = key;
        this.union = union;
        this.name = name;
        this.wechatAppId = wechatAppId;
    }

    /**
     * An app without key or union can't be recharged for.
     */
    public boolean isNull() {
        return TextUtils.isEmpty(key) || TextUtils.isEmpty(union);
    }

    /**
     * Returns this so it chains after the constructor, e.g. new GiabApp(key, union, name,
     * wxId).bizId(id).
     */
    public GiabApp bizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    public String bizId() {
        return bizId;
    }

    public String key() {
        return key;
    }

    public String union() {
        return union;
    }

    public String name() {
        return name;
    }

    public String wechatAppId() {
        return wechatAppId;
    }

    @Override
    public String toString() {
        // Leaves out wechatAppId.
        return "GiabApp{" +
            "key='" + key + '\'' +
            ", union='" + union + '\'' +
            ", name='" + name + '\'' +
            ", bizId='" + bizId + '\'' +
            '}';
    }
}
