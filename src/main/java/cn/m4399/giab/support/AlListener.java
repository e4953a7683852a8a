package cn.m4399.giab.support;

/**
 * Callback that receives the AlResult of a finished operation, typed by its data.
 */
public interface AlListener<Data> {
    void onFinished(AlResult<Data> result);
}
