/*
 * Holds the result of an image response: the Bitmap decoded from the raw bytes and the Set-Cookie
 * header value. isSuccess accepts HTTP 200 and ignores the JSON argument, since the body is image
 * bytes.
 */
package cn.m4399.giab.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class BitmapModel {
    private Bitmap bitmap;
    private String cookies;

    public Bitmap bitmap() {
        return bitmap;
    }

    public String cookies() {
        return cookies;
    }

    public boolean isSuccess(int statusCode, JSONObject response) {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    public void parse(byte[] data, Map<String, String> headers) {
        // decode image
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (headers != null) {
            cookies = headers.get("Set-Cookie");
        }
    }
}
