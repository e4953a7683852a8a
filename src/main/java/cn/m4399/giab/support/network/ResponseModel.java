package cn.m4399.giab.support.network;

import org.json.JSONObject;

public interface ResponseModel {
    /**
     * Return true if is a successful data response.
     *
     * @param statusCode The status code field of HTTPS response
     * @param response   The response body as json, might be null
     * @return Return true for successful response.
     */
    boolean isSuccess(int statusCode, JSONObject response);

    /**
     * Called only after isSuccess returned true, with the "result" object when present, otherwise
     * the whole response.
     */
    void parse(JSONObject response);
}
