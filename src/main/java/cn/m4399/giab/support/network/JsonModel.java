/*
 * Default ResponseModel that keeps the parsed JSON object as is; success needs HTTP 200 and a body
 * that parsed as JSON.
 */
package cn.m4399.giab.support.network;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Default model for requests with json-formatted-body-response
 */
public class JsonModel implements ResponseModel {
    private JSONObject data;

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return statusCode == HttpURLConnection.HTTP_OK && response != null;
    }

    public JSONObject json() {
        return data;
    }

    @Override
    public void parse(JSONObject response) {
        // Response.interpret passes the "result" member when present, else the whole object.
        data = response;
    }
}
