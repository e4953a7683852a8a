package cn.m4399.giab.support.volley;

import cn.m4399.giab.R;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.network.BitmapModel;
import cn.m4399.giab.support.network.Request;

import com.android.volley.NetworkResponse;

/**
 * Sends a Request whose body is an image, e.g. a captcha, and keeps the response headers for its
 * Set-Cookie.
 */
public class BitmapRequest {
    public void request(Request request, AlListener<BitmapModel> listener) {
        request.printRequest();
        VolleyRequest.send(new VolleyRequest.Call<BitmapModel>(request, listener) {
            @Override
            AlResult<BitmapModel> interpret(NetworkResponse response) {
                BitmapModel model = new BitmapModel();
                // The body is not json, so the model decides on the status code alone.
                if (model.isSuccess(response.statusCode, null)) {
                    model.parse(response.data, response.headers);
                    return new AlResult<>(AlResult.SUCCESS, true, "success", model);
                }
                return new AlResult<>(AlResult.NETWORK_ERROR_OTHER, false,
                        R.string.support_network_error_normal);
            }
        });
    }
}
