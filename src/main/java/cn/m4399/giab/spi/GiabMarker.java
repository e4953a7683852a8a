package cn.m4399.giab.spi;

import cn.m4399.giab.api.GiabResult;

import java.util.Map;

/**
 * Creates the mark of an order asynchronously, for games that make marks on their own server.
 */
public interface GiabMarker {
    void asyncCreate(Map<String, String> extra, OnMarkCreatedListener callback);

    /**
     * The extra key-values that should be used to create the mark.
     */
    Map<String, String> getExtraData();

    interface OnMarkCreatedListener {
        /**
         * @param extra A non-empty extra replaces the app's biz id.
         */
        void onCreated(GiabResult result, String mark, String extra);
    }
}
