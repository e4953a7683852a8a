/*
 * Produces a reachable URL for the current user. It posts the app union, user id and access token
 * to an OAuth endpoint, which returns a main and a backup URL. It then probes the main URL with a
 * HEAD request and falls back to the backup. The listener receives the first URL that responds, or
 * a BAD result with an empty string.
 */
package cn.m4399.giab.aga;

import android.app.Activity;

import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.component.dialog.ProgressDialog;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.network.JsonModel;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.ResponseModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SecurityUrlProvider {
    private static final String OAUTH_GET_URL = "https://paysdk.example/paysdk/oauth2-authurl.html";

    // Check connection for two url.
    public static void checkConnection(final AlListener<String> listener,
                                       final String main, final String backup) {
        checkConnection(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                // This url is ok
                if (result.success()) {
                    listener.onFinished(new AlResult<String>(AlResult.OK, main));
                } else {

                    // Check the second url
                    checkConnection(listener, backup);
                }
            }
        }, main);
    }

    /**
     * With an invalid activity this returns at once, and the listener is never called.
     */
    public static void provide(Activity activity,
                               final AlListener<String> listener) {
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(activity);
        requestValidUrl(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {

                // The progress dialog is dismissed before the listener runs, on success and
                // failure alike.
                dialog.dismiss();

                listener.onFinished(result);
            }
        });
    }

    private static void requestValidUrl(final AlListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        GiabUser user = ApiRecharge.singleton().giab().user();
        params.put("app_union", GiabProvider.get().payConfig().appUnion);
        params.put("uid", user.id());
        params.put("access_token", user.accessToken());

        // Hide the top bar.
        params.put("top_bar", "0");

        Request.post().api(OAUTH_GET_URL).body(params)
                .execute(UrlModel.class, new AlListener<UrlModel>() {
                    @Override
                    public void onFinished(AlResult<UrlModel> result) {
                        if (result.success()) {
                            // Start request the first url.
                            checkConnection(listener,
                                    result.data().main, result.data().backup);
                        } else {
                            // A failed URL request is passed on as a String result built from the
                            // failed one. No probe is attempted.
                            listener.onFinished(new AlResult<String>(result));
                        }
                    }
                });
    }

    // To check whether this url is ok.
    private static void checkConnection(final AlListener<String> listener, final String url) {
        Request.head().api(url).execute(JsonModel.class, new AlListener<JsonModel>() {
            @Override
            public void onFinished(AlResult<JsonModel> result) {
                // This url is ok
                if (result.success()) {
                    listener.onFinished(new AlResult<String>(AlResult.OK, url));
                } else {
                    // No available url.
                    listener.onFinished(new AlResult<String>(AlResult.BAD, ""));
                }
            }
        });
    }

    public static class UrlModel implements ResponseModel {
        String main;
        String backup;

        /**
         * Counts as success only for HTTP 200 with a non-null JSON body.
         */
        @Override
        public boolean isSuccess(int status,JSONObject response) {
            return status == 200 && response != null;
        }

        @Override
        public void parse(JSONObject response) {
            // optString yields an empty string when a key is absent, so a missing URL becomes ""
            // instead of null.
            main = response.optString("url");
            backup = response.optString("url_backup");
        }
    }
}
