package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlText;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;

import org.json.JSONObject;

public class WechatMpArgs implements Serializable {
    /**
     * Fixed at construction; it decides which of the other fields are filled in. The unused group
     * stays null.
     */
    final boolean useOpenSDK;
    String scheme;
    String path;
    String appId;
    String ghId;
    int env;

    WechatMpArgs(JSONObject json) {
        useOpenSDK = 1 == json.optInt("is_client_jump");

        if (useOpenSDK) {
            // JSON Fields for sdk
            appId = json.optString("client_appid");
            ghId = json.optString("gn_appid");
            path = json.optString("url");

            // Maps "release" to 0, "develop" to 1 and "trial" to 2. Any other value, including the
            // default "0" used when the key is missing, falls back to 0.
            String releaseEnv = json.optString("env_version", "0");
            if (releaseEnv.equals("release")) {
                env = 0;
            } else if (releaseEnv.equals("develop")) {
                env = 1;
            } else if (releaseEnv.equals("trial")) {
                env = 2;
            } else {
                env = 0;
            }
        } else {
            // Schema from `url`
            scheme = json.optString("url", "");
        }
    }

    /**
     * Reads its fields from the mpArgs parameter, not from this object. Callers in this package
     * pass the same instance. The request is sent without checking what sendReq returns.
     */
    public void launchUseOpenSDK(Activity activity, WechatMpArgs mpArgs) {
        AlLog.v("****** %s", mpArgs);

        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, mpArgs.appId);

        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();

        request.userName = mpArgs.ghId;
        request.path = mpArgs.path;
        request.miniprogramType = mpArgs.env;

        wxApi.sendReq(request);
    }

    /**
     * Returns whether an activity was started, which is the only launch result callers get on the
     * scheme path.
     */
    public boolean launchUseScheme(Activity activity, String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setPackage(AlChecker.PKG_WECHAT);
        intent.setData(Uri.parse(scheme));

        return GiabTheme.startActivity(activity, intent);
    }

    @Override
    public String toString() {
        return "MpArgs{" +
                "useOpenSDK=" + useOpenSDK +
                ", scheme='" + scheme + '\'' +
                ", path='" + path + '\'' +
                ", appId='" + appId + '\'' +
                ", ghId='" + ghId + '\'' +
                ", env=" + env +
                '}';
    }

    boolean validSDKArg() {
        // Every field the open SDK request needs must be present, as checked by AlText.nonEmpty.
        return AlText.nonEmpty(appId, ghId, path);
    }

    boolean validSchemeArg() {
        return null != scheme && scheme.startsWith(WechatBase.SCHEMA_WECHAT);
    }
}
