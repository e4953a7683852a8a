package cn.m4399.giab.aga;

import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.ApiProvider;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * Posts a real name and an ID serial for the current user to the pay server. The reply's code and
 * message arrive on the AlResult: 100 and 101 mean done, 102 means the server is still validating.
 */
public class IdPoster {

    public void doPost(String name, String serial, AlListener<Result> listener) {
        GiabUser user = ApiRecharge.singleton().giab().user();
        Request.post().api(ApiProvider.GIAB_BASE)
                .body("ac", "idcard")
                .body("uid", user.id())
                .body("token", user.accessToken())
                .body("game_union", GiabProvider.get().payConfig().appUnion)
                .body("name", name)
                .body("idcard", serial)
                .execute(Result.class, listener);
    }

    public static class Result implements ResponseModel {

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            // Any json reply counts; its code decides what the dialog does.
            return status == 200 && response != null;
        }

        @Override
        public void parse(JSONObject response) {
            // Nothing to keep: code and message are read into the AlResult.
        }
    }
}
